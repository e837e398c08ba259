/*
 * Base of the validation chain: check applies a condition and returns the next state, and resolve
 * yields the final outcome. It also holds the shared message format and a parser for dotted
 * version strings.
 */
package app.verify;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import functions.UnaryFunction;
import runtime.NullChecks;
import text.StringChecks;

public abstract class ValidationResult {
    public abstract ValidationResult check(String message, UnaryFunction condition);

    public static String formatMessage(Object value, String message) {
        NullChecks.checkParameter(value, "value");
        // For value 3 and message "too small" the result is "too small value: 3"; a null message
        // prints as null.
        return message + " value: " + value;
    }

    public static SemanticVersion parse(String text) {
        if (text == null || StringChecks.isBlank(text)) {
            return null;
        }
        // All three numeric parts are required, so "1.2" gives null while "1.2.3-rc1" gives 1, 2,
        // 3 and rc1. A number beyond int range makes parseInt throw NumberFormatException.
        Matcher matcher = Pattern.compile("(\\d+)(?:\\.(\\d+))(?:\\.(\\d+))(?:-(.+))?").matcher(text);
        if (!matcher.matches()) {
            return null;
        }
        String majorText = matcher.group(1);
        if (majorText == null) {
            return null;
        }
        int major = Integer.parseInt(majorText);
        String minorText = matcher.group(2);
        if (minorText == null) {
            return null;
        }
        int minor = Integer.parseInt(minorText);
        String patchText = matcher.group(3);
        if (patchText == null) {
            return null;
        }
        int patch = Integer.parseInt(patchText);
        String preRelease = matcher.group(4) != null ? matcher.group(4) : "";
        NullChecks.checkExpression(preRelease, "description");
        return new SemanticVersion(major, minor, patch, preRelease);
    }

    public abstract Object resolve();
}
