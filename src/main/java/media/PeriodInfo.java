package media;

// A timeline period, filled in by whoever looks it up.
public final class PeriodInfo {
    public Object uid;
}
