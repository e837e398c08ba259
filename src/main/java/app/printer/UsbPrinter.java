/*
 * Drives a vendor-1305 USB printer in one of two ways chosen by the constructor: through Android's
 * USB host API (mode 0) or through a USB accessory file descriptor whose input is pumped into a
 * byte queue by a background thread (mode 1). Static helpers enumerate attached devices, check
 * that serial numbers are unique and build port names such as "USB:SN:<serial>" or
 * "USB:<bus>-<dev>". In mode 0, every read and write first calls connect(), which picks a device
 * from the address, claims interface 0 and records its bulk endpoints; readStatus and the two wait
 * methods then poll readFiltered or readStatus against millisecond deadlines. In mode 1, writes go
 * to the accessory output stream, reads drain the shared queue under the lock, and status comes
 * through nested DeferredTask objects. Most fields are typed Object and hold different kinds of
 * value per mode, so each cast depends on which mode is active.
 */
package app.printer;

import app.status.InitCommands;
import app.usb.DeferredTask;
import app.usb.UsbPermissionRequester;

import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import com.mobilepos.pro.MainActivity;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeoutException;

public final class UsbPrinter extends AbstractPrinter {
    /**
     * 0 from the no-argument constructor (host API path) and 1 from the address constructor
     * (accessory path); every switch sends any non-zero value down the accessory branch.
     */
    public final int mode;
    /**
     * UsbDeviceConnection from openDevice in mode 0; FileOutputStream over the accessory
     * descriptor in mode 1.
     */
    public Object connection;
    /**
     * Claimed UsbInterface in mode 0; StreamPumpThread that fills the receive queue in mode 1.
     */
    public Object iface;
    /**
     * Bulk IN endpoint in mode 0; the accessory ParcelFileDescriptor in mode 1, closed after both
     * streams built on it.
     */
    public Parcelable readEndpoint;
    /**
     * Bulk OUT endpoint in mode 0; FileInputStream over the accessory descriptor in mode 1.
     */
    public Object writeEndpoint;
    public Object context;
    /**
     * UsbManager once connect() has run in mode 0; in mode 1 the outer DeferredTask whose printer
     * field is read for status and completion.
     */
    public Object manager;
    /**
     * Product ids searched in connect(); a match here sets accessoryMode to true, which turns on
     * the control-transfer probe in read() and passes force=false to claimInterface.
     */
    public static final int[] escPosProductIds = {2, 4, 6, 10, 12, 14};
    public static final int[] starProductIds = {};
    /**
     * Mode-0 limit in milliseconds, raised to 300000 by setLongTimeout; waitForCompletion uses it
     * only when it exceeds its 10000 ms default, and mode-1 paper waits take the larger of it and
     * 10000.
     */
    public int usbTimeout;
    /**
     * Used as the limit while paper is still present in the mode-0 paper wait, and as the mode-1
     * completion limit with a 10000 ms floor.
     */
    public int accessoryTimeout;
    /**
     * connect() sets 3 for a "USB:" address, 2 for "USBVEN:" and 1 otherwise; 3 searches both
     * product tables, 1 and 2 only one each. In mode 1 the constructor stores 10000, read as the
     * paper-removal limit.
     */
    public int connectionType;
    /**
     * 1 on Android P or lower and 0 on later versions; openAccessory makes this many extra open
     * attempts, and mode-0 transfers pass it as their timeout argument.
     */
    public int retryCount;
    /**
     * Mode 1: true while the accessory streams are open, so openAccessory runs once and close()
     * tears down once. Mode 0: set by connect() from the product table that matched.
     */
    public boolean accessoryMode;
    public String address;
    /**
     * Static activity that connect() uses for the USB service and permission prompts; it must be
     * assigned before any mode-0 read or write.
     */
    public static MainActivity activity;
    /**
     * Mode 0: the chosen UsbDevice, where null means not connected and makes connect() run again.
     * Mode 1: the ArrayList of received bytes filled by the pump thread.
     */
    public Object device;
    /**
     * Mode 1: monitor guarding the receive queue. Mode 0: connect() replaces it with the protocol
     * name "ESCPOS" or "StarLine", which readStatus and both wait methods compare against.
     */
    public Object lock;

    /**
     * Accepts the serial only when it has at least 8 characters; shorter or missing serials give
     * null, and callers then fall back to the bus/device id from usbPathToId.
     */
    public static String serialOf(UsbDevice dev) {
        String ser = dev.getSerialNumber();
        if (ser != null && 8 <= ser.length()) {
            return ser;
        }
        return null;
    }

    /**
     * Collects the usable serial of every vendor-1305 device and reports whether any two are
     * equal, e.g. two printers both reporting "A1234567" give true. From Android 10 reading a
     * serial needs device permission, so permission is requested first; the first refusal aborts
     * the whole scan with an exception.
     */
    public static boolean hasDuplicateSerial(MainActivity activity) throws PrinterException {
        List<String> serials = new ArrayList<>();

        UsbManager manager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        for (UsbDevice dev : manager.getDeviceList().values()) {
            if (dev.getVendorId() != 1305) continue;
            boolean ok;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                ok = true;
            } else {
                ok = new UsbPermissionRequester(activity, 10000).request(dev);
            }
            if (!ok) throw new PrinterException("Permission denied", 0);
            String ser = serialOf(dev);
            if (ser != null) serials.add(ser);
        }

