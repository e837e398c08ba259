// Stand-in for androidx.constraintlayout's ConstraintLayout: a view group inflated from layout
// XML that places its children as a FrameLayout does, without solving constraints.
package androidx.constraintlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ConstraintLayout extends FrameLayout {
    public ConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
