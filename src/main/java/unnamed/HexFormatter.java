package unnamed;

public final class HexFormatter {
    /** Joins the formatted bytes with the separator; flags is unused. */
    public static String joinToString(byte[] bytes, String separator, ZeroPadder padder, int flags) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) sb.append(separator);
            sb.append(padder.format(bytes[i]));
        }
        return sb.toString();
    }
}
