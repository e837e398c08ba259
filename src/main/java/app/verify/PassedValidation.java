/*
 * Holds a value that has met every condition so far, together with the mode and verifier to pass
 * on if a later condition fails.
 */
package app.verify;

import functions.UnaryFunction;
import runtime.ArgumentChecks;
import runtime.NullChecks;

public final class PassedValidation extends ValidationResult {

    public final Object value;

    public final int verificationMode;

    public final Verifier creator;

    public PassedValidation(Object value, int verificationMode, Verifier creator) {
        NullChecks.checkParameter(value, "value");
        ArgumentChecks.checkEnumParameter("verificationMode", verificationMode);
        this.value = value;
        this.verificationMode = verificationMode;
        this.creator = creator;
    }

    @Override
    public final ValidationResult check(String message, UnaryFunction condition) {
        // The condition must return a Boolean. False turns the chain into a FailedValidation that
        // carries the same value, mode and creator plus the given message.
        return ((Boolean) condition.invoke(this.value)).booleanValue() ? this : new FailedValidation(this.value, message, this.creator, this.verificationMode);
    }

    @Override
    public final Object resolve() {
        return this.value;
    }
}
