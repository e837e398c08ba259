/*
 * Binds a UDP socket on loopback and reads RTP packets from it one datagram at a time, advertising
 * its port pair in the transport string.
 */
package app.printer2;

import datasource.OpenException;
import datasource.ReadException;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * A data channel receiving RTP packets on a UDP socket bound to 127.0.0.1; one datagram per read.
 */
public final class UdpDataChannel implements PrinterStatus {
    public final DatagramSocket socket;

    public UdpDataChannel() throws OpenException {
        try {
            // Port 0 lets the system choose a free port; binding to loopback accepts only
            // datagrams sent from this device.
            socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        } catch (SocketException e) {
            throw new OpenException(e);
        }
    }

    @Override
    public String getTransport() {
        int port = socket.getLocalPort();
        // A socket on port 5000 gives "RTP/AVP;unicast;client_port=5000-5001".
        return "RTP/AVP;unicast;client_port=" + port + "-" + (port + 1);
    }

    // Packets come on the socket, never interleaved.
    @Override
    public ChannelDataListener getDataListener() {
        return null;
    }

    // The local port.
    @Override
    public int getChannelId() {
        return socket.getLocalPort();
    }

    @Override
    public boolean needsClosing() {
        return true;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws ReadException {
        DatagramPacket packet = new DatagramPacket(buffer, offset, length);
        try {
            // Blocks until a datagram arrives; a datagram longer than length is cut to length, and
            // closing the socket makes a waiting receive throw, surfacing as ReadException.
            socket.receive(packet);
        } catch (IOException e) {
            throw new ReadException(e);
        }
        return packet.getLength();
    }

    @Override
    public void close() {
        socket.close();
    }
}
