package usbprinter;

import java.util.ArrayList;

public final class UsbPrinterChar {
    // Star Line mode ESC d 3: feeds to the cutter, then cuts partially (CutType.PartialCutWithFeed).
    public static void appendCut(ArrayList list) {
        list.add(new byte[]{0x1B, 0x64, 0x03});
    }
}
