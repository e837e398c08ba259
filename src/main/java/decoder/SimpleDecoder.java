package decoder;

import app.printer.StreamPumpThread;

import java.util.ArrayDeque;
import java.util.function.Function;

/**
 * A decoder that decodes queued inputs in order on its own thread, which it starts.
 */
public class SimpleDecoder<I, O> {
    public final Object lock = new Object();
    public final ArrayDeque<I> queuedInputs = new ArrayDeque<>();
    public final ArrayDeque<O> queuedOutputs = new ArrayDeque<>();
    public final Function<I, O> decoder;
    public final StreamPumpThread thread;
    public boolean released;

    public SimpleDecoder(Function<I, O> decoder) {
        this.decoder = decoder;
        thread = new StreamPumpThread(this);
        thread.start();
    }

    public void queueInput(I input) {
        synchronized (lock) {
            queuedInputs.addLast(input);
            lock.notify();
        }
    }

    // The oldest decoded output, or null when none is ready.
    public O dequeueOutput() {
        synchronized (lock) {
            return queuedOutputs.pollFirst();
        }
    }

    // Stops the thread; inputs not yet decoded are dropped.
    public void release() {
        synchronized (lock) {
            released = true;
            lock.notify();
        }
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // Waits for an input and decodes it; false once released.
    public boolean decode() throws InterruptedException {
        I input;
        synchronized (lock) {
            while (!released && queuedInputs.isEmpty()) {
                lock.wait();
            }
            if (released) {
                return false;
            }
            input = queuedInputs.removeFirst();
        }
        O output = decoder.apply(input);
        synchronized (lock) {
            queuedOutputs.addLast(output);
        }
        return true;
    }
}
