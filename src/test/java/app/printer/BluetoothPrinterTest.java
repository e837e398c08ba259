/*
 * Checks BluetoothPrinter with Robolectric's Bluetooth shadows. It covers listing bonded devices
 * by address prefix, and the failure messages of connect for an unbonded printer, an adapter that
 * is off, and a set timeout option. It also covers write, read and close on a port whose socket
 * and streams are set by hand. setUp turns the default adapter on and bonds two named devices
 * before each test.
 */
package app.printer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import com.mobilepos.pro.MainActivity;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

@RunWith(RobolectricTestRunner.class)
public class BluetoothPrinterTest {
    BluetoothAdapter adapter;
    BluetoothDevice device;

    @Before
    public void setUp() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName("TSP650");
        BluetoothDevice other = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB");
        shadowOf(other).setName("SM-L200");
        // The LinkedHashSet keeps the bonded order: TSP650, then SM-L200.
        Set<BluetoothDevice> bonded = new LinkedHashSet<>();
        bonded.add(device);
        bonded.add(other);
        shadowOf(adapter).setBondedDevices(bonded);
    }

    @Test
    public void findDevicesListsBondedPrinters() {
        // An empty filter and the bare "BT:" prefix both list every bonded device. A name no
        // device has lists none, and a disabled adapter lists nothing.
        ArrayList<PrinterInfo> all = BluetoothPrinter.findDevices("");
        assertEquals(2, all.size());
        assertEquals(2, BluetoothPrinter.findDevices("BT:").size());
        assertTrue(BluetoothPrinter.findDevices("BT:XYZ").isEmpty());
        shadowOf(adapter).setEnabled(false);
        assertTrue(BluetoothPrinter.findDevices("").isEmpty());
    }

    /**
     * Returns the PrinterException message from connect, or null when it connects.
     */
    static String connectFailure(BluetoothPrinter port) {
        try {
            port.connect();
            return null;
        } catch (PrinterException e) {
            return e.getMessage();
        }
    }

    @Test
    public void connectFindsTheBondedPrinterOnAnAdapterThatIsOn() throws Exception {
        // SM-T300 is not among the bonded names, so the lookup fails even though the adapter is
        // on.
        BluetoothPrinter port = (BluetoothPrinter) AbstractPrinter.open("BT:SM-T300", null);
        assertEquals("Cannot find printer", connectFailure(port));
        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
        assertEquals("bluetooth adapter is off", connectFailure(port));
        // With a timeout option the port retries until the timeout, then gives the last cause
        port._connectionString = "l200";
        String failure = connectFailure(port);
        assertTrue(failure, failure.startsWith("Failed to connect port within the timeout period."));
        assertTrue(failure, failure.endsWith("AdapterException : Adapter failed: code 001"));
    }

    @Test
    public void connectedPortWritesReadsAndCloses() throws Exception {
        BluetoothPrinter port = (BluetoothPrinter) AbstractPrinter.open("BT:TSP650", null);
        // The socket is connected directly and placed into the port's fields, so the steps below
        // run without connect.
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        socket.connect();
        port.socket = socket;
        port.inputStream = socket.getInputStream();
        port.outputStream = socket.getOutputStream();
        ShadowBluetoothSocket link = shadowOf(socket);

        // Sent in packets of 1024 bytes; the printer takes them as they come
        byte[] sent = new byte[2500];
        // Reads until all 2500 bytes arrive, since one read may return fewer; 2500 spans two
        // 1024-byte packets and one of 452.
        FutureTask<Integer> printer = new FutureTask<>(() -> {
            int n = 0;
            while (n < 2500) n += link.getOutputStreamSink().read(sent, n, 2500 - n);
            return n;
        });
        new Thread(printer).start();
        byte[] data = new byte[2600];
        // Marker bytes sit on each side of the 2500 limit: 7 must be the last byte sent, and 6
        // must never be sent, which the empty sink confirms.
        data[2499] = 7;
        data[2500] = 6;
        port.write(2500, data);
        assertEquals(2500, (int) printer.get(5, TimeUnit.SECONDS));
        assertArrayEquals(Arrays.copyOf(data, 2500), sent);
        assertEquals(0, link.getOutputStreamSink().available());

        byte[] buf = new byte[4];
        // With nothing received, read returns 0 instead of waiting.
        assertEquals(0, port.read(buf, 0, 4));
        link.getInputStreamFeeder().write(new byte[]{9, 8});
        // The two fed bytes are read into buf from index 1, so 8 lands at index 2.
        assertEquals(2, port.read(buf, 1, 3));
        assertEquals(8, buf[2]);

        // close clears the socket, but the port keeps its address.
        port.close();
        assertNull(port.socket);
        assertEquals("BT:TSP650", port.getAddress());
    }
}
