package emoji;

// The emoji font set-up found on the device: the fetcher that loads the font.
public final class EmojiFontSetup {
    public final FontMetadataFetcher fetcher;

    public EmojiFontSetup(FontMetadataFetcher fetcher) {
        this.fetcher = fetcher;
    }
}
