/*
 * Entry point of the validation chain: create checks its arguments and starts a PassedValidation
 * whose creator is the single shared instance.
 */
package app.verify;

import runtime.ArgumentChecks;
import runtime.NullChecks;

public final class Verifier {

    public static final Verifier instance = new Verifier();

    public static PassedValidation create(int verificationMode, Object value) {
        NullChecks.checkParameter(value, "<this>");
        ArgumentChecks.checkEnumParameter("verificationMode", verificationMode);
        return new PassedValidation(value, verificationMode, instance);
    }
}
