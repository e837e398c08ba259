/*
 * Holds the header fields and payload of one RTP packet, copied from an RtpPacketBuilder at
 * construction. Packets compare and hash by their header fields only.
 */
package app.printer2;

import support.Helpers;

import java.util.Locale;

/**
 * Real-time Transport Protocol packet.
 */
public final class RtpPacket {

    /**
     * Shared zero-length byte array, usable as an empty payload.
     */
    public static final byte[] EMPTY = new byte[0];

    public final byte payloadType;
    public final int sequenceNumber;
    public final long timestamp;
    public final int ssrc;
    public final byte[] payload;
    public final boolean marker;

    /**
     * Passes dataLength plus one to Helpers.wrap and returns its result.
     */
    public static int alignedSize(int dataLength) {
        return Helpers.wrap(dataLength + 1);
    }

    public RtpPacket(RtpPacketBuilder builder) {
        marker = builder.marker;
        payloadType = builder.payloadType;
        sequenceNumber = builder.sequenceNumber;
        timestamp = builder.timestamp;
        ssrc = builder.ssrc;
        payload = builder.payload;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (other == null || getClass() != other.getClass()) {
            return false;
        } else {
            var that = (RtpPacket) other;
            // The payload is not compared, so packets with equal headers but different payload
            // bytes are equal.
            return payloadType == that.payloadType &&
                    sequenceNumber == that.sequenceNumber &&
                    marker == that.marker &&
                    timestamp == that.timestamp &&
                    ssrc == that.ssrc;
        }
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + payloadType;
        result = 31 * result + sequenceNumber;
        result = 31 * result + (marker ? 1 : 0);
        result = 31 * result + (int) (timestamp ^ (timestamp >>> 32));
        result = 31 * result + ssrc;
        return result;
    }

    @Override
    public String toString() {
        // Locale.US keeps the digits fixed across device locales; ssrc is shown in hex.
        return String.format(Locale.US,
                "RtpPacket(payloadType=%d, seq=%d, timestamp=%d, ssrc=%x, marker=%b)",
                payloadType,
                sequenceNumber,
                timestamp,
                ssrc,
                marker);
    }
}
