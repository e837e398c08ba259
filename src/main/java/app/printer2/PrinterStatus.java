package app.printer2;

import datasource.ReadException;

import java.io.Closeable;

/**
 * An opened data channel carrying RTP packets, read packet by packet.
 */
public interface PrinterStatus extends Closeable {
    // The transport to ask the server for, e.g. "RTP/AVP;unicast;client_port=5000-5001".
    String getTransport();

    // Receives data interleaved on the session's connection; null when packets come otherwise.
    ChannelDataListener getDataListener();

    int getChannelId();

    // Whether the loader closes the channel once it stops loading.
    boolean needsClosing();

    // Reads one packet; returns its length, or -1 at the end of the input.
    int read(byte[] buffer, int offset, int length) throws ReadException;
}
