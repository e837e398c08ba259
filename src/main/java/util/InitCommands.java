package util;

import app.printer.PrinterStatus;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The printer's response parsers: status replies, print-end replies, DIP-switch replies and the
 * timeout option of the port settings.
 */
public class InitCommands {

	// This machine's IPv4 addresses to probe from; a single null (any address) when there is none.
	public static ArrayList<InetAddress> getLocalAddresses() {
		ArrayList<InetAddress> addresses = new ArrayList<>();
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!ni.isUp() || ni.isLoopback()) {
					continue;
				}
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					if (address instanceof Inet4Address) {
						addresses.add(address);
					}
				}
			}
		} catch (SocketException ignored) {
		}
		if (addresses.isEmpty()) {
			addresses.add(null);
		}
		return addresses;
	}

	// Length of a status reply from its first byte (bits 1-3 and 5); 0 when the byte starts no status.
	public static int getStatusLength(byte first) {
		if ((first & 0x11) != 0x01) {
			return 0;
		}
		return ((first & 0x20) >> 2) + ((first & 0x0E) >> 1);
	}

	// Reads a status reply (raw, length): byte 2 offline (bit 3) and cover open (bit 5), byte 5 paper
	// empty (bit 3), byte 7 the print-end (ETB) counter (bits 1-3, 5, 6), byte 8 the paper at the
	// exit (bits 1-3).
	public static void parseStatus(PrinterStatus status) {
		byte[] raw = status.raw;
		status.offline = (raw[2] & 0x08) != 0;
		status.coverOpen = (raw[2] & 0x20) != 0;
		status.paperEmpty = (raw[5] & 0x08) != 0;
		status.checkedBlock = status.length >= 9;
		status.state = status.checkedBlock ? ((raw[7] & 0x0E) >> 1) + ((raw[7] & 0x60) >> 2) : 0;
		status.paperPresent = status.checkedBlock && (raw[8] & 0x0E) != 0;
	}

	// Reads a 4-byte ESC/POS automatic status: byte 0 offline (bit 3) and cover open (bit 5),
	// byte 2 paper end (bits 2, 3).
	public static void parseEscPosStatus(PrinterStatus status) {
		status.offline = (status.raw[0] & 0x08) != 0;
		status.coverOpen = (status.raw[0] & 0x20) != 0;
		status.paperEmpty = (status.raw[2] & 0x0C) != 0;
	}

	// The connect timeout option of the port settings, a token "l" (dflt) or "l<milliseconds>";
	// -1 when the settings have none.
	public static int getTimeoutOption(String options, int dflt) {
		for (String opt : options.split(";")) {
			if (opt.matches("[lL][0-9]{0,9}")) {
				return opt.length() == 1 ? dflt : Integer.parseInt(opt.substring(1));
			}
		}
		return -1;
	}

	// The timeout the DIP-switch byte (ESC # , 1 n LF NUL) asks for: switch 4 (bit 3) holds the
	// printed paper until it is taken, so the long timeout; 0 keeps the current timeout.
	public static int parseTimeout(int dflt, byte[] dipSwitch) {
		return (dipSwitch[0] & 0x08) != 0 ? Math.max(dflt, 300000) : 0;
	}

	// The print-end state of an ESC GS ETX reply (byte 6 of 1B 1D 03 0 0 0 n 0); -1 when none.
	public static int getPrintState(byte[] reply) {
		for (int i = 0; i + 6 < reply.length; i++) {
			if (reply[i] == 0x1B && reply[i + 1] == 0x1D && reply[i + 2] == 0x03) {
				return reply[i + 6];
			}
		}
		return -1;
	}
}
