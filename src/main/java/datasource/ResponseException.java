package datasource;

// The source could not be answered.
public class ResponseException extends SourceException {
    public ResponseException(Throwable cause) {
        super(cause);
    }
}
