package app.printer;

import app.scan.ScanCallback;

public final class PrinterScanner extends ScanState {

    // Starts a scan in the background; getDevices() lists the printers that answered.
    public final void startScan(ScanCallback callback) {
        scanThread = new DeviceScanThread(this, callback);
        scanThread.start();
    }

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
