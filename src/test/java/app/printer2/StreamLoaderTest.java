/*
 * Runs StreamLoader.load synchronously on the test thread against channels made by a factory
 * lambda. The sample sink in loader() records each sample as id@timeUs:firstByte and steers the
 * loader itself, seeking to 1 s after the first sample and cancelling after the third. Every
 * channel the loader opens is kept in opened so tests can count and inspect them, and the main
 * looper is idled to see the preparation that reaches the period afterwards.
 */
package app.printer2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaFormat;
import android.os.Looper;

import datasource.OpenException;
import datasource.ReadException;
import media.MediaFormatException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StreamLoaderTest {
    /**
     * The period and its track callback are shared with the loader's TrackLoadInfo and checked
     * after each load.
     */
    final StreamPeriod period = new StreamPeriod();
    final TrackCallback track = new TrackCallback(period);
    final List<String> samples = new ArrayList<>();
    final List<PrinterStatus> opened = new ArrayList<>();
    StreamLoader loader;

    StreamLoader loader(ChannelFactory factory) {
        MediaFormat format = new MediaFormat();
        format.setInteger(MediaFormat.KEY_SAMPLE_RATE, 8000);
        // Loader id 3 and an 8000 Hz sample rate; RTP timestamps are turned into microseconds at
        // that rate.
        return new StreamLoader(3, new StreamConfig(format), new TrackLoadInfo(track), (id, timeUs, payload) -> {
            samples.add(id + "@" + timeUs + ":" + payload[0]);
            if (samples.size() == 1) {
                // Setting position and seekTimeUs from inside the sink makes the next packet start
                // a new clock at 1 s.
                loader.position = 0;
                loader.seekTimeUs = 1_000_000;
            } else if (samples.size() == 3) {
                loader.cancel();
            }
        }, index -> {
            PrinterStatus channel = factory.createChannel(index);
            opened.add(channel);
            return channel;
        });
    }

    /**
     * Builds a 13-byte RTP packet: a fixed first byte 0x80, a zero second byte, the sequence
     * number in the low byte only, a big-endian 32-bit timestamp, SSRC 1, then one payload byte.
     */
    static byte[] rtp(int seq, int timestamp, int payload) {
        return new byte[] {(byte) 0x80, 0, 0, (byte) seq, (byte) (timestamp >> 24), (byte) (timestamp >> 16),
                (byte) (timestamp >> 8), (byte) timestamp, 0, 0, 0, 1, (byte) payload};
    }

    @Test
    public void loadsUdpPacketsUntilCancelledAndClosesChannel() throws Exception {
        loader = loader(index -> {
            UdpDataChannel channel = new UdpDataChannel();
            try (DatagramSocket sender = new DatagramSocket()) {
                // All four packets, each {sequence, timestamp, payload}, are queued on the
                // channel's socket before load reads any of them.
                int[][] packets = {{1, 100, 11}, {2, 8100, 12}, {3, 12100, 13}, {4, 16100, 14}};
                for (int[] p : packets) {
                    byte[] data = rtp(p[0], p[1], p[2]);
                    sender.send(new DatagramPacket(data, data.length, channel.socket.getLocalSocketAddress()));
                }
            } catch (IOException e) {
                throw new OpenException(e);
            }
            return channel;
        });
        loader.cancel();
        // Trace at 8000 Hz: timestamp 100 becomes time 0; the seek rebases on 8100 at 1000000 µs;
        // 12100 is 4000 ticks, 0.5 s, later, giving 1500000; the third sample cancels, so packet 4
        // is never delivered.
        loader.load();

        // The early cancel is dropped; the seek after the first packet restarts the clock at 1 s.
        assertEquals(List.of("3@0:11", "3@1000000:12", "3@1500000:13"), samples);
        // A single channel is opened, and after the cancel it is closed and the loader's data
        // source cleared.
        assertEquals(1, opened.size());
        assertTrue(((UdpDataChannel) opened.get(0)).socket.isClosed());
        assertNull(loader.dataSource);
        assertFalse(period.prepared);
        // Preparation reaches the period only once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        // The UDP channel reports its transport with the local port pair it bound, and it
        // registers no listener.
        assertTrue(track.transport.matches("RTP/AVP;unicast;client_port=\\d+-\\d+"));
        assertTrue(period.prepared);
        assertFalse(period.listenersRegistered);
    }

    /**
     * An empty listener, used only for identity checks.
     */
    static final ChannelDataListener LISTENER = new ChannelDataListener() { };

    // An interleaved channel: its listener is registered by channel id; it stays open.
    static PrinterStatus interleaved(byte[]... packets) {
        return new PrinterStatus() {
            // Counts packets handed out; read returns -1 once all are given, which ends the load.
            int next;
            public String getTransport() { return "RTP/AVP/TCP;interleaved=4-5"; }
            public ChannelDataListener getDataListener() { return LISTENER; }
            public int getChannelId() { return 4; }
            public boolean needsClosing() { return false; }
            public void close() { throw new AssertionError("closed"); }
            public int read(byte[] buffer, int offset, int length) throws ReadException {
                if (next == packets.length) return -1;
                byte[] packet = packets[next++];
                System.arraycopy(packet, 0, buffer, offset, packet.length);
                return packet.length;
            }
        };
    }

    @Test
    public void stopsAtInputEndAndRegistersInterleavedListener() throws Exception {
        // The second load after input ended opens no new channel and adds no sample.
        loader = loader(index -> interleaved(rtp(9, 0, 21)));
        loader.load();
        loader.load();
        assertEquals(List.of("3@0:21"), samples);
        assertEquals(1, opened.size());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(period.listenersRegistered);
        // The listener is stored under channel id 4 in the client's message channel.
        assertSame(LISTENER, period.client.messageChannel.dataListeners.get(4));
    }

    @Test
    public void malformedPacketOrOpenErrorFailsLoad() throws Exception {
        // Three bytes, shorter than the 12-byte fixed RTP header, make load throw
        // MediaFormatException.
        loader = loader(index -> interleaved(new byte[] {0x40, 0, 0}));
        assertThrows(MediaFormatException.class, loader::load);
        // The channel that could not be opened: its own error reaches the caller
        loader = loader(index -> {
            throw new OpenException(new IOException("refused"));
        });
        // The OpenException thrown by the factory reaches the caller as itself.
        assertThrows(OpenException.class, loader::load);
    }
}
