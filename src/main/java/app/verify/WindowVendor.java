/*
 * Asks the window extensions provider for its vendor API level. Both a missing extensions class at
 * run time and an UnsupportedOperationException from the provider are turned into a level of 0.
 */
package app.verify;

import androidx.window.extensions.WindowExtensionsProvider;

import runtime.ClassInfo;

public abstract class WindowVendor {
    static {
        ClassInfo.of(WindowVendor.class).simpleName();
    }

    // Returns 0 when the window extensions are not available.
    public static int vendorApiLevel() {
        try {
            return WindowExtensionsProvider.getWindowExtensions().getVendorApiLevel();
        } catch (NoClassDefFoundError ignored) {
            return 0;
        } catch (UnsupportedOperationException ignored) {
            return 0;
        }
    }
}
