package source;

/**
 * Identifies a media period by the uid of the timeline period it plays.
 */
public final class PeriodId {
    public final Object periodUid;

    public PeriodId(Object periodUid) {
        this.periodUid = periodUid;
    }
}
