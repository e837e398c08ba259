package support;

import commands.CommandFactory;

import escpos.raster.PrintCommandSet;

import java.io.Closeable;
import java.io.IOException;

public final class Helpers {
    // The same builder as CommandFactory.create().
    public static PrintCommandSet newCommandSet() {
        return CommandFactory.create();
    }

    // Keeps an RTP sequence number inside its 16-bit range: 65536 becomes 0.
    public static int wrap(int sequenceNumber) {
        return Math.floorMod(sequenceNumber, 65536);
    }

    // Closes the stream, ignoring a failure to close.
    public static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
