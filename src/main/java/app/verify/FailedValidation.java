/*
 * Represents a validation chain after a condition has failed. It records the value, the failing
 * message and a verification mode, and it builds a ValidationException up front with a trimmed
 * stack trace. Later check calls return the same object, so the first failure wins. resolve then
 * uses the mode to decide whether that exception is thrown, the message is logged, or null is
 * returned.
 */
package app.verify;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;

import collections.ArrayCollection;
import collections.EmptyList;
import enums.IntEnums;
import errors.NoBranchMatchedException;
import functions.UnaryFunction;
import lists.ListFactory;
import runtime.ArgumentChecks;
import runtime.NullChecks;

public final class FailedValidation extends ValidationResult {

    public final Object value;

    public final String message;

    public final int verificationMode;

    public final ValidationException exception;

    /**
     * The exception is created here, so its trace records where the failure was built, not where
     * resolve later throws it.
     */
    public FailedValidation(Object value, String message, Verifier verifier, int verificationMode) {
        NullChecks.checkParameter(value, "value");
        ArgumentChecks.checkEnumParameter("verificationMode", verificationMode);
        this.value = value;
        this.message = message;
        this.verificationMode = verificationMode;
        String formattedMessage = ValidationResult.formatMessage(value, message);
        NullChecks.checkParameter(formattedMessage, "message");
        ValidationException validationException = new ValidationException(formattedMessage);
        StackTraceElement[] stackTrace = validationException.getStackTrace();
        // Keep only the last (length - 2) frames, dropping the two innermost ones.
        int count = stackTrace.length - 2;
        // A trace of one or two frames gives count 0, which leaves the empty list and so an empty
        // trace.
        if (count < 0) {
            count = 0;
        }
        if (count < 0) {
            String error = ArgumentChecks.message(count, "Requested element count ", " is less than zero.");
            throw new IllegalArgumentException(error);
        }
        Collection frames = EmptyList.instance;
        if (count != 0) {
            int length = stackTrace.length;
            if (count >= length) {
                int size = stackTrace.length;
                if (size != 0) {
                    if (size != 1) {
                        ArrayCollection all = new ArrayCollection(stackTrace, false);
                        frames = new ArrayList<>(all);
                    } else {
                        frames = ListFactory.single(stackTrace[0]);
                    }
                }
            } else if (count == 1) {
                // With a three-frame trace, count is 1 and only the outermost frame,
                // stackTrace[2], is kept.
                frames = ListFactory.single(stackTrace[length - 1]);
            } else {
                ArrayList list = new ArrayList<>(count);
                frames = list;
                // For example, 6 frames give count 4, and indices 2 to 5 are copied.
                for (int index = length - count; index < length; index++) {
                    list.add(stackTrace[index]);
                }
            }
        }
        validationException.setStackTrace((StackTraceElement[]) frames.toArray(new StackTraceElement[0]));
        this.exception = validationException;
    }

    @Override
    public final ValidationResult check(String message, UnaryFunction condition) {
        return this;
    }

    /**
     * Mode ordinal 0 throws the stored ValidationException. Ordinal 1 logs the formatted message
     * at debug level under tag f and returns null. Ordinal 2 returns null silently, and any other
     * ordinal throws NoBranchMatchedException. The catch rethrows whatever was thrown unchanged,
     * so the checked exception escapes without a throws clause.
     */
    @Override
    public final Object resolve() {
        try {
            int mode = IntEnums.ordinal(this.verificationMode);
            if (mode != 0) {
                if (mode == 1) {
                    String formattedMessage = ValidationResult.formatMessage(this.value, this.message);
                    NullChecks.checkParameter(formattedMessage, "message");
                    Log.d("f", formattedMessage);
                    return null;
                }
                if (mode != 2) {
                    throw new NoBranchMatchedException();
                }
                return null;
            }
            throw this.exception;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable, including checked ones, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased, so the throwable leaves as it is; the RuntimeException return type
        // only lets callers write throw sneakyThrow(...) and is never produced.
        throw (T) thrown;
    }
}
