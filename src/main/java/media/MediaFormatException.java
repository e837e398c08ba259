package media;

import java.io.IOException;

// The media data does not have the format it should.
public class MediaFormatException extends IOException {
    public MediaFormatException(String message) {
        super(message);
    }
}
