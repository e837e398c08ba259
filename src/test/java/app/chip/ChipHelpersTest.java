/*
 * Checks chip behaviour under Robolectric. It covers which virtual views the chip's accessibility
 * helper reports, what the close-icon and body nodes contain, the outline taken from the chip
 * drawable, and that a check change reaches only the listener set at that moment. It also checks
 * that the font callback either refreshes the chip's text or marks a text measure dirty and
 * requests a layout. JUnit creates the chip and drawable fields anew for each test.
 */
package app.chip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import com.google.android.material.chip.Chip;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import text.TextMeasureHelper;

@RunWith(RobolectricTestRunner.class)
public class ChipHelpersTest {
    private final Chip chip = new Chip(RuntimeEnvironment.getApplication());
    private final ChipDrawable drawable = new ChipDrawable();

    /**
     * Asks the chip's delegate, cast to ChipAccessibilityHelper, for the ids it lists as visible
     * virtual views.
     */
    private List<Integer> visible() {
        ArrayList<Integer> ids = new ArrayList<>();
        ((ChipAccessibilityHelper) chip.getAccessibilityDelegate()).getVisibleVirtualViews(ids);
        return ids;
    }

    private static Rect bounds(AccessibilityNodeInfo node) {
        Rect rect = new Rect();
        node.getBoundsInParent(rect);
        return rect;
    }

    @Test
    public void closeIconIsAVirtualViewOnlyWhileVisibleAndClickable() {
        // Id 0 stays listed alone while any close-icon condition is missing; the drawable,
        // closeIconVisible and a click listener are added one at a time.
        chip.closeIcon = new ColorDrawable();
        chip.closeIcon.setBounds(60, 0, 80, 20);
        assertEquals(List.of(0), visible());
        chip.chipDrawable = drawable;
        assertEquals(List.of(0), visible());
        drawable.closeIconVisible = true;
        assertEquals(List.of(0), visible());
        chip.onCloseIconClickListener = v -> {};
        // Once all conditions are met, the host node gets a second child.
        assertEquals(2, chip.createAccessibilityNodeInfo().getChildCount());

        chip.setText("Tea");
        // Disabling the chip must carry over to the icon node, which still keeps its click action.
        chip.setEnabled(false);
        AccessibilityNodeProvider provider = chip.getAccessibilityNodeProvider();
        AccessibilityNodeInfo icon = provider.createAccessibilityNodeInfo(1);
        assertEquals("Remove Tea", icon.getContentDescription().toString());
        assertEquals(new Rect(60, 0, 80, 20), bounds(icon));
        assertTrue(icon.getActionList().contains(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK));
        assertFalse(icon.isEnabled());
        // The icon's description is built from the chip text. It drops the text when the text is
        // empty, and closeIconContentDescription replaces it when set.
        chip.setText("");
        assertEquals("Remove", provider.createAccessibilityNodeInfo(1).getContentDescription().toString());
        chip.closeIconContentDescription = "Drop tea";
        assertEquals("Drop tea", provider.createAccessibilityNodeInfo(1).getContentDescription().toString());

        // The body node, id 0, is expected here with an empty description and empty bounds.
        AccessibilityNodeInfo body = provider.createAccessibilityNodeInfo(0);
        assertEquals("", body.getContentDescription().toString());
        assertTrue(bounds(body).isEmpty());
    }

    @Test
    public void outlineComesFromTheDrawableOrIsTransparent() {
        Outline outline = new Outline();
        outline.setAlpha(1f);
        // With no chip drawable the outline is made fully transparent, replacing the alpha of 1
        // set above.
        chip.getOutlineProvider().getOutline(chip, outline);
        assertEquals(0f, outline.getAlpha(), 0f);
        chip.chipDrawable = drawable;
        drawable.setBounds(0, 0, 100, 40);
        // With the drawable bounded to 100 by 40, the outline becomes that rectangle with radius
        // 20 and full alpha.
        chip.getOutlineProvider().getOutline(chip, outline);
        Rect rect = new Rect();
        assertTrue(outline.getRect(rect));
        assertEquals(new Rect(0, 0, 100, 40), rect);
        assertEquals(20f, outline.getRadius(), 0f);
        assertEquals(1f, outline.getAlpha(), 0f);
    }

    @Test
    public void checkChangeReachesTheListenerSetAtThatMoment() {
        // The change to true happens before any listener is set, so only the later change to false
        // may be recorded.
        chip.setChecked(true);
        List<Boolean> seen = new ArrayList<>();
        chip.onCheckedChangeListenerInternal = (button, checked) -> seen.add(checked);
        chip.setChecked(false);
        assertEquals(List.of(false), seen);
    }

    @Test
    public void fontCallbackRedrawsTheChipOrMarksTheMeasureDirty() {
        drawable.shouldDrawText = true;
        drawable.text = "Tea";
        chip.chipDrawable = drawable;
        // A callback built from the chip copies the drawable's text onto the chip when the font
        // arrives.
        new ChipFontCallback(chip, 0).onFontRetrieved(Typeface.DEFAULT, false);
        assertEquals("Tea", chip.getText().toString());

        // setCallback(chip) links the drawable to the chip; the layout requests checked below
        // arrive through that link.
        drawable.setCallback(chip);
        TextMeasureHelper measure = new TextMeasureHelper(drawable);
        ChipFontCallback callback = new ChipFontCallback(measure, 1);
        measure.sizeDirty = false;
        // Laying the chip out clears its pending layout request, so isLayoutRequested afterwards
        // reflects only the callback.
        chip.layout(0, 0, 100, 40);
        // With true as the second argument the measure stays clean and no layout is requested;
        // false marks it dirty and requests one.
        callback.onFontRetrieved(Typeface.DEFAULT, true);
        assertFalse(measure.sizeDirty || chip.isLayoutRequested());
        callback.onFontRetrieved(Typeface.DEFAULT, false);
        assertTrue(measure.sizeDirty && chip.isLayoutRequested());
        measure.sizeDirty = false;
        chip.layout(0, 0, 100, 40);
        // A failed retrieval has the same effect as a font delivered with false.
        callback.onFontRetrievalFailed(1);
        assertTrue(measure.sizeDirty && chip.isLayoutRequested());

        // A measure with no drawable is only marked dirty, and the call completes without error.
        TextMeasureHelper alone = new TextMeasureHelper(null);
        alone.sizeDirty = false;
        new ChipFontCallback(alone, 1).onFontRetrievalFailed(1);
        assertTrue(alone.sizeDirty);
    }
}
