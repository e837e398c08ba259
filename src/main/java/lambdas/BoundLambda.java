package lambdas;

import java.math.BigInteger;
import java.util.function.Supplier;

import app.verify.SemanticVersion;
import errors.NoBranchMatchedException;

/**
 * A lambda bound to a target; kind selects its body.
 */
public final class BoundLambda implements Supplier {
    public final Object target;

    public final int kind;

    public BoundLambda(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public Object get() {
        switch (kind) {
            case 1:
                // The number a SemanticVersion orders by: major, minor and patch in 32-bit fields.
                SemanticVersion version = (SemanticVersion) target;
                return BigInteger.valueOf(version.major).shiftLeft(32).or(BigInteger.valueOf(version.minor))
                        .shiftLeft(32).or(BigInteger.valueOf(version.patch));
            default:
                throw new NoBranchMatchedException();
        }
    }
}
