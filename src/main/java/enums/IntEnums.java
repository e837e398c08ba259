package enums;

/**
 * Enums carried as int codes: the value with ordinal i has code i + 1, and 0 stands for no value.
 */
public final class IntEnums {
    public static int ordinal(int code) {
        return code - 1;
    }

    // The codes of an enum with count values, in ordinal order; switch tables are sized by them.
    public static int[] values(int count) {
        int[] codes = new int[count];
        for (int i = 0; i < count; i++) {
            codes[i] = i + 1;
        }
        return codes;
    }
}
