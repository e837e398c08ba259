/*
 * Background thread whose constructor fixes both the loop it runs and the object it works on,
 * which is kept as an untyped source and cast back inside run.
 */
package app.printer;

import decoder.SimpleDecoder;

import java.io.FileInputStream;
import java.util.ArrayList;

/**
 * Mode 0 copies USB accessory input into the accessory's shared byte list; mode 1 calls decode() on
 * the decoder until it returns false.
 */
public final class StreamPumpThread extends Thread {
    public final int mode;
    public final Object source;

    public StreamPumpThread(UsbPrinter usbAccessory) {
        mode = 0;
        source = usbAccessory;
    }

    public StreamPumpThread(SimpleDecoder decoder) {
        super("ExoPlayer:SimpleDecoder");
        mode = 1;
        source = decoder;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                super.run();

                // Stops only once accessoryMode turns false, and each pass reads at most 1024
                // bytes and then sleeps 10 ms.
                while (((UsbPrinter) source).accessoryMode) {
                    try {
                        int read;
                        { // read available bytes from the input stream into the shared buffer
                            byte[] b = new byte[1024];
                            read = ((FileInputStream) ((UsbPrinter) source).writeEndpoint).read(b, 0, 1024);
                            // Bytes are appended as boxed Byte values while holding the
                            // accessory's lock, and a read returning -1 adds nothing.
                            synchronized (((UsbPrinter) source).lock) {
                                for (int i = 0; i < read; ++i) {
                                    ((ArrayList) ((UsbPrinter) source).device).add(Byte.valueOf(b[i]));
                                }
                            }
                        }
                    } catch (Exception ignored) {
                    }

                    // Failed reads are ignored and the loop retries after the pause.
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException ignored) {
                    }
                }
                break;

            default:
                try {
                    // Repeats until decode() returns false, and an interruption is rethrown
                    // unchecked as IllegalStateException.
                    while (((SimpleDecoder) source).decode()) {
                    }
                    return;
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
        }
    }
}
