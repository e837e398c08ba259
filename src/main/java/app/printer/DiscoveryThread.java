package app.printer;

import java.net.InetAddress;
import java.util.ArrayList;

/**
 * Runs AbstractPrinter2.discoverAt for one local address and adds the devices found, or the
 * exception, to the given lists under the given lock.
 */
public final class DiscoveryThread extends Thread {
	public final InetAddress address;
	public final ArrayList exceptions;
	public final Object lock;
	public final ArrayList devices;

	public DiscoveryThread(InetAddress address, ArrayList exceptions, Object lock, ArrayList devices) {
		this.address = address;
		this.exceptions = exceptions;
		this.lock = lock;
		this.devices = devices;
	}

	@Override
	public void run() {
		try {
			ArrayList found = AbstractPrinter2.discoverAt(address);
			synchronized (lock) {
				devices.addAll(found);
			}
		} catch (PrinterException e) {
			synchronized (lock) {
				exceptions.add(e);
			}
		}
	}
}
