package app.printer2;

// A track of a period; its transport is set once its channel is open.
public final class TrackCallback {
    public String transport;
    public final StreamPeriod period;

    public TrackCallback(StreamPeriod period) {
        this.period = period;
        period.tracks.add(this);
    }
}
