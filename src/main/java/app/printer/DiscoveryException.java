/*
 * Checked exception that carries only a text message.
 */
package app.printer;

public final class DiscoveryException extends Exception {
    public DiscoveryException(String message) {
        super(message);
    }
}
