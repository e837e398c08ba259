package audio;

import android.media.AudioTrack;
import android.os.Handler;

import app.print.RenderRunnable;
import media.AudioTrackConfig;
import sink.AudioSinkListener;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Releases audio tracks off the playback thread, on one executor shared by all sinks.
 */
public final class AudioSink {
    public static final Object releaseLock = new Object();
    public static int pendingReleaseCount;
    public static ExecutorService releaseExecutor;

    // Counts the release and hands it to the shared executor, making it when there is none; the
    // last pending release shuts it down (RenderRunnable's third mode).
    public static void releaseTrack(AudioTrack audioTrack, AudioSinkListener listener, Handler handler,
            AudioTrackConfig config) {
        synchronized (releaseLock) {
            if (releaseExecutor == null) {
                releaseExecutor = Executors.newSingleThreadExecutor(
                        runnable -> new Thread(runnable, "ExoPlayer:AudioTrackReleaseThread"));
            }
            pendingReleaseCount++;
            releaseExecutor.execute(new RenderRunnable(audioTrack, listener, handler, config, 2));
        }
    }
}
