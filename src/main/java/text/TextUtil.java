package text;

public final class TextUtil {
    // The number between prefix and suffix, e.g. "TCP Port " + 9100 + " is busy.".
    public static String concat(int number, String prefix, String suffix) {
        return prefix + number + suffix;
    }
}
