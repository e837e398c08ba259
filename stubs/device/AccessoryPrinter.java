// Stand-in for a Star printer at the far end of a USB accessory link: the accessory's descriptor
// is the file `link`; each status request (ESC ACK SOH) written to it is answered by appending
// `status`, which the port's reader thread then reads.
package device;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

public final class AccessoryPrinter extends Thread {
	public final File link;
	public volatile byte[] status;
	public volatile boolean running = true;
	private int seen;

	public AccessoryPrinter(File link, byte[] status) {
		this.link = link;
		this.status = status;
		setDaemon(true);
	}

	@Override
	public void run() {
		while (running) {
			try {
				byte[] all = Files.readAllBytes(link.toPath());
				int requests = 0;
				for (int i = seen; i + 2 < all.length; i++) {
					if (all[i] == 0x1B && all[i + 1] == 0x06 && all[i + 2] == 0x01) {
						requests++;
					}
				}
				seen = Math.max(seen, all.length);
				for (; requests > 0; requests--) {
					try (FileOutputStream out = new FileOutputStream(link, true)) {
						out.write(status);
					}
					seen += status.length;
				}
				Thread.sleep(5);
			} catch (IOException | InterruptedException e) {
			}
		}
	}
}
