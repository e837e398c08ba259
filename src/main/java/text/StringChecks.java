package text;

public final class StringChecks {
    // True when the text is empty or holds only white space.
    public static boolean isBlank(String text) {
        return text.isBlank();
    }
}
