package android.support.v4.media.session;

import android.graphics.Typeface;

/**
 * Told when the emoji font has loaded, or why it could not.
 */
public interface a_2 {
    void onLoaded(Typeface typeface);

    // Told of a failure.
    void C(Throwable throwable);
}
