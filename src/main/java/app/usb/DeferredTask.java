package app.usb;

import app.printer.PrinterException;
import app.printer.PrinterStatus;
import app.printer.UsbPrinter;
import app.status.InitCommands;

/**
 * Holds what the USB accessory port reads its status through: kind 11 holds the port itself,
 * kind 10 holds the kind-11 task.
 */
public final class DeferredTask {
    // ESC ACK SOH: asks a Star printer for its automatic status
    public static final byte[] STATUS_REQUEST = {0x1B, 0x06, 0x01};
    public final Object printer;
    public final int kind;

    public DeferredTask(Object printer, int kind) {
        this.printer = printer;
        this.kind = kind;
    }

    // Asks the accessory port's printer for its status and parses the reply the reader thread
    // gathers; the reply's first byte tells its length.
    public PrinterStatus readStatus() throws PrinterException {
        UsbPrinter port = (UsbPrinter) this.printer;
        PrinterStatus status = new PrinterStatus();
        byte[] chunk = new byte[status.raw.length];
        port.write(STATUS_REQUEST.length, STATUS_REQUEST);
        long startTime = System.currentTimeMillis();
        while (status.length < 7 || status.length < InitCommands.getStatusLength(status.raw[0])) {
            if (System.currentTimeMillis() - startTime > 3000L) {
                throw new PrinterException("unable to read status", 0);
            }
            int count = port.read(chunk, 0, status.raw.length - status.length);
            System.arraycopy(chunk, 0, status.raw, status.length, count);
            status.length += count;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
            }
        }
        InitCommands.parseStatus(status);
        return status;
    }
}
