/*
 * Exposes a chip to accessibility services as virtual views: id 0 for the chip body and id 1 for
 * its close icon. The base helper first asks which ids are visible, then fills a node for each id.
 * The close icon is listed only when it can act, and its node gets a description, the icon's
 * bounds, a click action and the chip's enabled state.
 */
package app.chip;

import accessibility.AccessibilityNodeWrapper;
import accessibility.NodeAction;

import android.content.Context;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityNodeInfo;

import com.google.android.material.chip.Chip;

import java.util.ArrayList;

import widget.VirtualViewHelper;

public final class ChipAccessibilityHelper extends VirtualViewHelper {
    public final Chip chip;

    public ChipAccessibilityHelper(Chip chip, Chip host) {
        super(host);
        this.chip = chip;
    }

    @Override
    public final void onPopulateNodeForVirtualView(int virtualViewId, AccessibilityNodeWrapper node) {
        CharSequence label = "";
        AccessibilityNodeInfo accessibilityNodeInfo = node.info;
        // Only the close icon gets a populated node here; any other id, including 0, falls through
        // to an empty description and empty bounds.
        if (virtualViewId == 1) {
            CharSequence closeIconContentDescription = chip.getCloseIconContentDescription();
            if (closeIconContentDescription != null) {
                accessibilityNodeInfo.setContentDescription(closeIconContentDescription);
            } else {
                CharSequence text = chip.getText();
                Context context = chip.getContext();
                // string resource formatted with the chip's text
                int descriptionRes = 2131689609;
                // A null or empty chip text leaves the label as the empty string, so the resource
                // is still formatted and the result trimmed of surrounding whitespace.
                if (!TextUtils.isEmpty(text)) {
                    label = text;
                }
                accessibilityNodeInfo.setContentDescription(context.getString(descriptionRes, label).trim());
            }
            accessibilityNodeInfo.setBoundsInParent(Chip.closeIconBounds(chip));
            node.addAction(NodeAction.ACTION_CLICK);
            accessibilityNodeInfo.setEnabled(chip.isEnabled());
            return;
        }
        accessibilityNodeInfo.setContentDescription("");
        accessibilityNodeInfo.setBoundsInParent(Chip.EMPTY_BOUNDS);
    }

    @Override
    public final void getVisibleVirtualViews(ArrayList list) {
        // The chip body is listed whether or not a close icon exists.
        list.add(Integer.valueOf(0));
        if (chip.hasCloseIcon()) {
            ChipDrawable drawable = chip.chipDrawable;
            // the close icon is a virtual view only while visible and clickable
            if (drawable != null && drawable.closeIconVisible && chip.onCloseIconClickListener != null) {
                list.add(Integer.valueOf(1));
            }
        }
    }
}
