/*
 * Wraps an EmojiLoadCallback so that the executor running the load is shut down after either
 * outcome.
 */
package emoji;

import android.graphics.Typeface;

import java.util.concurrent.ThreadPoolExecutor;

// Passes the load's outcome on to the callback, then shuts the executor down.
public final class MetadataLoadCallback {
    public final EmojiLoadCallback callback;
    public final ThreadPoolExecutor executor;

    public MetadataLoadCallback(EmojiLoadCallback callback, ThreadPoolExecutor executor) {
        this.callback = callback;
        this.executor = executor;
    }

    public void onLoaded(Typeface typeface) {
        try {
            callback.onLoaded(typeface);
        } finally {
            executor.shutdown();
        }
    }

    public void onFailed(Throwable throwable) {
        try {
            callback.onFailed(throwable);
        } finally {
            executor.shutdown();
        }
    }
}
