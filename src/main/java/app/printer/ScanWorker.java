/*
 * Broadcasts one UDP discovery probe from a given local address and turns each well-formed reply
 * into a PrinterInfo. Each reply goes to the scanner's addDevice together with the callback.
 * Before each receive, the worker reads the scanner's scanning flag while holding a lock on the
 * scanner, so clearing that flag stops it after the current wait. Replies are fixed-layout packets
 * read by byte offset. Any I/O failure ends the loop and the socket is then closed, and a
 * one-second wait with no reply counts as such a failure.
 */
package app.printer;

import app.scan.ScanCallback;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public final class ScanWorker extends Thread {
    public final PrinterScanner discovery;
    public final InetAddress address;
    public final ScanCallback listener;

    public ScanWorker(PrinterScanner discovery, InetAddress address, ScanCallback listener) {
        this.discovery = discovery;
        this.address = address;
        this.listener = listener;
    }

    @Override
    public final void run() {
        super.run();

        // Throws NullPointerException before any socket opens if no scanner was given.
        discovery.getClass();

        DatagramSocket datagramSocket;
        try {
            // Port 0 lets the system choose a free port, while the given address fixes the local
            // source address.
            datagramSocket = new DatagramSocket(0, address);
            try {
                // Broadcast the discovery probe; printers answer with their network details
                DatagramPacket datagramPacket = new DatagramPacket(PrinterScanner.probe, 28, InetAddress.getByName(System.getProperty("printer.broadcastAddress", "255.255.255.255")), 22222);

                datagramSocket.send(datagramPacket);

                while (true) {
                    boolean isScanning;
                    synchronized (discovery) {
                        isScanning = discovery.scanning;
                    }

                    if (!isScanning) {
                        break;
                    }

                    byte[] bytes = new byte[1024];
                    DatagramPacket packet = new DatagramPacket(bytes, bytes.length);
                    // A receive with no reply within 1000 ms throws SocketTimeoutException, an
                    // IOException, which ends the scan.
                    datagramSocket.setSoTimeout(1000);
                    datagramSocket.receive(packet);

                    // Bytes 88 to 91 form the dotted address, and masking with 0xFF turns a signed
                    // byte such as -64 into 192, so bytes 192,168,1,20 give TCP:192.168.1.20.
                    String ipAddress = (bytes[88] & 0xFF) + "." + (bytes[89] & 0xFF) + "." + (bytes[90] & 0xFF) + "." +
                            Integer.toString(bytes[91] & 0xFF);
                    String portName = "TCP:" + ipAddress;

                    // The buffer starts zeroed, so a reply shorter than 92 bytes, or one carrying
                    // a zero address, is skipped.
                    if (!ipAddress.equals("0.0.0.0")) {
                        String macAddress = String.format("%1$02x", (bytes[78] & 0xFF)) + ":" +
                                String.format("%1$02x", (bytes[79] & 0xFF)) + ":" +
                                String.format("%1$02x", (bytes[80] & 0xFF)) + ":" +
                                String.format("%1$02x", (bytes[81] & 0xFF)) + ":" +
                                String.format("%1$02x", (bytes[82] & 0xFF)) + ":" +
                                String.format("%1$02x", (bytes[83] & 0xFF));
                        int length = 64;

                        // The model name runs from byte 204 to the first zero byte, capped at 64
                        // bytes.
                        for (int i = 0; i < 64; ++i) {
                            if (bytes[204 + i] == 0) {
                                length = i;
                                break;
                            }
                        }

                        String modelName = new String(bytes, 204, length);

                        discovery.addDevice(new PrinterInfo(portName, macAddress, modelName), listener);
                    }
                }
            } catch (IOException ignored) {
            }
        } catch (IOException e) {
            datagramSocket = null;
        }

        if (datagramSocket != null) {
            datagramSocket.close();
        }
    }
}
