#!/bin/bash
# Compiles ALL of src/main/java and stubs/ (but stubs/server) at once, without failing, and prints the number of
# compile errors per file. With an argument, it also prints the error lines of the files whose path contains it.
# Usage (from the project folder): bash tools/all-errors.sh [path-part]
cd "$(dirname "$0")/.." || exit 1
mkdir -p target
exec 9>target/.all-errors.lock
flock 9
# Makes R (aapt) and unzips the AAR classes into target/classes; keeps the last R if the resources do not build.
mvn -B -q -o generate-sources > target/all-errors-gen.log 2>&1 || grep -m20 '\[exec\]' target/all-errors-gen.log
[ -s target/classpath.txt ] && [ target/classpath.txt -nt pom.xml ] ||
  mvn -B -q -o dependency:build-classpath -Dmdep.outputFile=target/classpath.txt > /dev/null
out=$(mktemp -d)
find src/main/java stubs target/generated-sources/r -name '*.java' -not -path 'stubs/server/*' 2>/dev/null > "$out/files"
flock -u 9
javac -J-Xmx3g -d "$out/classes" -cp "target/classes:$(cat target/classpath.txt)" -encoding UTF-8 -nowarn -proc:none \
  -Xmaxerrs 1000000 -XDshould-stop.ifError=FLOW -XDshould-stop.ifNoError=FLOW @"$out/files" > "$out/log" 2>&1
grep -o '^[^ :]*\.java:[0-9]*: error:' "$out/log" | cut -d: -f1 | sort | uniq -c | sort -rn
echo "total: $(grep -c ': error:' "$out/log") errors"
[ -n "$1" ] && awk -v p="$1" '/^[^ ]*\.java:[0-9]+: (error|warning):/{show = index($0, p) > 0} show' "$out/log"
rm -rf "$out"
