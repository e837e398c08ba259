/*
 * Checks that RtpPacket copies header fields from an RtpPacketBuilder, holds the builder's payload
 * array by reference, and leaves the payload out of equality, hashing and toString.
 */
package app.printer2;

import static org.junit.Assert.*;

import org.junit.Test;

public class RtpPacketTest {
    @Test
    public void builtPacketKeepsFieldsAndComparesWithoutPayload() {
        RtpPacketBuilder builder = new RtpPacketBuilder();
        builder.marker = true;
        builder.payloadType = 96;
        builder.sequenceNumber = 7;
        // A value above 32 bits, 4294967298, shows the timestamp is kept as a full long.
        builder.timestamp = 0x1_0000_0002L;
        builder.ssrc = 0xABCD;
        builder.payload = new byte[] {1, 2};
        RtpPacket packet = new RtpPacket(builder);
        // Swapping in a new array after the first build shows each packet keeps the array the
        // builder held when it was constructed.
        builder.payload = new byte[] {3};
        RtpPacket other = new RtpPacket(builder);

        assertTrue(packet.marker);
        assertEquals(96, packet.payloadType);
        assertEquals(7, packet.sequenceNumber);
        assertEquals(0x1_0000_0002L, packet.timestamp);
        assertNotSame(packet.payload, other.payload);
        assertSame(builder.payload, other.payload);
        assertEquals(packet, other);
        assertEquals(packet.hashCode(), other.hashCode());
        builder.timestamp = 2;
        assertNotEquals(packet, new RtpPacket(builder));
        // The ssrc prints in hex and the payload does not appear.
        assertEquals("RtpPacket(payloadType=96, seq=7, timestamp=4294967298, ssrc=abcd, marker=true)",
                packet.toString());
    }

    @Test
    public void alignedSizeWrapsSequenceNumbers() {
        // The expected values match (n + 1) modulo 65536: 5 gives 6, and 65535 wraps to 0.
        assertEquals(6, RtpPacket.alignedSize(5));
        assertEquals(0, RtpPacket.alignedSize(65535));
    }
}
