/*
 * vendorApiLevel reads WindowExtensionsProvider.LEVEL_PROPERTY and gives 0 while it is unset; the
 * property is cleared after each test so a set level cannot leak into later ones.
 */
package app.verify;

import static org.junit.Assert.assertEquals;

import androidx.window.extensions.WindowExtensionsProvider;

import org.junit.After;
import org.junit.Test;

public class WindowVendorTest {
    @After
    public void noExtensions() {
        System.clearProperty(WindowExtensionsProvider.LEVEL_PROPERTY);
    }

    @Test
    public void givesTheDeviceLevelOrZeroWithoutExtensions() {
        assertEquals(0, WindowVendor.vendorApiLevel());
        System.setProperty(WindowExtensionsProvider.LEVEL_PROPERTY, "6");
        assertEquals(6, WindowVendor.vendorApiLevel());
    }
}
