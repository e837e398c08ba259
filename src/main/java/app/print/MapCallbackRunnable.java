/*
 * Holds a callback and a status map and, when run, passes that map to the callback; both mode
 * values take the same path.
 */
package app.print;

import callback.ResultCallback;

import java.util.HashMap;

public final class MapCallbackRunnable implements Runnable {
    public final ResultCallback callback;
    public final int mode;
    public final HashMap status;

    public MapCallbackRunnable(ResultCallback callback, HashMap status, int mode) {
        this.mode = mode;
        this.callback = callback;
        this.status = status;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                // The map object itself is passed, so any changes made to it before the runnable
                // runs are what the callback sees.
                this.callback.onResult(this.status);
                return;
            default:
                this.callback.onResult(this.status);
                return;
        }
    }
}
