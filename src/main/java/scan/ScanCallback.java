package scan;

// The stream extractor's output: receives each packet's payload for a track, with its time.
public interface ScanCallback {
    void onSample(int trackId, long timeUs, byte[] payload);
}
