package extract;

import app.printer2.PrinterStatus;
import datasource.ReadException;

/**
 * Extractor input read from an opened data channel, counting the bytes read.
 */
public final class StreamInput {
    public final PrinterStatus source;
    public long position;
    // -1 when unknown.
    public final long length;

    public StreamInput(PrinterStatus source, long position, long length) {
        this.source = source;
        this.position = position;
        this.length = length;
    }

    // Returns the number of bytes read, or -1 at the end of the input.
    public int read(byte[] buffer, int offset, int length) throws ReadException {
        int read = source.read(buffer, offset, length);
        if (read != -1) {
            position += read;
        }
        return read;
    }
}
