package app.printer2;

import media.AudioTrackConfig;
import sink.AudioSinkListener;

/**
 * A task posted to a listener's handler, chosen by kind.
 */
public final class HandlerTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object argument;

    public HandlerTask(int kind, Object target, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public void run() {
        switch (kind) {
            // The track made with this config was released.
            case 18:
                ((AudioSinkListener) target).onAudioTrackReleased((AudioTrackConfig) argument);
                return;
        }
    }
}
