package app.printer2;

/**
 * Builder for RTP packet objects
 */
public final class RtpPacketBuilder {

    public boolean marker;
    public byte payloadType;
    public int sequenceNumber;
    public long timestamp;
    public int ssrc;
    /**
     * RtpPacket keeps this array by reference rather than copying it.
     */
    public byte[] payload;
}
