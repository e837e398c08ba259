/*
 * Snapshots each child's layout params under its id, and repeated calls add to or overwrite the
 * earlier entries.
 */
package constraints;

import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.HashMap;

/**
 * The layout parameters of a ConstraintLayout's children, by child id.
 */
public final class LayoutConstraints {
    public final HashMap<Integer, ViewGroup.LayoutParams> constraints = new HashMap<>();

    public void copyFrom(ConstraintLayout layout) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            // The params object itself is stored, not a copy, and when children share an id only
            // the last child's params remain.
            constraints.put(child.getId(), child.getLayoutParams());
        }
    }
}
