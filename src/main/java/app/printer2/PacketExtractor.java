package app.printer2;

import android.media.MediaFormat;

import datasource.ReadException;
import extract.SeekPosition;
import extract.StreamInput;
import media.MediaFormatException;
import scan.ScanCallback;

import java.util.Arrays;

/**
 * Parses each RTP packet read from the input and hands its payload, with its time, to the output.
 */
public final class PacketExtractor {
    // The largest UDP payload.
    public static final int MAX_PACKET_SIZE = 65507;

    public final MediaFormat format;
    public final int trackId;
    public ScanCallback output;
    // RTP timestamp of the first packet since the start or the last seek; -1 until one is read.
    public long firstTimestamp = -1;
    public long startTimeUs;

    public PacketExtractor(MediaFormat format, int trackId) {
        this.format = format;
        this.trackId = trackId;
    }

    public void init(ScanCallback output) {
        this.output = output;
    }

    // The next packet read is played at timeUs. RTP cannot skip, so position is not used.
    public void seek(long position, long timeUs) {
        firstTimestamp = -1;
        startTimeUs = timeUs;
    }

    // Reads one packet; returns -1 at the end of the input, 0 otherwise.
    public int read(StreamInput input, SeekPosition seekPosition) throws ReadException, MediaFormatException {
        byte[] data = new byte[MAX_PACKET_SIZE];
        int length = input.read(data, 0, data.length);
        if (length == -1) {
            return -1;
        }
        RtpPacket packet = parse(data, length);
        if (firstTimestamp == -1) {
            firstTimestamp = packet.timestamp;
        }
        long clockRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        output.onSample(trackId, startTimeUs + (packet.timestamp - firstTimestamp) * 1000000L / clockRate,
                packet.payload);
        return 0;
    }

    // RFC 3550 header: version 2, padding, extension, CSRC count, marker, payload type, sequence,
    // timestamp, SSRC.
    public static RtpPacket parse(byte[] data, int length) throws MediaFormatException {
        if (length < 12 || (data[0] & 0xC0) != 0x80) {
            throw new MediaFormatException("Not an RTP version 2 packet");
        }
        int offset = 12 + 4 * (data[0] & 0x0F);
        if ((data[0] & 0x10) != 0) {
            offset += 4 + (offset + 4 <= length ? 4 * (int) readInt(data, offset + 2, 2) : 0);
        }
        int end = (data[0] & 0x20) != 0 ? length - (data[length - 1] & 0xFF) : length;
        if (end < offset) {
            throw new MediaFormatException("RTP header longer than the packet");
        }
        RtpPacketBuilder builder = new RtpPacketBuilder();
        builder.marker = (data[1] & 0x80) != 0;
        builder.payloadType = (byte) (data[1] & 0x7F);
        builder.sequenceNumber = (int) readInt(data, 2, 2);
        builder.timestamp = readInt(data, 4, 4);
        builder.ssrc = (int) readInt(data, 8, 4);
        builder.payload = Arrays.copyOfRange(data, offset, end);
        return new RtpPacket(builder);
    }

    // Big-endian unsigned.
    private static long readInt(byte[] data, int offset, int size) {
        long value = 0;
        for (int i = 0; i < size; i++) {
            value = (value << 8) | (data[offset + i] & 0xFF);
        }
        return value;
    }
}
