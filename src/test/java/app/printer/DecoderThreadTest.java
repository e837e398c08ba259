/*
 * Checks that SimpleDecoder runs its function on its own named thread, returns outputs in input
 * order and stops the thread on release. It also checks that an interrupt ends the thread with an
 * IllegalStateException caused by an InterruptedException.
 */
package app.printer;

import static org.junit.Assert.*;

import decoder.SimpleDecoder;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class DecoderThreadTest {
    @Test
    public void decodesQueuedInputsInOrderUntilReleased() throws Exception {
        SimpleDecoder<Integer, Integer> decoder = new SimpleDecoder<>(x -> x * 10);
        assertEquals("ExoPlayer:SimpleDecoder", decoder.thread.getName());
        for (int i = 1; i <= 3; i++) {
            decoder.queueInput(i);
        }
        List<Integer> outputs = new ArrayList<>();
        long deadline = System.currentTimeMillis() + 5000;
        // dequeueOutput may return null before decoding finishes, so it is polled for up to 5
        // seconds.
        while (outputs.size() < 3 && System.currentTimeMillis() < deadline) {
            Integer output = decoder.dequeueOutput();
            if (output != null) {
                outputs.add(output);
            }
        }
        assertEquals(List.of(10, 20, 30), outputs);
        decoder.release();
        assertFalse(decoder.thread.isAlive());
    }

    @Test
    public void interruptEndsThreadWithIllegalStateException() throws Exception {
        SimpleDecoder<Integer, Integer> decoder = new SimpleDecoder<>(x -> x);
        AtomicReference<Throwable> failure = new AtomicReference<>();
        // The handler is set before the interrupt, so the exception that ends the thread is
        // captured.
        decoder.thread.setUncaughtExceptionHandler((thread, e) -> failure.set(e));
        decoder.thread.interrupt();
        decoder.thread.join(5000);
        assertTrue(failure.get() instanceof IllegalStateException);
        assertTrue(failure.get().getCause() instanceof InterruptedException);
    }
}
