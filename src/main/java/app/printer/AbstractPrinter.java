package app.printer;

import com.mobilepos.pro.MainActivity;

import java.util.Locale;

/**
 * The printer port base: a TCP, network, USB or Bluetooth port, each operation under one name.
 */
public abstract class AbstractPrinter {

	// Sends the first length bytes of data to the printer.
	public abstract void write(int length, byte[] data) throws PrinterException;

	// Reads what the printer has sent into buffer; returns the number of bytes read.
	public abstract int read(byte[] buffer, int offset, int length) throws PrinterException;

	// Asks the printer for its status.
	public abstract PrinterStatus readStatus() throws PrinterException;

	// Checked block: checks the printer is online and waits until earlier paper is ejected and removed.
	public abstract PrinterStatus waitForPaperRemoval() throws PrinterException;

	// Waits until the printer has completed what was sent (idle).
	public abstract PrinterStatus waitForCompletion() throws PrinterException;

	// Switches to the long (five-minute) completion timeout.
	public abstract void setLongTimeout();

	public abstract void close() throws PrinterException;

	public abstract String getAddress();

	// Opens the port the name asks for: "USB:" the USB accessory, "USBVEN:"/"USBPRN:" a USB host
	// device, "BT:" a Bluetooth printer, "TCP:" a network printer.
	public static AbstractPrinter open(String portName, MainActivity activity) throws PrinterException {
		String name = portName.toUpperCase(Locale.US);
		if (name.startsWith("USB:")) {
			return new UsbPrinter(portName, activity);
		} else if (name.startsWith("USB")) {
			UsbPrinter port = new UsbPrinter();
			port.address = portName;
			port.context = "";
			UsbPrinter.activity = activity;
			return port;
		} else if (name.startsWith("BT:")) {
			BluetoothPrinter port = new BluetoothPrinter();
			port._deviceName = portName;
			port._connectionString = "";
			return port;
		} else if (name.startsWith("TCP:")) {
			return new AbstractPrinter2(portName, "");
		}
		throw new PrinterException("Invalid port name", 0);
	}

	public static void release(AbstractPrinter port) throws PrinterException {
		port.close();
	}

	// Begins a checked block: the printer must be online and the last paper taken.
	public PrinterStatus beginPrint() throws PrinterException {
		return waitForPaperRemoval();
	}

	// Ends a checked block: waits until what was sent since beginPrint has printed.
	public PrinterStatus endPrint() throws PrinterException {
		return waitForCompletion();
	}

	// Gives endPrint the long timeout, for a job of many strips.
	public void reset() {
		setLongTimeout();
	}
}
