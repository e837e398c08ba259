package app.status;

import app.printer.PrinterStatus;

/**
 * The printer's response parsers (util.InitCommands), with the USB port's ESC/POS flag replies.
 */
public final class InitCommands extends util.InitCommands {

	// Reads one ESC/POS real-time status reply (DLE EOT n, in raw[0]) into status.
	public static void readFlag(PrinterStatus status, String flag) {
		int reply = status.raw[0];
		switch (flag) {
			case "Online/CashDrawer":
				// printer status: bit 3 offline
				status.offline = (reply & 0x08) != 0;
				break;
			case "CoverOpen":
				// offline cause: bit 2 cover open, bit 5 stopped at paper end, bit 6 error
				status.coverOpen = (reply & 0x04) != 0;
				status.offline = (reply & 0x64) != 0;
				break;
			case "PaperEmpty":
				// roll paper sensor: bits 5 and 6 paper end
				status.paperEmpty = (reply & 0x60) != 0;
				status.offline = status.paperEmpty;
				break;
		}
	}
}
