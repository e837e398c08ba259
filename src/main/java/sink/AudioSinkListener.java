package sink;

import media.AudioTrackConfig;

public interface AudioSinkListener {
    // Called on the listener's handler once the track made with config is released.
    void onAudioTrackReleased(AudioTrackConfig config);
}
