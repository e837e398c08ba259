package media;

public interface PlayerHandle {
    // The index in the timeline of the period being played.
    int getCurrentPeriodIndex();
}
