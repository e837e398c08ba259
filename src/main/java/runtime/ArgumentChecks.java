package runtime;

/**
 * Checks on enum parameters carried as int codes, and argument error messages.
 */
public final class ArgumentChecks {
    // Code 0 stands for no value, so it is refused like a null parameter.
    public static void checkEnumParameter(String name, int code) {
        if (code == 0) {
            throw new NullPointerException("Parameter specified as non-null is null: parameter " + name);
        }
    }

    public static String message(int count, String prefix, String suffix) {
        return prefix + count + suffix;
    }
}
