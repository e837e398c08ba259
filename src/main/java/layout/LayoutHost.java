package layout;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The view group whose children an OrientedHelper measures.
 */
public class LayoutHost extends FrameLayout {
    public LayoutHost(Context context) {
        super(context);
    }
}
