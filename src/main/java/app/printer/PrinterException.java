package app.printer;

/**
 * A printer port failure, with the message the port gives and a code.
 */
public class PrinterException extends Exception {
	public final int code;

	public PrinterException(String message) {
		this(message, 0);
	}

	public PrinterException(String message, int code) {
		super(message);
		this.code = code;
	}
}
