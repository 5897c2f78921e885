/*
 * Whitespace helpers based on Character.isWhitespace.
 */
package unnamed;

public final class StringUtils {
    public static boolean isBlank(CharSequence s) {
        // Empty input counts as blank; null input throws NullPointerException on length().
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isWhitespace(s.charAt(i))) return false;
        }
        return true;
    }

    /** Drops leading and trailing whitespace. */
    public static CharSequence trim(CharSequence s) {
        int start = 0;
        int end = s.length();
        while (start < end && Character.isWhitespace(s.charAt(start))) start++;
        while (end > start && Character.isWhitespace(s.charAt(end - 1))) end--;
        // All-whitespace input gives an empty sequence; "  ab " gives "ab".
        return s.subSequence(start, end);
    }
}
