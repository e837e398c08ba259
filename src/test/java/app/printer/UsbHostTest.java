/*
 * Checks USB host printer discovery and ports against Robolectric's shadow UsbManager. setUp
 * starts MainActivity and keeps the shadow, so each test can attach fake devices built by
 * device(), with or without permission, before calling UsbPrinter.findPrinters or opening a port
 * through AbstractPrinter.open. failure() turns a PrinterException into its message so expected
 * errors compare as plain strings, and a null result means the call succeeded.
 */
package app.printer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;
import app.usb.UsbPermissionRequester;
import com.mobilepos.pro.MainActivity;
import java.util.ArrayList;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

@RunWith(RobolectricTestRunner.class)
public class UsbHostTest {
    MainActivity activity;
    /**
     * Shadow of the activity's USB service; devices added here are what the printer code sees when
     * it enumerates.
     */
    ShadowUsbManager usb;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        usb = shadowOf((UsbManager) activity.getSystemService(Context.USB_SERVICE));
    }

    static UsbDevice device(String path, int product, String serial) {
        // One interface with two 64-byte endpoints, 0x81 and 0x01, wrapped in a single
        // configuration.
        UsbInterface iface = new UsbInterface(0, 0, null, 7, 1, 2);
        iface.setEndpoints(new Parcelable[]{new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x01, 2, 64, 0)});
        UsbConfiguration config = new UsbConfiguration(1, null, 0, 0);
        config.setInterfaces(new Parcelable[]{iface});
        // Vendor 1305 is the same for every device made here; tests vary only the path, product id
        // and serial, and the serial reader hands back the same serial for any package name.
        return new UsbDevice.Builder(path, 1305, product, 0, 0, 0, "STAR", "TSP", "1.0",
                new UsbConfiguration[]{config}, serial, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
    }

    /**
     * Returns null when the call completes and the exception message when it throws
     * PrinterException; any other exception still fails the test.
     */
    static String failure(ThrowingRunnable call) {
        try {
            call.run();
            return null;
        } catch (PrinterException e) {
            return e.getMessage();
        }
    }

    interface ThrowingRunnable {
        void run() throws PrinterException;
    }

    @Test
    public void findPrintersNamesBySerialOrBusAndRefusesDuplicates() throws Exception {
        // With no device attached the lookup throws rather than returning an empty list.
        assertEquals("Cannot find printer", failure(() -> UsbPrinter.findPrinters(activity)));
        usb.addOrUpdateUsbDevice(device("/dev/bus/usb/001/002", 2, "12345678"), true);
        // The serial "short" does not become the name: this device is named from its path instead,
        // bus 003 and device 010 giving "USB:3-10".
        usb.addOrUpdateUsbDevice(device("/dev/bus/usb/003/010", 2, "short"), true);
        ArrayList<PrinterInfo> found = UsbPrinter.findPrinters(activity);
        assertEquals(2, found.size());
        ArrayList<String> names = new ArrayList<>();
        for (PrinterInfo info : found) names.add(info._strAddress);
        assertTrue(names.contains("USB:SN:12345678"));
        assertTrue(names.contains("USB:3-10"));

        // A third device with another product id repeats serial 12345678, and the whole lookup
        // then fails instead of returning the distinct names.
        usb.addOrUpdateUsbDevice(device("/dev/bus/usb/001/003", 4, "12345678"), true);
        assertEquals("USB serial number is duplicated.", failure(() -> UsbPrinter.findPrinters(activity)));
    }

    @Test
    public void hostPortConnectsByVendorNameAndWrites() throws Exception {
        usb.addOrUpdateUsbDevice(device("/dev/bus/usb/001/002", 2, "11111111"), true);
        UsbDevice wanted = device("/dev/bus/usb/001/005", 4, "12345678");
        usb.addOrUpdateUsbDevice(wanted, true);
        // The address selects by serial, so the device at 001/005 is opened although another
        // printer, serial 11111111, was attached first.
        UsbPrinter port = (UsbPrinter) AbstractPrinter.open("USBVEN:SN:12345678", activity);
        port.write(3, new byte[]{1, 2, 3});
        assertEquals("/dev/bus/usb/001/005", ((UsbDevice) port.device).getDeviceName());
        // The shadow connection records what the port sent; reading three bytes back shows write
        // passed the payload through unchanged.
        byte[] sent = new byte[3];
        ((ShadowUsbDeviceConnection) Shadow.extract(port.connection)).readOutgoingData(sent);
        assertArrayEquals(new byte[]{1, 2, 3}, sent);
        // Releasing the port drops its connection to null.
        AbstractPrinter.release(port);
        assertNull(port.connection);
    }

    @Test
    public void hostPortFailsWithoutDeviceOrPermission() throws Exception {
        // An address with nothing after the prefix opens without error; the missing device only
        // shows up on write.
        AbstractPrinter port = AbstractPrinter.open("USBVEN:", activity);
        assertEquals("Cannot find printer", failure(() -> port.write(1, new byte[1])));
        // A device with product id 9 is seen but refused, which gives a different message from an
        // empty bus.
        usb.addOrUpdateUsbDevice(device("/dev/bus/usb/001/002", 9, "12345678"), true);
        assertEquals("Cannot find star micronics printer", failure(() -> port.write(1, new byte[1])));

        // The user refuses: the answer comes back without a grant
        usb.addOrUpdateUsbDevice(device("/dev/bus/usb/001/004", 2, "87654321"), false);
        // The broadcast carries no grant extra, so it reads as a refusal; sending it after 300 ms
        // lets write start waiting for the answer first.
        new Thread(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException ignored) {
            }
            activity.sendBroadcast(new Intent(UsbPermissionRequester.ACTION_USB_PERMISSION).setPackage(activity.getPackageName()));
        }).start();
        // write must return on that reply within five seconds rather than stay blocked.
        long start = System.currentTimeMillis();
        assertEquals("Permission denied", failure(() -> port.write(1, new byte[1])));
        assertTrue(System.currentTimeMillis() - start < 5000);
    }
}
