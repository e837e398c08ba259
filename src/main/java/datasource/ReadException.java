package datasource;

// The source could not be read.
public class ReadException extends SourceException {
    public ReadException(Throwable cause) {
        super(cause);
    }
}
