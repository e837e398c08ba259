/*
 * Maps CutType ordinals to case numbers: FullCutWithFeed to 1, PartialCutWithFeed to 2 and TearOff
 * to 3, while FullCut and PartialCut keep 0. Each assignment has its own NoSuchFieldError catch.
 */
package escpos.raster;

public abstract class CutTypeSwitchMap {
    public static final int[] cutTypeMap = new int[CutType.values().length];

    static {
        try {
            cutTypeMap[CutType.FullCutWithFeed.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            cutTypeMap[CutType.PartialCutWithFeed.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            cutTypeMap[CutType.TearOff.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
    }
}
