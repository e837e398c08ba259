package extract;

// Where an extractor asks the next read to start from.
public final class SeekPosition {
    public long position;

    public SeekPosition(long position) {
        this.position = position;
    }
}
