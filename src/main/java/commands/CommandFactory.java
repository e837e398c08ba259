package commands;

import escpos.raster.PrintCommandSet;
import escpos.raster.RasterModeEncoder;

/**
 * The printer's command builder. A USB port opened without "ESCPOS" in its options talks Star
 * Line mode, which takes mode 5's raster (ESC GS S), cut (ESC d) and drawer (BEL) commands.
 */
public final class CommandFactory {
    public static PrintCommandSet create() {
        return new RasterModeEncoder(5);
    }
}
