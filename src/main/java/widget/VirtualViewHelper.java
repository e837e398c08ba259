/*
 * Supplies the accessibility node provider for a host view whose parts are exposed as virtual
 * views. The provider held in a field answers every node request through createNode. For HOST_ID,
 * createNode builds the host's own node and adds each id from getVisibleVirtualViews as a virtual
 * child. For any other id, it builds a bare enabled node parented to the host and hands it to
 * onPopulateNodeForVirtualView.
 */
package widget;

import accessibility.AccessibilityNodeWrapper;

import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import java.util.ArrayList;

/**
 * Accessibility delegate for a view that shows parts of itself as virtual views: the host's node
 * lists the visible virtual views as children and each virtual view's node is filled in by the
 * subclass.
 */
public abstract class VirtualViewHelper extends View.AccessibilityDelegate {
    public static final int HOST_ID = AccessibilityNodeProvider.HOST_VIEW_ID;
    public final View host;
    private final AccessibilityNodeProvider provider = new AccessibilityNodeProvider() {
        @Override
        public AccessibilityNodeInfo createAccessibilityNodeInfo(int virtualViewId) {
            return createNode(virtualViewId).info;
        }
    };

    public VirtualViewHelper(View host) {
        this.host = host;
    }

    public abstract void getVisibleVirtualViews(ArrayList<Integer> virtualViewIds);

    public abstract void onPopulateNodeForVirtualView(int virtualViewId, AccessibilityNodeWrapper node);

    @Override
    public AccessibilityNodeProvider getAccessibilityNodeProvider(View view) {
        // The same provider instance is returned for any view passed in, because the argument is
        // not used.
        return provider;
    }

    public AccessibilityNodeWrapper createNode(int virtualViewId) {
        if (virtualViewId == HOST_ID) {
            AccessibilityNodeInfo info = new AccessibilityNodeInfo(host);
            host.onInitializeAccessibilityNodeInfo(info);
            // The id list is rebuilt on every host request, so the children match what the
            // subclass reports at that moment.
            ArrayList<Integer> ids = new ArrayList<>();
            getVisibleVirtualViews(ids);
            for (Integer id : ids) {
                info.addChild(host, id);
            }
            return new AccessibilityNodeWrapper(info);
        }
        // These defaults are set before the subclass callback runs, so whatever the callback sets
        // on the node is applied after them.
        AccessibilityNodeInfo info = new AccessibilityNodeInfo(host, virtualViewId);
        info.setEnabled(true);
        info.setClassName("android.view.View");
        info.setPackageName(host.getContext().getPackageName());
        info.setParent(host);
        AccessibilityNodeWrapper node = new AccessibilityNodeWrapper(info);
        onPopulateNodeForVirtualView(virtualViewId, node);
        return node;
    }
}
