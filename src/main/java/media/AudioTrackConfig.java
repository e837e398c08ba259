package media;

/**
 * The settings an audio track was made with; handed back to the listener when the track is released.
 */
public final class AudioTrackConfig {
}
