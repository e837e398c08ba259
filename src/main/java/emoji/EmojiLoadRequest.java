package emoji;

import android.content.Context;

import app.printer2.PrintTask;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Loads the emoji font in the background.
 */
public final class EmojiLoadRequest {
    public final Context context;

    public EmojiLoadRequest(Context context) {
        this.context = context.getApplicationContext();
    }

    // Makes a one-thread executor, ended once the load is over, and sets up the loader on it
    // (PrintTask 4).
    public void load(EmojiLoadCallback callback) {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(0, 1, 15, TimeUnit.SECONDS,
                new LinkedBlockingDeque<>(), runnable -> new Thread(runnable, "EmojiCompatInitializer"));
        executor.allowCoreThreadTimeOut(true);
        executor.execute(new PrintTask(this, callback, executor, 4));
    }
}
