/*
 * Stores major, minor and patch numbers with an optional pre-release label. Equality and the hash
 * use only the three numbers. Ordering compares the BigInteger that each instance's LazyValue
 * yields, and toString prints the dotted form.
 */
package app.verify;

import java.math.BigInteger;

import lambdas.BoundLambda;
import lazy.LazyValue;
import runtime.NullChecks;
import strings.Concat;
import text.StringChecks;

public final class SemanticVersion implements Comparable {
    public final int major;
    public final int minor;
    public final int patch;
    public final String preRelease;
    // Holds the BigInteger form that compareTo orders by.
    public final LazyValue lazyBigInteger;
    public static final SemanticVersion REQUIRED;

    static {
        // REQUIRED is version 0.1.0.
        new SemanticVersion(0, 0, 0, "");
        REQUIRED = new SemanticVersion(0, 1, 0, "");
        new SemanticVersion(1, 0, 0, "");
    }

    public SemanticVersion(int major, int minor, int patch, String preRelease) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.preRelease = preRelease;
        this.lazyBigInteger = new LazyValue(new BoundLambda(this, 1));
    }

    /**
     * The cast throws ClassCastException when other is not a SemanticVersion, and both BigIntegers
     * are null-checked before they are compared.
     */
    @Override
    public final int compareTo(Object other) {
        SemanticVersion version = (SemanticVersion) other;
        NullChecks.checkParameter(version, "other");
        Object value = this.lazyBigInteger.get();
        NullChecks.checkExpression(value, "<get-bigInteger>(...)");
        BigInteger bigInteger = (BigInteger) value;
        Object otherValue = version.lazyBigInteger.get();
        NullChecks.checkExpression(otherValue, "<get-bigInteger>(...)");
        return bigInteger.compareTo((BigInteger) otherValue);
    }

    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof SemanticVersion)) {
            return false;
        }
        SemanticVersion semanticVersion = (SemanticVersion) other;
        // The pre-release label is ignored, so 1.2.3-beta equals 1.2.3, which matches hashCode.
        return this.major == semanticVersion.major && this.minor == semanticVersion.minor && this.patch == semanticVersion.patch;
    }

    @Override
    public final int hashCode() {
        // For 1.2.3: (527 + 1) * 31 + 2 = 16370, then 16370 * 31 + 3 = 507473.
        return ((527 + this.major) * 31 + this.minor) * 31 + this.patch;
    }

    @Override
    public final String toString() {
        // A blank pre-release adds nothing after the three numbers, so such a version prints as
        // just 1.2.3.
        return this.major + "." + this.minor + "." + this.patch + (!StringChecks.isBlank(this.preRelease) ? Concat.of("-", this.preRelease) : "");
    }
}
