/*
 * Checks ValidationResult.parse and the SemanticVersion it returns: three numeric parts with an
 * optional pre-release after a hyphen, null for missing, blank or two-part input, and ordering and
 * equality that look only at the numbers.
 */
package app.verify;

import static org.junit.Assert.*;

import org.junit.Test;

public class SemanticVersionTest {
    @Test
    public void parse() {
        SemanticVersion v = ValidationResult.parse("1.2.3-rc");
        assertEquals(1, v.major);
        assertEquals(2, v.minor);
        assertEquals(3, v.patch);
        assertEquals("rc", v.preRelease);
        assertEquals("1.2.3-rc", v.toString());
        assertEquals("1.2.3", ValidationResult.parse("1.2.3").toString());
        // Two parts are not enough; parse gives null instead of filling in a patch.
        assertNull(ValidationResult.parse("1.2"));
        assertNull(ValidationResult.parse(" "));
        assertNull(ValidationResult.parse(null));
    }

    @Test
    public void ordersByMajorThenMinorThenPatch() {
        assertTrue(ValidationResult.parse("2.0.0").compareTo(ValidationResult.parse("1.99.99")) > 0);
        // Parts compare as numbers, so minor 9 sorts before 10 where string order would put it
        // after.
        assertTrue(ValidationResult.parse("1.9.9").compareTo(ValidationResult.parse("1.10.0")) < 0);
        assertTrue(ValidationResult.parse("1.2.3").compareTo(ValidationResult.parse("1.2.4")) < 0);
        assertEquals(0, ValidationResult.parse("1.2.3-rc").compareTo(ValidationResult.parse("1.2.3")));
    }

    @Test
    public void equalityIgnoresPreRelease() {
        SemanticVersion a = ValidationResult.parse("1.2.3-rc"), b = ValidationResult.parse("1.2.3");
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        assertNotEquals(a, ValidationResult.parse("1.3.2"));
    }
}
