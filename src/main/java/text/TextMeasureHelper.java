package text;

import java.lang.ref.WeakReference;

/**
 * Measures a drawable's text; sizeDirty marks the measured size stale until it is measured again.
 */
public class TextMeasureHelper {
    public boolean sizeDirty = true;
    public final WeakReference<TextSizeDelegate> delegate;

    public TextMeasureHelper(TextSizeDelegate delegate) {
        this.delegate = new WeakReference<>(delegate);
    }
}
