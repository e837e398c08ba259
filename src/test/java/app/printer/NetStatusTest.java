/*
 * Checks InitCommands reply parsing with worked bytes: status lengths, status flags, print-end
 * states, timeout options and response extraction.
 */
package app.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import util.InitCommands;

// The response parsers the ports read the printer's replies with.
public class NetStatusTest {

	@Test
	public void statusReplyIsMeasuredAndParsed() {
		// 0x23 passes the 0x11 test, and bit 5 gives 8 and bits 1-3 give 1, so 9. 0x2F gives 8 + 7
		// = 15, and 0x1B has bit 4 set, so 0.
		assertEquals(9, InitCommands.getStatusLength((byte) 0x23));
		assertEquals(15, InitCommands.getStatusLength((byte) 0x2F));
		assertEquals(0, InitCommands.getStatusLength((byte) 0x1B));

		PrinterStatus status = new PrinterStatus();
		byte[] reply = {0x23, 0x06, 0x28, 0, 0, 0x08, 0, 0x22, 0x02};
		System.arraycopy(reply, 0, status.raw, 0, reply.length);
		status.length = reply.length;
		// By util.InitCommands' bit layout, 0x28 sets offline and cover open, 0x08 sets paper
		// empty, byte 7 of 0x22 gives 1 + 8 = 9, and byte 8 of 0x02 sets paper present.
		q2.InitCommands.parseStatus(status);
		assertTrue(status.offline && status.coverOpen && status.paperEmpty && status.checkedBlock && status.paperPresent);
		assertEquals(9, status.state);

		// A 7-byte reply has no checked block, so state and paper present are expected to be
		// cleared.
		status.length = 7;
		commands.InitCommands.parseStatus(status);
		assertFalse(status.checkedBlock || status.paperPresent);
		assertEquals(0, status.state);
	}

	@Test
	public void printEndTimeoutsAndResponses() {
		// The ESC GS ETX header starts at index 1, so index 7 holds state 1; the 6-byte reply is
		// too short to reach a state byte.
		assertEquals(1, InitCommands.getPrintState(new byte[] {0x12, 0x1B, 0x1D, 0x03, 0, 0, 0, 1, 0}));
		assertEquals(-1, InitCommands.getPrintState(new byte[] {0x1B, 0x1D, 0x03, 0, 0, 0}));
		assertEquals(-1, InitCommands.getTimeoutOption("NotUseUdp;", 10000));
		// A bare l takes the default; 0x38 has bit 3 set, which gives max(10000, 300000).
		assertEquals(10000, InitCommands.getTimeoutOption("x;l", 10000));
		assertEquals(20000, InitCommands.getTimeoutOption("l20000", 10000));
		assertEquals(0, InitCommands.parseTimeout(10000, new byte[] {0x30}));
		assertEquals(300000, InitCommands.parseTimeout(10000, new byte[] {0x38}));
		byte[] request = {0x1B, 0x23};
		byte[] end = {0x0A, 0x00};
		// The bytes between the request header and the end bytes are expected; without the end
		// bytes the result is null.
		assertArrayEquals("TSP".getBytes(), q2.InitCommands.extractResponse(
				new byte[] {0x1B, 0x23, 'T', 'S', 'P', 0x0A, 0x00}, request, end));
		assertNull(q2.InitCommands.extractResponse(new byte[] {0x1B, 0x23, 'T', 0x0A}, request, end));
	}
}
