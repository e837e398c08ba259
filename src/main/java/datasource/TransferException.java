package datasource;

// The source could not be transferred.
public class TransferException extends SourceException {
    public TransferException(Throwable cause) {
        super(cause);
    }
}
