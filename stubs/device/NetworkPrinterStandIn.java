// Stand-in for network printers on this machine (127.0.0.1): TCP data port 9100 sends `status`
// when a client connects and keeps what it receives in `received`; TCP status port 9101 answers
// each request with `status`; UDP port 22222 answers the discovery probe for each printer in
// `models` (twice, as repeated broadcasts do) with MAC at 78-83, IPv4 at 88-91 and the model name
// from 204; UDP port `checkPort` answers the network port's check with the asker's IPv4 at 8-11.
package device;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public final class NetworkPrinterStandIn implements AutoCloseable {
	public volatile byte[] status = {0x23, 0x06, 0, 0, 0, 0, 0, 0, 0};
	public final ByteArrayOutputStream received = new ByteArrayOutputStream();
	public final String[] models;
	private final ServerSocket data, statusPort;
	private final DatagramSocket probe, check;

	public NetworkPrinterStandIn(int checkPort, String... models) throws IOException {
		this.models = models;
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		data = new ServerSocket(9100, 5, loopback);
		statusPort = new ServerSocket(9101, 5, loopback);
		probe = new DatagramSocket(new InetSocketAddress(loopback, 22222));
		check = new DatagramSocket(new InetSocketAddress(loopback, checkPort));
		start(() -> serve(data, true));
		start(() -> serve(statusPort, false));
		start(() -> answer(probe, true));
		start(() -> answer(check, false));
	}

	private static void start(Runnable task) {
		Thread thread = new Thread(task);
		thread.setDaemon(true);
		thread.start();
	}

	private void serve(ServerSocket server, boolean keep) {
		while (!server.isClosed()) {
			try (Socket client = server.accept()) {
				InputStream in = client.getInputStream();
				if (keep) {
					client.getOutputStream().write(status);
				}
				byte[] buf = new byte[4096];
				for (int n; (n = in.read(buf)) > 0; ) {
					if (keep) {
						synchronized (received) {
							received.write(buf, 0, n);
						}
					} else {
						client.getOutputStream().write(status);
					}
				}
			} catch (IOException ignored) {
			}
		}
	}

	private void answer(DatagramSocket socket, boolean discovery) {
		while (!socket.isClosed()) {
			try {
				DatagramPacket request = new DatagramPacket(new byte[1024], 1024);
				socket.receive(request);
				byte[] asker = request.getAddress().getAddress();
				if (!discovery) {
					byte[] reply = new byte[32];
					System.arraycopy(asker, 0, reply, 8, 4);
					socket.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
					continue;
				}
				for (int repeat = 0; repeat < 2; repeat++) {
					for (int i = 0; i < models.length; i++) {
						byte[] reply = new byte[512];
						byte[] mac = {0x00, 0x11, 0x62, 0x0a, 0x00, (byte) (i + 1)};
						System.arraycopy(mac, 0, reply, 78, 6);
						byte[] ip = {127, 0, 0, (byte) (i + 1)};
						System.arraycopy(ip, 0, reply, 88, 4);
						byte[] model = models[i].getBytes(StandardCharsets.US_ASCII);
						System.arraycopy(model, 0, reply, 204, model.length);
						socket.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
					}
				}
			} catch (IOException ignored) {
			}
		}
	}

	public byte[] receivedBytes() {
		synchronized (received) {
			return received.toByteArray();
		}
	}

	@Override
	public void close() throws IOException {
		data.close();
		statusPort.close();
		probe.close();
		check.close();
	}
}
