/*
 * Checked exception whose message FailedValidation formats and whose trace it trims.
 */
package app.verify;

public final class ValidationException extends Exception {
    public ValidationException(String str) {
        super(str);
    }
}
