package unnamed;

public class ObjectIdentity {

    /**
     * Appends the class name and identity hash in hex, for example "Foo{1b6d3586". A null object
     * appends "null".
     */
    public static void appendObjectIdentity(Object obj, StringBuilder buf) {
        if (obj == null) {
            buf.append("null");
        } else {
            String name = obj.getClass().getSimpleName();
            if (name.length() <= 0) {
                // Anonymous classes have no simple name; use the last part of the full name
                name = obj.getClass().getName();
                int lastDot = name.lastIndexOf('.');
                // Anonymous class names like "pkg.Outer$1" become "Outer$1". Names with no dot are
                // kept whole.
                if (lastDot > 0) {
                    name = name.substring(lastDot + 1);
                }
            }
            buf.append(name);
            buf.append('{');
            buf.append(Integer.toHexString(System.identityHashCode(obj)));
        }
    }
}
