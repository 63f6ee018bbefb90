#!/bin/bash
# Makes the stand-in server's one self-signed TLS certificate, naming every host of ./hosts, as server.p12 (key and
# certificate, for the server) and truststore.p12 (the certificate alone, for the app's JVM). Password: changeit.
cd "$(dirname "$0")" && rm -f server.p12 truststore.p12 &&
san=$(awk '!/^#/ && NF > 1 {printf "%sdns:%s", (n++ ? "," : ""), $2}' hosts),ip:127.0.0.1 &&
keytool -genkeypair -alias stubserver -keyalg RSA -keysize 2048 -validity 36500 -dname CN=stubserver -ext "SAN=$san" \
  -keystore server.p12 -storetype PKCS12 -storepass changeit &&
keytool -exportcert -alias stubserver -keystore server.p12 -storepass changeit -rfc |
  keytool -importcert -noprompt -alias stubserver -keystore truststore.p12 -storetype PKCS12 -storepass changeit
