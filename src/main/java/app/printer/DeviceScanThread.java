/*
 * Runs one network scan in the background. It marks the shared PrinterScanner as scanning, empties
 * its device list, starts one ScanWorker per address from InitCommands.getLocalAddresses, waits
 * for all of them and clears the flag.
 */
package app.printer;

import java.net.InetAddress;
import java.util.ArrayList;

import app.scan.ScanCallback;
import q2.InitCommands;

public final class DeviceScanThread extends Thread {
    
    public final ScanCallback callback;
    public final PrinterScanner scanner;

    public DeviceScanThread(PrinterScanner scannerRef, ScanCallback callbackRef) {
        this.scanner = scannerRef;
        this.callback = callbackRef;
    }


    @Override
    public final void run() {
        super.run();

        boolean scanning;
        // The flag is read and set in one synchronized block, so if two scans start together, only
        // the first proceeds.
        synchronized (this.scanner) {
            scanning = this.scanner.scanning;
            this.scanner.scanning = true;
        }
        if (scanning)
            return;

        synchronized (this.scanner) {
            this.scanner.scanning = true;
        }
        synchronized (this.scanner) {
            this.scanner.devices.clear();
        }

        final ArrayList<Thread> threads = new ArrayList<Thread>();
        for (InetAddress addr : InitCommands.getLocalAddresses()) {
            Thread t = new ScanWorker(this.scanner, addr, this.callback);
            t.start();
            threads.add(t);
        }

        for (Thread t : threads) {
            try {
                t.join();
            } catch (InterruptedException ex) {
            }
        }
        synchronized (this.scanner) {
            this.scanner.scanning = false;
        }
    }
}
