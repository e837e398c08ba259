/*
 * Builds lookup tables sized by IntEnums.values(n) for n of 3 and 8. In each table, entries 1 up
 * to n − 1 hold their own index and entry 0 stays 0. A table sized by IntEnums.values(2) also gets
 * entry 1 set to 1. Every assignment sits in its own NoSuchFieldError catch, so a failing entry
 * does not stop the rest.
 */
package escpos.raster;

import enums.IntEnums;

public abstract class OrientationSwitchMaps {

    public static final int[] mapCols3;
    /**
     * mapFor3, mapCols3 and mapRows3 are filled the same way, so each reads 0, 1, 2 when
     * IntEnums.values(3) has three entries.
     */
    public static final int[] mapFor3;

    public static final int[] mapFor8;

    public static final int[] mapRows3;

    static {
        int[] forThree = new int[IntEnums.values(3).length];
        mapFor3 = forThree;
        try {
            forThree[1] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            mapFor3[2] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        int[] forTwo = new int[IntEnums.values(2).length];
        try {
            forTwo[1] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        int[] columns = new int[IntEnums.values(3).length];
        mapCols3 = columns;
        try {
            columns[1] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            mapCols3[2] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        int[] rows = new int[IntEnums.values(3).length];
        mapRows3 = rows;
        try {
            rows[1] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            mapRows3[2] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        // With eight entries, mapFor8 reads 0 through 7, with each index mapping to itself.
        int[] forEight = new int[IntEnums.values(8).length];
        mapFor8 = forEight;
        try {
            forEight[1] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            mapFor8[2] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            mapFor8[3] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            mapFor8[4] = 4;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            mapFor8[5] = 5;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            mapFor8[6] = 6;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            mapFor8[7] = 7;
        } catch (NoSuchFieldError ignored) {
        }
    }
}
