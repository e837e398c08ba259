/*
 * Array sized by IntEnums.values(4), with entries 1 to 3 holding their own index and entry 0 left
 * at 0. PrintCommandSet switches on its first element to choose the scaling and pixel order.
 */
package escpos.raster;

import enums.IntEnums;

public abstract class RotationSwitchMap {
    public static final int[] rotationMap;

    static {
        int[] values = new int[IntEnums.values(4).length];
        rotationMap = values;
        try {
            values[1] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            rotationMap[2] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            rotationMap[3] = 3;
        } catch (NoSuchFieldError ignored) {
        }
    }
}
