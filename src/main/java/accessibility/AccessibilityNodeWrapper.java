package accessibility;

import android.view.accessibility.AccessibilityNodeInfo;

/**
 * The accessibility node being filled in for a view or a virtual view.
 */
public final class AccessibilityNodeWrapper {
    public final AccessibilityNodeInfo info;

    public AccessibilityNodeWrapper(AccessibilityNodeInfo info) {
        this.info = info;
    }

    public void addAction(NodeAction action) {
        this.info.addAction(action.action);
    }
}
