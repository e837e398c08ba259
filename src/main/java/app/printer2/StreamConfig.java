package app.printer2;

import android.media.MediaFormat;

// One track of a stream; format's KEY_SAMPLE_RATE is the RTP clock rate.
public final class StreamConfig {
    public final MediaFormat format;

    public StreamConfig(MediaFormat format) {
        this.format = format;
    }
}
