package font;

import android.graphics.Typeface;

/**
 * Told when a font requested for a text appearance is retrieved or cannot be.
 */
public abstract class FontCallback {
    // The merged build hands each callback a number that this base does not use.
    public FontCallback(int unused) {
    }

    // synchronous is true when the font was found at once, during the request.
    public abstract void onFontRetrieved(Typeface typeface, boolean synchronous);

    public abstract void onFontRetrievalFailed(int reason);
}
