/*
 * Concatenates the two values as strings; a null second becomes "null".
 */
package app.text;

public final class Joiner {

    public static String join(String first, Object second) {
        return first + second;
    }
}
