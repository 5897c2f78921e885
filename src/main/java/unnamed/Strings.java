/*
 * Joins two strings with +, so a null operand becomes the text "null".
 */
package unnamed;

public final class Strings {
    public static String concat(String a, String b) {
        return a + b;
    }
}
