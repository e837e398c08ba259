package app.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.scan.ScanCallback;
import device.NetworkPrinterStandIn;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Test;

// Printers found by the UDP probe, sent to the stand-in on 127.0.0.1 instead of broadcast.
public class NetScanTest {

	private static PrinterScanner scan(String... wanted) throws InterruptedException {
		PrinterScanner scanner = new PrinterScanner();
		scanner.startScan(new ScanCallback(new ArrayList<>(Arrays.asList(wanted)), scanner));
		scanner.scanThread.join(10000);
		return scanner;
	}

	@Test
	public void scanListsEachPrinterOnceAndStopsWhenAWantedModelAnswers() throws Exception {
		System.setProperty("printer.broadcastAddress", "127.0.0.1");
		try (NetworkPrinterStandIn printers = new NetworkPrinterStandIn(19101, "TSP143IIILAN", "mC-Print3")) {
			long start = System.currentTimeMillis();
			PrinterInfo[] found = scan("SM-L200").getDevices();
			long untilSilence = System.currentTimeMillis() - start;
			// every printer answers twice; each is listed once
			assertEquals(2, found.length);
			assertEquals("TCP:127.0.0.1", found[0]._strAddress);
			assertEquals("00:11:62:0a:00:01", found[0].getMac());
			assertEquals("TSP143IIILAN", found[0]._strModelKey);
			assertEquals("mC-Print3", found[1]._strModelKey);
			assertTrue(untilSilence >= 1000);

			// the first answer is a wanted model: the scan ends at once, before the second is read
			start = System.currentTimeMillis();
			PrinterScanner scanner = scan("mc-print3", "tsp143iiilan");
			assertTrue(System.currentTimeMillis() - start < 1000);
			assertEquals(1, scanner.getDevices().length);
		}
		// searchPrinters runs a DiscoveryThread per local address; the hidden probe bytes (an empty
		// array sent as 28 bytes) stop each one before it sends, so nothing is found.
		assertTrue(AbstractPrinter2.searchPrinters().isEmpty());
	}
}
