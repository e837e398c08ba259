package datasource;

// The source could not be accessed.
public class AccessException extends SourceException {
    public AccessException(Throwable cause) {
        super(cause);
    }
}
