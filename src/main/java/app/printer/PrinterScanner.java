package app.printer;

public final class PrinterScanner extends ScanState {

    /**
     * ScanWorker sends exactly these 28 bytes.
     */
    public static final byte[] probe = {
            'S', 'T', 'R', '_', 'B', 'C', 'A', 'S', 'T',
            0, 0, 0, 0, 0, 0, 0, 'R', 'Q', '1', '.', '0', '.', '0',
            0,
            0, 0x1C, 0x64, 0x31
    };
}
