/*
 * Shared scan results: a device list, the scan thread and a scanning flag, read and written under
 * the object's lock.
 */
package app.printer;

import app.scan.ScanCallback;

import java.util.ArrayList;

public abstract class ScanState
{
    public final ArrayList devices = new ArrayList();
    public DeviceScanThread scanThread;
    public boolean scanning;
    
    /**
     * Ignores a device whose address is already listed. After adding a device, it clears the
     * scanner's scanning flag if the device's model key matches one of the callback's keys,
     * ignoring case.
     */
    public final synchronized void addDevice(final PrinterInfo deviceInfo, ScanCallback callback) {
        for (PrinterInfo device : this.getDevices()) {
            if (device._strAddress.equals(deviceInfo._strAddress)) {
                return;
            }
        }

        synchronized(this) {
            this.devices.add(deviceInfo);
        }

        for (String key : (ArrayList<String>) callback.modelKeys) {
            if (!deviceInfo._strModelKey.equalsIgnoreCase(key)) {
                continue;
            }
            PrinterScanner scanner = (PrinterScanner) callback.scanner;
            synchronized(scanner) {
                scanner.scanning = false;
            }
            break;
        }
    }

    public final synchronized PrinterInfo[] getDevices()  {
        return (PrinterInfo[])this.devices.toArray(new PrinterInfo[0]);
    }
}
