/*
 * Opens AbstractPrinter2 and NetworkPrinter ports against NetworkPrinterStandIn and writes a
 * 2500-byte document. It checks that the printer receives exactly those bytes and that reads
 * return the printer's status reply or the data after it. It also checks that opening fails once
 * the printer is closed.
 */
package app.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import device.NetworkPrinterStandIn;
import java.util.Arrays;
import org.junit.Test;

// The TCP ports against the printer stand-in on 127.0.0.1.
public class NetPortTest {

	/**
	 * Polls read for up to 5 seconds until it returns bytes, then returns only those bytes.
	 */
	private static byte[] readSome(AbstractPrinter port) throws Exception {
		byte[] in = new byte[64];
		int n = 0;
		for (long end = System.currentTimeMillis() + 5000; n == 0 && System.currentTimeMillis() < end; ) {
			n = port.read(in, 0, in.length);
		}
		return Arrays.copyOf(in, n);
	}

	private static byte[] document() {
		byte[] doc = new byte[2500];
		for (int i = 0; i < doc.length; i++) {
			// The cast wraps values above 127, so the byte pattern repeats every 256 positions.
			doc[i] = (byte) i;
		}
		return doc;
	}

	@Test
	public void tcpPortWritesReadsAndCloses() throws Exception {
		byte[] doc = document();
		try (NetworkPrinterStandIn printer = new NetworkPrinterStandIn(19101)) {
			AbstractPrinter port = new AbstractPrinter2("TCP:127.0.0.1", "NotUseUdp");
			assertEquals("TCP:127.0.0.1", port.getAddress());
			port.write(doc.length, doc);
			// The first thing read is the printer's status reply, exactly as sent.
			assertArrayEquals(printer.status, readSome(port));
			port.close();
			assertArrayEquals(doc, printer.receivedBytes());

			// an automatic status back reply: status with its parameter flag, then ":B" data
			printer.status = new byte[] {0x23, (byte) 0x86, 0, 0, 0, 0, 0, 0, 0, 0, 8,
					0, 0, ':', 'B', 0, 3, 'a', 'b', 'c', 0};
			port = new AbstractPrinter2("TCP:127.0.0.1", "NotUseUdp");
			// Only the three data bytes after the status are returned.
			assertArrayEquals("abc".getBytes(), readSome(port));
			port.close();
		}
		// After the try block closes the printer, the constructor itself throws.
		PrinterException e = assertThrows(PrinterException.class,
				() -> new AbstractPrinter2("TCP:127.0.0.1", "NotUseUdp"));
		assertEquals("TCP Port 9100 is busy.", e.getMessage());
	}

	@Test
	public void networkPrinterConnectsAfterItsUdpCheckAndWrites() throws Exception {
		System.setProperty("printer.udpPort", "19102");
		byte[] doc = document();
		try (NetworkPrinterStandIn printer = new NetworkPrinterStandIn(19102)) {
			// Without the NotUseUdp option the port makes its UDP check, sent to the port set in
			// printer.udpPort.
			NetworkPrinter port = new NetworkPrinter("TCP:127.0.0.1", "");
			port.write(doc.length, doc);
			port.close();
			assertArrayEquals(doc, printer.receivedBytes());
		}
	}
}
