/*
 * Checks that AudioSink.releaseTrack releases each track on one shared static executor. Once no
 * release remains pending, the executor and the pending count are cleared. The released-config
 * notice is posted through the handler given with each track.
 */
package app.print;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import audio.AudioSink;
import media.AudioTrackConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioReleaseTest {
    /**
     * Builds a small 16-bit mono 8 kHz track, so each release moves a real track to
     * STATE_UNINITIALIZED.
     */
    static AudioTrack track() {
        return new AudioTrack.Builder().setBufferSizeInBytes(1024).setAudioFormat(new AudioFormat.Builder()
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(8000)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build()).build();
    }

    @Test
    public void releasesTracksOnSharedExecutorAndTellsLiveListener() throws Exception {
        List<AudioTrackConfig> released = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper());
        // The thread is started, quit and joined, so endedHandler points at a looper that no
        // longer runs.
        HandlerThread ended = new HandlerThread("ended");
        ended.start();
        Handler endedHandler = new Handler(ended.getLooper());
        ended.quit();
        ended.join();
        AudioTrack first = track();
        AudioTrack second = track();
        AudioTrackConfig firstConfig = new AudioTrackConfig();
        AudioTrackConfig secondConfig = new AudioTrackConfig();

        AudioSink.releaseTrack(first, released::add, handler, firstConfig);
        // Captured between the two calls, while the field still holds the executor both releases
        // share; after the last release it is set to null.
        ExecutorService executor = AudioSink.releaseExecutor;
        AudioSink.releaseTrack(second, released::add, endedHandler, secondConfig);
        assertTrue(executor.awaitTermination(5, TimeUnit.SECONDS));

        assertNull(AudioSink.releaseExecutor);
        assertEquals(0, AudioSink.pendingReleaseCount);
        assertEquals(AudioTrack.STATE_UNINITIALIZED, first.getState());
        assertEquals(AudioTrack.STATE_UNINITIALIZED, second.getState());
        // Runs the main looper's queued messages, so the notice posted through handler reaches the
        // list.
        shadowOf(Looper.getMainLooper()).idle();
        // The second listener's thread had ended, so only the first is told.
        assertEquals(List.of(firstConfig), released);
    }
}
