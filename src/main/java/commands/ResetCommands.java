package commands;

import java.util.ArrayList;

public final class ResetCommands {
    // Star Line mode BEL: pulses the drawer on pin 1.
    public static void appendDrawerPulse(ArrayList list) {
        list.add(new byte[]{0x07});
    }
}
