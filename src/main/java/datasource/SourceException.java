package datasource;

import java.io.IOException;

/**
 * A data source failed; the other exceptions here say at which step.
 */
public class SourceException extends IOException {
    public SourceException(Throwable cause) {
        super(cause);
    }
}
