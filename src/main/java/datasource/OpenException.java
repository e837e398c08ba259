package datasource;

// The source could not be opened.
public class OpenException extends SourceException {
    public OpenException(Throwable cause) {
        super(cause);
    }
}
