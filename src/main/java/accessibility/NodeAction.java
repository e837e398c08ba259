/*
 * Wraps a platform AccessibilityAction so it can be passed around as a NodeAction;
 * AccessibilityNodeWrapper.addAction unwraps the action field onto its node.
 */
package accessibility;

import android.view.accessibility.AccessibilityNodeInfo;

/**
 * An action an accessibility node offers.
 */
public final class NodeAction {
    public static final NodeAction ACTION_CLICK = new NodeAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK);
    public final AccessibilityNodeInfo.AccessibilityAction action;

    public NodeAction(AccessibilityNodeInfo.AccessibilityAction action) {
        this.action = action;
    }
}
