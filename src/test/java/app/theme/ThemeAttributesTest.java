/*
 * Builds ThemeAttributes from two themed contexts: the program's AppTheme, which supplies the
 * three color attributes and leaves enabled true, and a stock platform theme lacking them, which
 * leaves enabled false and every color 0. Density comes from the application's display metrics and
 * must match exactly.
 */
package app.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.ContextThemeWrapper;

import com.mobilepos.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThemeAttributesTest {
    @Test
    public void readsTheProgramThemeAndDefaultsWithoutIt() {
        Application app = RuntimeEnvironment.getApplication();
        ThemeAttributes themed = new ThemeAttributes(new ContextThemeWrapper(app, R.style.AppTheme));
        assertTrue(themed.enabled);
        assertEquals(0xFF1F1F1F, themed.primaryAttr);
        assertEquals(0xFF6200EE, themed.secondaryAttr);
        assertEquals(0xFFFFFFFF, themed.tertiaryAttr);
        assertEquals(app.getResources().getDisplayMetrics().density, themed.density, 0f);

        ThemeAttributes plain = new ThemeAttributes(new ContextThemeWrapper(app, android.R.style.Theme_Material_Light));
        assertFalse(plain.enabled);
        assertEquals(0, plain.primaryAttr);
        assertEquals(0, plain.secondaryAttr);
        assertEquals(0, plain.tertiaryAttr);
    }
}
