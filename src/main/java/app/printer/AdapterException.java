/*
 * Checked exception carrying only a message, with no code field.
 */
package app.printer;

public final class AdapterException extends Exception {

	public AdapterException(String message) {
		super(message);
	}
}
