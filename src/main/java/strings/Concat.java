/*
 * Joins two strings, and a null argument appears in the result as the word null.
 */
package strings;

public final class Concat {
    public static String of(String first, String second) {
        return first + second;
    }
}
