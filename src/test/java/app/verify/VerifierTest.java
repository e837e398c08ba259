/*
 * Verifier.create takes a mode code and a value, each check adds a named predicate and returns a
 * ValidationResult, and resolve gives back the value when every predicate holds. A failure is
 * reported as "<name> value: <value>".
 */
package app.verify;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

// Modes by code: 1 throws, 2 logs and gives null, 3 gives null.
@RunWith(RobolectricTestRunner.class)
public class VerifierTest {
    @Test
    public void passingChainReturnsValue() {
        // Both predicates hold for "abc", so resolve returns it unchanged.
        assertEquals("abc", Verifier.create(1, "abc").check("empty", s -> !((String) s).isEmpty())
                .check("long", s -> ((String) s).length() < 5).resolve());
    }

    @Test
    public void strictModeThrowsFirstFailureWithTrimmedTrace() {
        // The second predicate throws if ever called, so passing shows evaluation stops at the
        // first failure.
        ValidationResult failed = Verifier.create(1, "ab").check("too short", s -> ((String) s).length() > 2)
                .check("never run", s -> { throw new AssertionError("later check ran"); });
        try {
            failed.resolve();
            fail();
        } catch (Exception e) {
            assertTrue(e instanceof ValidationException);
            assertEquals("too short value: ab", e.getMessage());
            // The trace is trimmed so its top frame is this test method rather than the verifier's
            // own code.
            assertEquals("strictModeThrowsFirstFailureWithTrimmedTrace", e.getStackTrace()[0].getMethodName());
        }
    }

    @Test
    public void logAndQuietModesReturnNull() {
        ShadowLog.clear();
        assertNull(Verifier.create(2, 7).check("odd", n -> (Integer) n % 2 == 0).resolve());
        // Log mode writes the failure message under tag "f".
        assertEquals("odd value: 7", ShadowLog.getLogsForTag("f").get(0).msg);
        assertNull(Verifier.create(3, 7).check("quiet", n -> false).resolve());
        // Quiet mode adds nothing, so the single earlier entry remains.
        assertEquals(1, ShadowLog.getLogsForTag("f").size());
    }

    @Test
    public void refusesNullValueAndNoMode() {
        // A null value and mode 0 both throw at create, before any check runs.
        assertThrows(NullPointerException.class, () -> Verifier.create(1, null));
        assertThrows(NullPointerException.class, () -> Verifier.create(0, "x"));
    }
}
