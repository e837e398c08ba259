/*
 * Reads theme attributes from a Context once, at construction, into final public fields: an
 * enabled flag, three colors and the screen density. The flag is true only when the first
 * attribute resolves to a boolean typed value with nonzero data; a missing or differently typed
 * value gives false.
 */
package app.theme;

import android.content.Context;
import android.util.TypedValue;

import attrs.ResetCommands;
import theming.AttrResolver;

public final class ThemeAttributes {
    /**
     * Math.round of 5.1000000000000005 is 5, which is then cast from long to int.
     */
    public static final int ROUNDED_VALUE = (int) Math.round(5.1000000000000005);
    public final float density;
    public final boolean enabled;
    public final int primaryAttr;
    public final int secondaryAttr;
    public final int tertiaryAttr;

    public ThemeAttributes(Context context) {
        boolean isEnabled = true;
        TypedValue typedValue = AttrResolver.resolve(context, 2130903463);
        if (typedValue == null || typedValue.type != TypedValue.TYPE_INT_BOOLEAN || typedValue.data == 0) {
            isEnabled = false;
        }
        this.enabled = isEnabled;
        this.primaryAttr = ResetCommands.resolveColor(context, 2130903462, 0);
        this.secondaryAttr = ResetCommands.resolveColor(context, 2130903461, 0);
        this.tertiaryAttr = ResetCommands.resolveColor(context, 2130903329, 0);
        this.density = context.getResources().getDisplayMetrics().density;
    }
}
