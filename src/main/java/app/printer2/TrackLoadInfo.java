package app.printer2;

// What a StreamLoader reports to: the track's callback.
public final class TrackLoadInfo {
    public final TrackCallback callback;

    public TrackLoadInfo(TrackCallback callback) {
        this.callback = callback;
    }
}
