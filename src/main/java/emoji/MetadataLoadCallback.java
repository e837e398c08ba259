package emoji;

import android.graphics.Typeface;
import android.support.v4.media.session.a_2;

import java.util.concurrent.ThreadPoolExecutor;

// Passes the load's outcome on to the callback, then shuts the executor down.
public final class MetadataLoadCallback {
    public final a_2 callback;
    public final ThreadPoolExecutor executor;

    public MetadataLoadCallback(a_2 callback, ThreadPoolExecutor executor) {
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
            callback.C(throwable);
        } finally {
            executor.shutdown();
        }
    }
}
