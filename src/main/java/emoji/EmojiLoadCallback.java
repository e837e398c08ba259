package emoji;

import android.graphics.Typeface;

/**
 * Told when the emoji font has loaded, or why it could not.
 */
public interface EmojiLoadCallback {
    void onLoaded(Typeface typeface);

    // Told of a failure.
    void onFailed(Throwable throwable);
}
