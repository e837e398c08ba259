package app.printer;

/**
 * An automatic status back (ABS) reply that could not be read.
 */
public final class AbsException extends Exception {
	public AbsException(String message) {
		super(message);
	}
}
