package attrs;

import android.content.Context;
import android.util.TypedValue;

import theming.AttrResolver;

public final class ResetCommands {
    private ResetCommands() {}

    // The colour attr names in the context's theme, or defaultColor when the theme does not set it.
    public static int resolveColor(Context context, int attr, int defaultColor) {
        TypedValue value = AttrResolver.resolve(context, attr);
        if (value == null) {
            return defaultColor;
        }
        return value.resourceId != 0 ? context.getColor(value.resourceId) : value.data;
    }
}
