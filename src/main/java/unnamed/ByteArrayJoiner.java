package unnamed;

public final class ByteArrayJoiner {

    /** Joins each byte as the formatter gives it, with the separator between. flags is the caller's tag. */
    public static String join(byte[] bytes, CharSequence separator, ByteFormatter formatter, int flags) {
        var joined = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                joined.append(separator);
            }
            joined.append(formatter.format(bytes[i]));
        }
        return joined.toString();
    }
}
