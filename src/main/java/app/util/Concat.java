/*
 * Appends the int's decimal digits, e.g. "n" and 5 give "n5".
 */
package app.util;

public final class Concat {

    public static String withInt(String prefix, int value) {
        return prefix + value;
    }
}
