/*
 * Checks the USB accessory path under Robolectric. UsbAccessoryFinder lists only granted
 * accessories from an accepted maker and builds their addresses from the serial. A UsbPrinter
 * opened on one of them writes to, reads from and polls status through the file that openAccessory
 * returns, and AccessoryPrinter answers status requests on that same file. Releasing the port
 * stops its reader thread, and a later write reopens it.
 */
package app.printer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import com.mobilepos.pro.MainActivity;
import device.AccessoryPrinter;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsbManager;

@RunWith(RobolectricTestRunner.class)
public class UsbAccessoryTest {
    MainActivity activity;
    ShadowUsbManager usb;
    File link;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        usb = shadowOf((UsbManager) activity.getSystemService(Context.USB_SERVICE));
        // The accessory's descriptor is this file (Robolectric's openAccessory)
        link = new File(RuntimeEnvironment.getTempDirectory().createIfNotExists("usb-accessory").toFile(), "usb-accessory-file");
        // Each test starts with an empty file, so the bytes read back hold only that test's
        // writes.
        Files.write(link.toPath(), new byte[0]);
    }

    /**
     * Attaches a TSP100 accessory with the given maker and serial, and grants permission when
     * asked.
     */
    UsbAccessory attach(String maker, String serial, boolean granted) {
        UsbAccessory accessory = new UsbAccessory(maker, "TSP100", "", "1.0", "", serial);
        usb.setAttachedUsbAccessory(accessory);
        if (granted) usb.grantPermission(accessory);
        return accessory;
    }

    @Test
    public void listsOnlyGrantedStarAccessoriesAndFindsThemByName() {
        UsbAccessoryFinder finder = new UsbAccessoryFinder(activity);
        // An Epson accessory is skipped even with permission, and a Star one without permission is
        // not found, even by the bare "USB:" address.
        attach("Epson", "UsSrN=1", true);
        assertTrue(finder.listAccessories().isEmpty());
        attach("Star Micronics", "UsSrN=1234", false);
        assertNull(finder.findAccessory("USB:"));

        // A "UsSrN=" serial becomes the "SN:" part of the address. Lookups ignore case, and "USB:"
        // matches the attached printer.
        UsbAccessory star = attach("STAR", "UsSrN=1234", true);
        HashMap map = finder.listAccessories();
        PrinterInfo info = (PrinterInfo) map.keySet().iterator().next();
        assertEquals("USB:SN:1234", info._strAddress);
        assertSame(star, finder.findAccessory("usb:sn:1234"));
        assertSame(star, finder.findAccessory("USB:"));
        assertNull(finder.findAccessory("USB:SN:9"));

        // A serial without the "UsSrN=" form gets the address "USB:1" instead.
        attach("STAR", "12345678", true);
        assertEquals("USB:1", ((PrinterInfo) finder.listAccessories().keySet().iterator().next())._strAddress);
    }

    @Test
    public void accessoryPortWritesReadsStatusAndCloses() throws Exception {
        attach("STAR", "UsSrN=1234", true);
        UsbPrinter port = (UsbPrinter) AbstractPrinter.open("USB:SN:1234", activity);
        assertEquals(1, port.mode);
        // Only the first 3 of the 4 bytes, the given count, are written.
        port.write(3, new byte[]{'a', 'b', 'c', 'd'});
        assertArrayEquals(new byte[]{'a', 'b', 'c'}, Files.readAllBytes(link.toPath()));

        // The printer answers; the reader thread gathers it for read
        try (FileOutputStream out = new FileOutputStream(link, true)) {
            out.write(new byte[]{0x11, 0x22});
        }
        byte[] buf = new byte[8];
        int n = 0;
        // Polls up to 100 times, 10 ms apart, for the reader thread to pick up the appended bytes.
        for (int i = 0; i < 100 && n == 0; i++) {
            Thread.sleep(10);
            n = port.read(buf, 3, 8);
        }
        assertEquals(2, n);
        assertEquals(0x22, buf[1]);

        // Star automatic status: 9 bytes, cover open, no paper
        AccessoryPrinter printer = new AccessoryPrinter(link, new byte[]{0x23, 0, 0x28, 0, 0, 0x08, 0, 0, 0});
        printer.start();
        PrinterStatus status = port.readStatus();
        assertEquals(9, status.length);
        assertTrue(status.coverOpen);
        assertTrue(status.paperEmpty);
        assertTrue(status.offline);
        assertEquals("Printer is offline", failure(port));
        // By InitCommands, 0x0F measures 0 + 7 = 7 bytes, short of the 9 a checked block needs.
        // Its byte 2 is clear, so offline is not set.
        printer.status = new byte[]{0x0F, 0, 0, 0, 0, 0, 0};
        assertEquals("Checked block is not available for this printer", failure(port));
        // Stops the AccessoryPrinter loop before the port is released.
        printer.running = false;

        // Release leaves accessory mode and ends the reader thread held in iface.
        AbstractPrinter.release(port);
        assertFalse(port.accessoryMode);
        assertFalse(((Thread) port.iface).isAlive());

        // Writing after the close reopens the accessory, with a reader thread of its own
        port.write(1, new byte[]{'e'});
        assertTrue(((Thread) port.iface).isAlive());
        byte[] sent = Files.readAllBytes(link.toPath());
        assertEquals('e', sent[sent.length - 1]);
        AbstractPrinter.release(port);
    }

    // The checked block's begin refuses an offline printer and one without the checked block
    static String failure(AbstractPrinter port) {
        try {
            port.beginPrint();
            return null;
        } catch (PrinterException e) {
            return e.getMessage();
        }
    }

    @Test
    public void missingAccessoryIsNotFound() {
        // Without permission the accessory is not found, so open fails.
        attach("STAR", "UsSrN=1234", false);
        try {
            AbstractPrinter.open("USB:", activity);
            fail();
        } catch (PrinterException e) {
            assertEquals("Device not found.", e.getMessage());
        }
    }
}