        boolean duplicate = false;
        for (int i = 0; i < serials.size(); i++) {
            if (serials.get(i).isEmpty()) continue;
            for (int j = i + 1; j < serials.size(); j++) {
                if (serials.get(i).equals(serials.get(j))) duplicate = true;
            }
        }

        return duplicate;
    }

    /**
     * Waits up to 20 s for the user's answer on versions before Android O and 10 s otherwise; the
     * result is the requester's grant decision.
     */
    public static boolean requestPermission(MainActivity activity, UsbDevice device) {
        int timeout = Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? 20000 : 10000;
        return new UsbPermissionRequester(activity, timeout).request(device);
    }

    /**
     * Turns a device node path into "bus-device" with leading zeros removed, e.g.
     * "/dev/bus/usb/001/005" gives parts "001" and "005" and returns "1-5". Any other prefix
     * returns null; the path must have at least two segments after the prefix.
     */
    public static String usbPathToId(String path) {
        final String usbDev = "/dev/bus/usb/";
        if (!path.startsWith(usbDev)) return null;

        String[] parts = path.substring(usbDev.length()).split("/");
        String bus = parts[0].replaceFirst("^0+", "");
        String dev = parts[1].replaceFirst("^0+", "");
        if (bus != null && dev != null) {
            return bus + "-" + dev;
        }
        return null;
    }

    /**
     * Builds one PrinterInfo per vendor-1305 device that has an interface. A device whose serial
     * has 8 or more characters is named "USB:SN:<serial>"; otherwise its node path gives
     * "USB:<bus>-<dev>". Duplicate serials or no attached devices at all raise PrinterException,
     * while devices from other vendors just give an empty list.
     */
    public static ArrayList<PrinterInfo> findPrinters(MainActivity activity) throws PrinterException {
        if (hasDuplicateSerial(activity)) {
            throw new PrinterException("USB serial number is duplicated.", 0);
        }
        ArrayList<PrinterInfo> list = new ArrayList<>();
        HashMap<String, UsbDevice> deviceList =
                ((UsbManager) activity.getSystemService(Context.USB_SERVICE)).getDeviceList();
        if (deviceList.isEmpty()) {
            throw new PrinterException("Cannot find printer", 0);
        }
        for (UsbDevice dev : deviceList.values()) {
            if (dev.getInterfaceCount() == 0 || dev.getVendorId() != 1305) {
                continue;
            }
            String ser = serialOf(dev);
            if (ser != null) {
                String portName = "USB:SN:".concat(ser);
                dev.getProductName();
                String model = "".concat(ser);
                list.add(new PrinterInfo(portName, "", model));
                continue;
            }
            String id = usbPathToId(dev.getDeviceName());
            if (id != null) {
                String portName = "USB:".concat(id);
                dev.getProductName();
                String model = "" + id;
                list.add(new PrinterInfo(portName, "", model));
            }
        }
        return list;
    }

    /**
     * Accessory-mode constructor. The lock and the queue must exist before openAccessory runs,
     * because it clears the queue under the lock; openAccessory also replaces the pump thread
     * created here with a fresh, started one.
     */
    public UsbPrinter(String address, MainActivity context) throws PrinterException {
        super();
        this.mode = 1;
        this.retryCount = Build.VERSION.SDK_INT <= Build.VERSION_CODES.P ? 1 : 0;
        this.lock = new Object();
        this.device = new ArrayList<>();
        this.iface = new StreamPumpThread(this);
        this.address = address;
        this.usbTimeout = 10000;
        this.accessoryTimeout = 10000;
        this.connectionType = 10000;
        this.context = context;
        this.openAccessory();
    }

    /**
     * Host-API constructor; every other field keeps its default until connect() fills it, which
     * relies on address and the static activity being set.
     */
    public UsbPrinter() {
        super();
        this.mode = 0;
    }

    @Override
    public final void close() {
        switch (this.mode) {
            case 0: {

                if (this.connection != null) {
                    ((UsbDeviceConnection) this.connection)
                            .releaseInterface((UsbInterface) this.iface);
                    ((UsbDeviceConnection) this.connection).close();
                }
                this.device = null;
                this.iface = null;
                this.connection = null;
                return;
            }
            default: {

                if (this.accessoryMode) {
                    this.accessoryMode = false;
                    // On Android P and lower, after a 20 ms pause and only while the pump thread
                    // is alive, bytes are written to the output stream; any exception here is
                    // ignored so the teardown still runs.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                        try {
                            Thread.sleep(20);
                            if (((StreamPumpThread) this.iface).isAlive()) {
                                ((FileOutputStream) this.connection).write(new byte[]{}, 0, 3);
                            }
                        } catch (Exception e) {
                        }
                    }
                    // Closes the input stream, then the output stream, then the descriptor they
                    // share, ignoring IOException at each step so every handle gets its turn.
                    try {
                        ((FileInputStream) this.writeEndpoint).close();
                    } catch (IOException e) {
                    }
                    this.writeEndpoint = null;
                    try {
                        ((FileOutputStream) this.connection).close();
                    } catch (IOException e) {
                    }
                    this.connection = null;
                    try {
                        ((ParcelFileDescriptor) this.readEndpoint).close();
                    } catch (IOException e) {
                    }
                    this.readEndpoint = null;
                    this.manager = null;
                    // join blocks until the pump thread has ended; only then is the queue emptied
                    // under the lock.
                    try {
                        ((StreamPumpThread) this.iface).join();
                    } catch (InterruptedException e) {
                    }
                    synchronized (this.lock) {
                        ((ArrayList) this.device).clear();
                    }
                }
                return;
            }
        }
    }

    @Override
    public final String getAddress() {
        return this.address;
    }

    /**
     * Finds the first ESC GS 0x03 header (0x1B 0x1D 0x03) and returns the byte six places after
     * it, e.g. 1B 1D 03 a b c 05 gives 5. The loop ends at length - 7, so a header in the last six
     * bytes is not seen; -1 means no header.
     */
    public static int parseStatusOffset(byte[] buf) {
        for (int i = 0; i < buf.length - 6; i++) {
            if (buf[i] == 0x1B && buf[i + 1] == 0x1D && buf[i + 2] == 0x03) {
                return buf[i + 6];
            }
        }
        return -1;
    }

    /**
     * Works on a copy so the caller's buffer stays intact. Each 8-byte block starting at a header
     * is zeroed, then the last byte with (b & 0x93) == 0x12 is returned, e.g. 0x1A & 0x93 = 0x12.
     * Zeroed bytes never match, so header contents are never picked; 0 means no status byte was
     * found.
     */
    public static byte extractStatusByte(byte[] buf) {
        byte[] buffer = buf.clone();

        // Blank out each 8-byte block that starts with ESC GS 0x03
        for (int i = 0; i < buffer.length; i++) {
            if (i + 2 < buffer.length && buffer[i] == 0x1B && buffer[i + 1] == 0x1D && buffer[i + 2] == 0x03) {
                // Advances past the header and zeroes the 8 bytes from the header start, stopping
                // at the buffer end.
                i += 8;
                for (int k = i - 8; k < i && k < buffer.length; k++) {
                    buffer[k] = 0;
                }
            }
        }

        for (int i = buffer.length - 1; i >= 0; i--) {
            if ((buffer[i] & 0x93) == 0x12) {
                return buffer[i];
            }
        }

        return 0;
    }

    /**
     * Mode 1 asks the nested DeferredTask. Mode 0 connects first, which also sets the protocol
     * name in lock; a name other than the two below returns an empty status.
     */
    public PrinterStatus readStatus() throws PrinterException {
        if (this.mode == 1) {
            return ((DeferredTask) ((DeferredTask) this.manager).printer).readStatus();
        }
        this.connect();
        PrinterStatus status = new PrinterStatus();
        byte[] buffer = status.raw;
        boolean first = true;
        // Drops up to 100 pending bytes, then reads; a reply of 7 or more bytes is parsed at once.
        // Otherwise a 4-byte request is sent and the loop polls without sleeping for up to 3000
        // ms.
        if ("StarLine".equals(this.lock)) {
            this.read(new byte[100], 0, 100);
            status.length = this.read(buffer, 0, buffer.length);
            if (status.length >= 7) {
                InitCommands.parseStatus(status);
                return status;
            }

            this.write(4, new byte[]{});
            long startTime = System.currentTimeMillis();

            while (true) {
                status.length = this.read(buffer, 0, buffer.length);
                if (status.length >= 7) {
                    // The first complete answer is skipped
                    if (first) {
                        first = false;
                        continue;
                    }
                    InitCommands.parseStatus(status);
                    return status;
                }
                if (3000L < System.currentTimeMillis() - startTime) {
                    throw new PrinterException("unable to read status", 0);
                }
            }
        } else if ("ESCPOS".equals(this.lock)) {

            // One 3000 ms deadline, started before the first write, covers all three queries
            // below, so slow early replies leave less time for later ones.
            long startTime = System.currentTimeMillis();
            this.write(6, new byte[]{});
            this.write(3, new byte[]{});
            // Retries until at least one byte survives filtering and the first byte matches the
            // status mask 0x93 == 0x12, sleeping 10 ms between reads.
            while ((status.length = this.readFiltered(buffer.length, buffer)) < 1
                    || (buffer[0] & 0x93) != 0x12) {
                if (3000L < System.currentTimeMillis() - startTime) {
                    throw new PrinterException(
                            "There was no response of the printer within the timeout period.", 0);
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                }
            }
            // The first reply supplies the drawer-related offline flag.
            InitCommands.readFlag(status, "Online/CashDrawer");
            boolean offlineByDrawer = status.offline;

            this.write(3, new byte[]{});
            while ((status.length = this.readFiltered(buffer.length, buffer)) < 1
                    || (buffer[0] & 0x93) != 0x12) {
                if (3000L < System.currentTimeMillis() - startTime) {
                    throw new PrinterException(
                            "There was no response of the printer within the timeout period.", 0);
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                }
            }
            // The second reply supplies coverOpen and its own offline flag, kept in locals before
            // the third parse runs on the same status object.
            InitCommands.readFlag(status, "CoverOpen");
            boolean coverOpen = status.coverOpen;
            boolean offlineByCover = status.offline;

            this.write(3, new byte[]{});
            while ((status.length = this.readFiltered(buffer.length, buffer)) < 1
                    || (buffer[0] & 0x93) != 0x12) {
                if (3000L < System.currentTimeMillis() - startTime) {
                    throw new PrinterException(
                            "There was no response of the printer within the timeout period.", 0);
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                }
            }
            // The third reply supplies the paper-related offline flag.
            InitCommands.readFlag(status, "PaperEmpty");
            boolean offlineByPaper = status.offline;
            // The result keeps coverOpen from the second reply and is offline when any of the
            // three replies reported offline.
            status.coverOpen = coverOpen;
            status.offline = offlineByDrawer || offlineByCover || offlineByPaper;
            return status;
        }

        return status;
    }

    @Override
    public final int read(byte[] buffer, int offset, int length) throws PrinterException {
        switch (this.mode) {
            case 0: {

                this.connect();
                byte[] data = new byte[2];
                int result = 0;
                // With accessoryMode set, a vendor IN control request (bmRequestType 0xC0, request
                // 3, value = length) fetches two bytes before any bulk read.
                if (this.accessoryMode) {
                    ((UsbDeviceConnection) this.connection)
                            .controlTransfer(0xC0, 0x03, length, 0, data, 2, this.retryCount);

                    // Nothing is pending when both bytes are zero
                    if ((data[0] == 0) && (data[1] == 0)) {
                        return result;
                    }
                }

                int transferred = ((UsbDeviceConnection) this.connection)
                        .bulkTransfer((UsbEndpoint) this.readEndpoint, buffer, buffer.length, this.retryCount);
                if (transferred >= 0) {
                    result = transferred;
                }

                return result;
            }
            default: {

                // Received bytes are always copied to the start of the buffer
                synchronized (this.lock) {
                    // Takes bytes from the head of the queue until length bytes are copied or the
                    // queue is empty, so bytes come out in arrival order.
                    int count = 0;
                    int position = 0;
                    for (int n = 0; n < length && !((ArrayList) this.device).isEmpty(); n++) {
                        buffer[position] = (Byte) ((ArrayList) this.device).get(0);
                        ((ArrayList) this.device).remove(0);
                        count++;
                        position++;
                    }

                    return count;
                }
            }
        }
    }

    @Override
    public final PrinterStatus waitForPaperRemoval() throws PrinterException {
        int timeout = 10000;
        switch (this.mode) {
            case 0: {

                try {
                    PrinterStatus status = this.readStatus();
                    if (status.offline) {
                        throw new PrinterException("Printer is offline", 0);
                    }
                    if ("StarLine".equals(this.lock) && !status.checkedBlock) {
                        throw new PrinterException("Checked block is not available for this printer", 0);
                    }

                    byte[] command;
                    if ("StarLine".equals(this.lock)) {
                        command = new byte[]{};
                    } else {
                        command = new byte[]{};
                    }
                    this.write(command.length, command);

                    byte[] bytes;
                    if ("StarLine".equals(this.lock)) {
                        bytes = new byte[]{};
                    } else if ("ESCPOS".equals(this.lock)) {
                        bytes = new byte[]{};
                    } else {
                        bytes = null;
                    }
                    this.write(bytes.length, bytes);

                    // The default limit of 10000 ms is replaced only when retryCount is larger
                    // than that.
                    if (this.retryCount > 10000) {
                        timeout = this.retryCount;
                    }

                    long startTime = System.currentTimeMillis();
                    PrinterStatus result;

                    // StarLine: polls readStatus every 500 ms until state is 1 with no paper.
                    // While paper is present the limit is accessoryTimeout; otherwise it is
                    // timeout.
                    if ("StarLine".equals(this.lock)) {
                        this.write(1, new byte[]{});
                        while (true) {
                            result = this.readStatus();
                            if (result.offline) {
                                throw new PrinterException("Printer is offline", 0);
                            }
                            if (result.state == 1 && !result.paperPresent) {
                                break;
                            }

                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            long now = System.currentTimeMillis();
                            if (result.paperPresent) {
                                if (now - startTime > this.accessoryTimeout) {
                                    throw new PrinterException("Paper was not removed.", 0);
                                }
                                continue;
                            }
                            if (now - startTime > timeout) {
                                throw new TimeoutException(
                                        "There was no response of the printer within the timeout period.");
                            }
                        }
                    } else {
                        // ESC/POS: each round sends a 3-byte query and retries a filtered read
                        // every 10 ms until bytes arrive, then sleeps 200 ms before the next
                        // round, all under one deadline.
                        this.write(6, new byte[]{});
                        int received = 0;
                        while (true) {
                            byte[] response = new byte[64];
                            this.write(3, new byte[]{});
                            int count = 0;

                            while (count == 0) {
                                count = this.readFiltered(64, response);
                                if (System.currentTimeMillis() - startTime > timeout) {
                                    throw new TimeoutException(
                                            "There was no response of the printer within the timeout period.");
                                }

                                try {
                                    Thread.sleep(10);
                                } catch (InterruptedException e) {
                                }
                            }

                            // A reply of 8 or more bytes with a header whose offset byte is 0
                            // marks the header as seen. With 9 or more bytes a status byte outside
                            // the header ends the wait; with exactly 8 bytes only the header came,
                            // so the next non-empty reply is read.
                            if (count >= 8 && UsbPrinter.parseStatusOffset(response) == 0) {
                                if (count >= 9) {
                                    if (UsbPrinter.extractStatusByte(response) != 0) {
                                        break;
                                    }
                                } else {
                                    count = 0;
                                    while (count == 0) {
                                        response = new byte[64];
                                        count = this.readFiltered(64, response);
                                        if (System.currentTimeMillis() - startTime > timeout) {
                                            throw new TimeoutException(
                                                    "There was no response of the printer within the timeout period.");
                                        }

                                        try {
                                            Thread.sleep(10);
                                        } catch (InterruptedException e) {
                                        }
                                    }
                                }
                                received = 1;
                            }

                            // A short reply (1 to 7 bytes) whose status byte has bit 3 set means
                            // offline, e.g. 0x1A; otherwise the wait ends once the header has
                            // already been seen.
                            if (count >= 1 && count < 8) {
                                byte statusByte = UsbPrinter.extractStatusByte(response);
                                if (statusByte != 0 && (statusByte & 8) == 8) {
                                    throw new PrinterException("Printer is offline", 0);
                                }
                                if (received != 0) {
                                    break;
                                }
                            }

                            if (System.currentTimeMillis() - startTime > timeout) {
                                throw new TimeoutException(
                                        "There was no response of the printer within the timeout period.");
                            }

                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                            }
                        }
                        result = this.readStatus();
                    }

                    this.write(6, new byte[]{});
                    return result;
                } catch (TimeoutException e) {
                    throw new PrinterException(e.getMessage(), 0);
                }
            }
            default: {

                // Mode 1: the no-response limit is at least 10000 ms, and the paper limit comes
                // from connectionType, falling back to the response limit when it is negative.
                int responseTimeout = Math.max(this.usbTimeout, 10000);
                DeferredTask task = (DeferredTask) this.manager;
                int paperTimeout = this.connectionType;
                if (paperTimeout < 0) {
                    paperTimeout = responseTimeout;
                }

                DeferredTask inner = (DeferredTask) task.printer;
                PrinterStatus status = inner.readStatus();
                if (status.offline) {
                    throw new PrinterException("Printer is offline", 0);
                }
                if (!status.checkedBlock) {
                    throw new PrinterException("Checked block is not available for this printer", 0);
                }

                // A 14-byte command goes through the inner printer, then status is polled every
                // 100 ms until state is 0 with no paper, after which a 6-byte command is sent and
                // that status returned.
                UsbPrinter printer = (UsbPrinter) inner.printer;
                printer.write(14, new byte[]{});
                long startTime = System.currentTimeMillis();

                while (true) {
                    PrinterStatus current = inner.readStatus();
                    if (current.offline) {
                        throw new PrinterException("Printer is offline", 0);
                    }
                    if (current.state == 0 && !current.paperPresent) {
                        printer.write(6, new byte[]{});
                        return current;
                    }
                    if (current.paperPresent) {
                        if (System.currentTimeMillis() - startTime > paperTimeout) {
                            throw new PrinterException("Paper was not removed.", 0);
                        }
                    } else if (System.currentTimeMillis() - startTime > responseTimeout) {
                        throw new PrinterException(
                                "There was no response of the printer within the timeout period.", 0);
                    }

                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Does nothing when the accessory is already open. Otherwise finds the accessory for address,
     * asks permission and opens it; with retryCount 1 that is up to two attempts 500 ms apart, and
     * a null descriptor after the last attempt throws.
     */
    public void openAccessory() throws PrinterException {
        if (!this.accessoryMode) {
            UsbAccessoryFinder finder = new UsbAccessoryFinder((MainActivity) this.context);
            UsbAccessory acc = finder.findAccessory(this.address);
            if (acc == null) {
                throw new PrinterException("Device not found.", 0);
            }

            UsbPermissionRequester requester = new UsbPermissionRequester((MainActivity) this.context);
            if (!requester.request(acc)) {
                throw new PrinterException("Permission denied", 0);
            }

            UsbManager manager = (UsbManager) ((MainActivity) this.context)
                    .getSystemService(Context.USB_SERVICE);
            if (manager == null) {
                throw new PrinterException("Get system service failed.", 0);
            }

            int attempt = 0;
            ParcelFileDescriptor fd;
            while (true) {
                fd = manager.openAccessory(acc);
                if (fd != null || attempt >= this.retryCount) {
                    break;
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
                attempt++;
            }

            if (fd == null) {
                throw new PrinterException("Open failed.", 0);
            }

            // Both streams share one descriptor. The status path is a DeferredTask(this, 11)
            // wrapped in DeferredTask(..., 10), which is why readStatus and the waits go through
            // manager.printer.
            FileDescriptor fileDescriptor = fd.getFileDescriptor();
            FileInputStream inStream = new FileInputStream(fileDescriptor);
            FileOutputStream outStream = new FileOutputStream(fileDescriptor);
            DeferredTask task = new DeferredTask(this, 11);

            this.readEndpoint = fd;
            this.writeEndpoint = inStream;
            this.connection = outStream;
            this.manager = new DeferredTask(task, 10);
            this.accessoryMode = true;

            // A new pump thread is started, and after 20 ms the queue is cleared so bytes that
            // arrived during start-up are dropped; an interrupt during that pause returns without
            // clearing.
            this.iface = new StreamPumpThread(this);
            ((StreamPumpThread) this.iface).start();
            try {
                Thread.sleep(20);
                synchronized (this.lock) {
                    ((ArrayList) this.device).clear();
                    return;
                }
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Reads up to length bytes and copies them to the front of out, dropping each 4-byte block
     * whose first byte has (b & 0x93) == 0x10 and whose next three bytes have bits 7 and 4 clear.
     * Example: 10 00 00 00 16 becomes 16 and returns 1. out must hold at least as many bytes as
     * were read.
     */
    public int readFiltered(int length, byte[] out) throws PrinterException {
        byte[] raw = new byte[length];

        int count = this.read(raw, 0, length);
        int outPos = 0;
        int pos = 0;

        // Copies the bytes that were read, skipping 4-byte blocks that match the status mask
        while (pos < count) {
            if (count - pos >= 4
                    && (raw[pos] & 0x93) == 0x10
                    && (raw[pos + 1] & 0x90) == 0
                    && (raw[pos + 2] & 0x90) == 0
                    && (raw[pos + 3] & 0x90) == 0) {
                pos += 4;
                continue;
            }

            out[outPos] = raw[pos];
            ++outPos;
            ++pos;
        }

        return outPos;
    }

    @Override
    public final void setLongTimeout() {
        switch (this.mode) {
            case 0: {

                this.usbTimeout = 300000;
                return;
            }
            default: {

                this.accessoryTimeout = 300000;
                return;
            }
        }
    }

    @Override
    public final PrinterStatus waitForCompletion() throws PrinterException {
        int timeout = 10000;
        switch (this.mode) {
            case 0: {

                try {
                    if ("StarLine".equals(this.lock)) {
                        this.write(4, new byte[]{});
                    }

                    byte[] data1;
                    if ("StarLine".equals(this.lock)) {
                        data1 = new byte[]{0x17};
                    } else if ("ESCPOS".equals(this.lock)) {
                        data1 = new byte[]{};
                    } else {
                        data1 = null;
                    }

                    this.write(data1.length, data1);
                    this.write(6, new byte[]{});
                    if (this.usbTimeout > 10000) {
                        timeout = this.usbTimeout;
                    }

                    long startTime = System.currentTimeMillis();
                    PrinterStatus status;
                    // StarLine: the first readStatus result is discarded, then status is polled
                    // every 500 ms until it is offline or state reaches 2, within timeout.
                    if ("StarLine".equals(this.lock)) {

                        this.readStatus();
                        do {
                            status = this.readStatus();
                            if (status.offline || status.state == 2) {
                                return status;
                            }

                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } while (System.currentTimeMillis() - startTime <= timeout);

                        throw new TimeoutException(
                                "There was no response of the printer within the timeout period.");
                    }

                    // ESC/POS uses the same query loop as the paper wait, but accepts a header
                    // whose offset byte is above 0.
                    int received = 0;
                    while (true) {
                        byte[] response = new byte[64];
                        this.write(3, new byte[]{});
                        int count = 0;
                        while (count == 0) {
                            count = this.readFiltered(64, response);
                            if (System.currentTimeMillis() - startTime > timeout) {
                                throw new TimeoutException(
                                        "There was no response of the printer within the timeout period.");
                            }

                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                            }
                        }

                        if (count >= 8 && UsbPrinter.parseStatusOffset(response) > 0) {
                            if (count >= 9) {
                                if (UsbPrinter.extractStatusByte(response) != 0) {
                                    break;
                                }
                            } else {
                                count = 0;
                                while (count == 0) {
                                    response = new byte[64];
                                    count = this.readFiltered(64, response);
                                    try {
                                        Thread.sleep(10);
                                    } catch (InterruptedException e) {
                                    }
                                    if (System.currentTimeMillis() - startTime > timeout) {
                                        throw new TimeoutException(
                                                "There was no response of the printer within the timeout period.");
                                    }
                                }
                            }
                            received = 1;
                        }

                        // A short reply ends the loop when its status byte reports offline (bit 3)
                        // or when a header was already seen; a final readStatus then builds the
                        // result.
                        if (count >= 1 && count < 8) {
                            byte statusByte = UsbPrinter.extractStatusByte(response);
                            if (statusByte != 0 && (statusByte & 8) == 8 || received != 0) {
                                break;
                            }
                        }

                        if (System.currentTimeMillis() - startTime > timeout) {
                            throw new TimeoutException(
                                    "There was no response of the printer within the timeout period.");
                        }

                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                        }
                    }
                    status = this.readStatus();
                    return status;
                } catch (TimeoutException e) {

                    throw new PrinterException(e.getMessage(), 0);
                } catch (PrinterException ex) {

                    throw new PrinterException("can not write to printer", 0);
                }
            }
            default: {

                // Mode 1 sends a 7-byte command through the inner printer and polls every 200 ms
                // until the status is offline or state is 1, with at least a 10000 ms limit.
                int responseTimeout = Math.max(this.accessoryTimeout, 10000);
                DeferredTask task = (DeferredTask) ((DeferredTask) this.manager).printer;
                ((UsbPrinter) task.printer).write(7, new byte[]{});
                long startTime = System.currentTimeMillis();

                while (true) {
                    PrinterStatus status = task.readStatus();
                    if (status.offline || status.state == 1) {
                        return status;
                    }
                    if (System.currentTimeMillis() - startTime > responseTimeout) {
                        throw new PrinterException(
                                "There was no response of the printer within the timeout period.", 0);
                    }

                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Runs only while device is null, so after a successful connect later calls return at once.
     * Any failure after a device is chosen resets device to null so the next call starts again.
     */
    public void connect() throws PrinterException {
        if (this.device == null) {
            String address = this.address;
            // Prefix tests are case-insensitive; startsWith("") is true for every string, so any
            // address without the first two prefixes gets type 1.
            if (address.toUpperCase().startsWith("USB:")) {
                this.connectionType = 3;
            } else if (address.toUpperCase().startsWith("USBVEN:")) {
                this.connectionType = 2;
            } else if (address.toUpperCase().startsWith("")) {
                this.connectionType = 1;
            }
            if (hasDuplicateSerial(activity)) {
                throw new PrinterException("USB serial number is duplicated.", 0);
            }

            // The part after ':' is either a printer index or a serial / bus id
            int start = address.indexOf(":") + 1;
            int length = address.length();
            String serial = "";
            int printerIndex;
            if (length > start) {
                String id = address.substring(start);
                int pos = 0;
                try {
                    while (true) {
                        if (pos >= id.length()) {
                            printerIndex = Integer.parseInt(id);
                            break;
                        }
                        if (!Character.isDigit(id.charAt(pos))) {
                            printerIndex = 0;
                            break;
                        }
                        pos++;
                    }
                    if (printerIndex == 0) {
                        serial = id;
                    }
                } catch (NumberFormatException e) {
                    printerIndex = 1;
                }
            } else {
                printerIndex = 1;
            }

            // The protocol name is chosen from the context text: "ESCPOS" anywhere in it, ignoring
            // case, selects ESC/POS, and anything else selects StarLine.
            if (((String) this.context).toUpperCase(Locale.US).contains("ESCPOS")) {
                this.lock = "ESCPOS";
            } else {
                this.lock = "StarLine";
            }

            UsbManager manager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
            this.manager = manager;
            HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
            if (deviceList.isEmpty()) {
                throw new PrinterException("Cannot find printer", 0);
            }
            Set<String> keys = deviceList.keySet();
            int size = keys.size();
            String[] names = new String[size];
            keys.toArray(names);

            // Walks the device map in key order and counts each vendor-1305 device whose product
            // id is in a searched table; the device whose count reaches printerIndex is chosen,
            // and the table it matched sets accessoryMode.
            if (printerIndex > 0) {
                int i = 0;
                int matched = 0;
                UsbDevice found;
                search:
                while (true) {
                    if (i >= size) {
                        found = null;
                        break;
                    }
                    found = deviceList.get(names[i]);
                    if (found.getVendorId() == 1305) {
                        if (this.connectionType == 3 || this.connectionType == 1) {
                            for (int k = 0; k < 17; k++) {
                                if (starProductIds[k] == found.getProductId()) {
                                    matched++;
                                }
                                if (matched == printerIndex) {
                                    this.accessoryMode = false;
                                    break search;
                                }
                            }
                        }
                        if (this.connectionType == 3 || this.connectionType == 2) {
                            for (int k = 0; k < 6; k++) {
                                if (escPosProductIds[k] == found.getProductId()) {
                                    matched++;
                                }
                                if (matched == printerIndex) {
                                    this.accessoryMode = true;
                                    break search;
                                }
                            }
                        }
                    }
                    i++;
                }
                this.device = found;
            } else {
                int i = 0;
                UsbDevice found;
                search:
                while (true) {
                    if (i >= size) {
                        found = null;
                        break;
                    }
                    found = deviceList.get(names[i]);
                    if (found.getVendorId() == 1305) {
                        if (this.connectionType == 3 || this.connectionType == 1) {
                            for (int k = 0; k < 17; k++) {
                                if (starProductIds[k] == found.getProductId()
                                        && requestPermission(activity, found)
                                        && found.getInterfaceCount() > 0) {
                                    String ser = serialOf(found);
                                    String pathId = usbPathToId(found.getDeviceName());
                                    if (serial.substring(3).equals(ser)) {
                                        this.accessoryMode = false;
                                        break search;
                                    }
                                    if (serial.equals(ser)) {
                                        this.accessoryMode = false;
                                        break search;
                                    }
                                    if (serial.equals(pathId)) {
                                        this.accessoryMode = false;
                                        break search;
                                    }
                                }
                            }
                        }
                        if (this.connectionType == 3 || this.connectionType == 2) {
                            for (int k = 0; k < 6; k++) {
                                if (escPosProductIds[k] == found.getProductId()
                                        && requestPermission(activity, found)
                                        && found.getInterfaceCount() > 0) {
                                    String ser = serialOf(found);
                                    String pathId = usbPathToId(found.getDeviceName());
                                    if (serial.substring(3).equals(ser)) {
                                        this.accessoryMode = true;
                                        break search;
                                    }
                                    if (serial.equals(ser)) {
                                        this.accessoryMode = true;
                                        break search;
                                    }
                                    if (serial.equals(pathId)) {
                                        this.accessoryMode = true;
                                        break search;
                                    }
                                }
                            }
                        }
                    }
                    i++;
                }
                this.device = found;
            }

            UsbDevice usbDevice = (UsbDevice) this.device;
            if (usbDevice == null) {
                throw new PrinterException("Cannot find star micronics printer", 0);
            }
            if (usbDevice.getInterfaceCount() == 0) {
                throw new PrinterException("Cannot find printer", 0);
            }
            // Uses interface 0 and keeps the last IN and the last OUT endpoint found; both must be
            // present.
            UsbInterface usbInterface = ((UsbDevice) this.device).getInterface(0);
            this.iface = usbInterface;
            int endpointCount = usbInterface.getEndpointCount();
            for (int i = 0; i < endpointCount; i++) {
                UsbEndpoint endpoint = ((UsbInterface) this.iface).getEndpoint(i);
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    this.readEndpoint = endpoint;
                } else if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                    this.writeEndpoint = endpoint;
                }
            }
            if (this.readEndpoint == null || this.writeEndpoint == null) {
                this.device = null;
                throw new PrinterException("Missing usb endpiont", 0);
            }

            // Permission is requested, then checked separately through hasPermission, so a refused
            // prompt ends in "Permission denied".
            requestPermission(activity, (UsbDevice) this.device);
            if (!((UsbManager) this.manager).hasPermission((UsbDevice) this.device)) {
                this.device = null;
                throw new PrinterException("Permission denied", 0);
            }
            UsbDeviceConnection conn = ((UsbManager) this.manager).openDevice((UsbDevice) this.device);
            this.connection = conn;
            if (conn == null) {
                this.device = null;
                throw new PrinterException("unable to connect to printer", 0);
            }
            // The force flag passed to claimInterface is the inverse of accessoryMode; on failure
            // the connection is closed and both references cleared.
            if (!conn.claimInterface((UsbInterface) this.iface, !this.accessoryMode)) {
                conn.close();
                this.connection = null;
                this.device = null;
                throw new PrinterException("unable to claim interface", 0);
            }
            int productId = ((UsbDevice) this.device).getProductId();
            // For product ids 3 to 6, a standard GET_DESCRIPTOR request (0x80, 6, value 0x0100)
            // must return all 18 bytes of the device descriptor within 200 ms.
            if (productId == 3 || productId == 4 || productId == 5 || productId == 6) {
                byte[] descriptor = new byte[18];
                if (((UsbDeviceConnection) this.connection)
                        .controlTransfer(128, 6, 256, 0, descriptor, 18, 200) != 18) {
                    throw new PrinterException("unable to get device descriptor", 0);
                }
            }
        }
    }

    @Override
    public final void write(int length, byte[] data) throws PrinterException {
        switch (this.mode) {
            case 0: {
                this.connect();
                byte[] byteBuf = new byte[length];
                System.arraycopy(data, 0, byteBuf, 0, length);

                // Data is sent in chunks of at most 16384 bytes
                int totalWritten = 0;
                // Sends chunks of at most 16384 bytes, each time copying what remains into a fresh
                // buffer; 40000 bytes go out as 16384, 16384 and 7232. A zero-byte transfer ends
                // the loop without error, and a negative one throws.
                while (totalWritten < length) {
                    int chunkSize = 16384;
                    if (16384 >= byteBuf.length) {
                        chunkSize = byteBuf.length;
                    }
                    int bulkTransfer = ((UsbDeviceConnection) this.connection).bulkTransfer(
                            (UsbEndpoint) this.writeEndpoint, byteBuf, chunkSize, this.retryCount);
                    if (bulkTransfer == 0) {
                        break;
                    }
                    if (bulkTransfer < 0) {
                        throw new PrinterException("unable to claim write", 0);
                    }
                    totalWritten += bulkTransfer;
                    int remaining = length - totalWritten;
                    byteBuf = new byte[remaining];
                    System.arraycopy(data, totalWritten, byteBuf, 0, remaining);
                }
                return;
            }
            default:
                this.openAccessory();
                try {
                    ((FileOutputStream) this.connection).write(data, 0, length);
                    return;
                } catch (IOException e) {
                    throw new PrinterException("Write failed.", 0);
                }
        }
    }
}
