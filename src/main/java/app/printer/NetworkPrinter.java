/*
 * Drives a network printer. connect() binds a local TCP socket and repeats a UDP request to the
 * printer until a reply names one of this machine's addresses. Only then does it open the TCP data
 * streams on port 9100. readStatus() polls the printer over UDP for a status block, and
 * readAvailable() drains the TCP bytes already buffered; both call connect() first when the data
 * socket is not connected. waitForPaperRemoval() and waitForCompletion() send commands through
 * write() and poll the replies and the offline state until a time limit passes, and the timeout
 * value set by the first can lengthen the second's wait.
 */
package app.printer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Random;
import java.util.concurrent.TimeoutException;

import commands.InitCommands;
import lombok.SneakyThrows;

public final class NetworkPrinter extends AbstractPrinter2 {
	/**
	 * Set by connect() to the address without its first four characters; readStatus() resolves it
	 * again on each call.
	 */
	public String host;
	
	public NetworkPrinter(String printerName, String uri) {
		super(printerName, uri);
	}
	
	@Override
	@SneakyThrows
	public final synchronized void connect() {
		//先頭4文字のprefixを省く
		int port = 9100;
		try {
			// An address shorter than four characters makes substring throw, and that is reported
			// as a PrinterException before any socket exists.
			host = address.substring(4);
		} catch(IndexOutOfBoundsException e) {
			throw new PrinterException(e.getMessage(), 0);
		}
		InetSocketAddress sockaddr;
		try {
			sockaddr = new InetSocketAddress(host, port);
			dataSocket = new Socket();
			dataSocket.setSoTimeout(10000);
			dataSocket.setKeepAlive(keepAlive);
			dataSocket.setTcpNoDelay(tcpNoDelay);
			dataSocket.setReuseAddress(true);
			// Binding to an ephemeral local port before connecting fixes the port number that the
			// UDP request below carries.
			dataSocket.bind(null);
		} catch (IOException e) {
			throw new PrinterException(e.getMessage(), 0);
		}
		
		//Check status by UDP
		byte[] UDPbuffer = new byte[512];
		// The local TCP port is embedded as high byte then low byte; for example port 50000 gives
		// 195 and 80, since 195*256+80 = 50000.
		byte[] UDPbuffer_send = new byte[]{0x00,0x00,0x30,0x00,0x23,(byte)0x8C,0x00,0x05,0x31,(byte)(dataSocket.getLocalPort()/256),(byte)(dataSocket.getLocalPort()%256),0x00,0x0A};
		long startTime = System.currentTimeMillis();
		InetAddress printerAddress;
		try {
			printerAddress = InetAddress.getByName(host);
		} catch (UnknownHostException e) {
			throw new PrinterException(e.getMessage(), 0);
		}
		// The printer's UDP port; a setting lets a stand-in on this machine answer beside this socket's port 9100
		DatagramPacket send_packet = new DatagramPacket(UDPbuffer_send, UDPbuffer_send.length, printerAddress, Integer.getInteger("printer.udpPort", 9100));
		// Set to 1 once a UDP reply carries one of this machine's addresses; it ends the retry
		// loop and decides whether the TCP connect is tried at all.
		int flag = 0;
		// Attempts repeat until 10 seconds have passed since startTime; with the 100 ms receive
		// wait and the pause below, each attempt takes at least 400 ms, so roughly 15 to 25
		// attempts are made.
		do {
			DatagramSocket udpSocket = null;
			try {
				// A fresh UDP socket bound to local port 9100 is opened for every attempt and
				// closed in the finally block, and a failure to bind or send aborts connect().
				udpSocket = new DatagramSocket(9100);
				// A receive timeout is swallowed below, so a silent printer just leads to another
				// attempt.
				udpSocket.setSoTimeout(100);
				udpSocket.send(send_packet);
			} catch (IOException e1) {
				if(udpSocket != null)
					udpSocket.close();
				throw new PrinterException(e1.getMessage(), 0);
			}
			DatagramPacket recv_packet = new DatagramPacket(UDPbuffer, UDPbuffer.length);
			try {
				udpSocket.receive(recv_packet);
				byte[] response_packet = recv_packet.getData();
				int packet_length = recv_packet.getLength();
				// Replies shorter than 23 bytes are ignored; otherwise bytes 8 to 11 are read as
				// an IPv4 address.
				if(packet_length >= 23) {
					byte c1 = response_packet[8];
					byte c2 = response_packet[9];
					byte c3 = response_packet[10];
					byte c4 = response_packet[11];
					byte[] ipByte = new byte[]{c1, c2, c3, c4};
					Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces(); 		    
					// Every address of every local interface is compared; the inner break leaves
					// only the address loop, and the flag test in this condition stops the
					// interface loop.
					while(networkInterfaces.hasMoreElements() && flag == 0){  
				        NetworkInterface ni = networkInterfaces.nextElement();
				        Enumeration<InetAddress> ips = ni.getInetAddresses();
				        while(ips.hasMoreElements()){
				        	InetAddress ip = ips.nextElement();
				        	if(Arrays.equals(ipByte, ip.getAddress())) {
				        		flag = 1;
				        		break;
				        	}		
				        }
					}
				}
			} catch (SocketTimeoutException e) {
			} catch (IOException e) {
				throw new PrinterException(e.getMessage(), 0);
			} finally {
				udpSocket.close();
			}
			if(flag == 1) {
				break;
			}
			//波を少しずらし,300〜599ms
			Random r = new Random();
			int time_wait = r.nextInt(300)+300;
			try {
				Thread.sleep(time_wait);
			} catch(InterruptedException e) {
			}
		} while(startTime + 10000 > System.currentTimeMillis());
		
		// Without a matching reply, the bound but unconnected TCP socket is closed before
		// connect() fails.
		if(flag == 0) {
			dataSocket.close();
			throw new PrinterException("Device is busy.", 0);
		}
		try {  
			// Connect to the server and platform host/port to create a physical socket
			dataSocket.connect(sockaddr, 10000);
			// Create the data output stream to send data to the tcp connection
			dataOut = new DataOutputStream(dataSocket.getOutputStream());
			// Create the data input stream to read data from the tcp connection
			dataIn  = new DataInputStream(dataSocket.getInputStream());
		} catch (UnknownHostException e) {  
			// Throw a PrinterException at all errors
			dataSocket.close();
			throw new PrinterException("Cannot connect to printer.", 0);
		} catch (IOException e) {
			dataSocket.close();
			// Any other I/O failure during the 10-second TCP connect, such as a refused connection
			// or a timeout, is reported with this message.
			throw new PrinterException("Printer might be power off.", 0);
		}
		// mode is reset to empty only after both streams have been created.
		mode = "";
	}
	
	/**
	 * Returns a status block received over UDP and stores a clone in lastStatus, retrying for up
	 * to 10 seconds before reporting the device as busy.
	 */
	@Override
	public final synchronized PrinterStatus readStatus() throws PrinterException {
		PrinterStatus status = new PrinterStatus();
		if(!dataSocket.isConnected())
			connect();

		byte[] UDPbuffer = new byte[512];
		byte[] UDPbuffer_send = new byte[]{};
		int packet_length;
		byte[] response_packet;
		long startTime = System.currentTimeMillis();
		byte[] b = new byte[7];
		byte[] statusHeader = new byte[0];
		InetAddress printerAddress;
		try {
			printerAddress = InetAddress.getByName(host);
		} catch (UnknownHostException e) {
			throw new PrinterException(e.getMessage(), 0);
		}
		DatagramPacket send_packet = new DatagramPacket(UDPbuffer_send, 13, printerAddress, 9100);
		do {
			DatagramSocket udpSocket = null;
			try {
				udpSocket = new DatagramSocket(9100);
				udpSocket.setSoTimeout(100);
				udpSocket.send(send_packet);
			} catch (IOException e1) {
				if(udpSocket != null)
					udpSocket.close();
				throw new PrinterException(e1.getMessage(), 0);
			}
			DatagramPacket recv_packet = new DatagramPacket(UDPbuffer, UDPbuffer.length);
			try {
				udpSocket.receive(recv_packet);
				response_packet = recv_packet.getData();
				packet_length = recv_packet.getLength();
				int offset = 0;
				// Slides a 7-byte window one byte at a time and compares it with statusHeader;
				// packet_length counts down, so the scan stops once fewer than 23 bytes remain,
				// e.g. a 30-byte reply is checked at offsets 0 to 7.
				while(packet_length >= 23) {
					System.arraycopy(response_packet, offset, b, 0, 7);
					if(Arrays.equals(b, statusHeader)) {
						// On a match the 9 status bytes start 14 bytes past the window start, and
						// InitCommands.parseStatus decodes them into status.
						offset += 14;
						System.arraycopy(response_packet, offset, status.raw, 0, 9);
						status.length = 9;
						InitCommands.parseStatus(status);
						lastStatus = (PrinterStatus) status.clone();
						return lastStatus;
					} else {
						offset++;
						packet_length--;
					}
				}
			} catch (SocketTimeoutException e) {
			} catch (IOException e) {
				throw new PrinterException(e.getMessage(), 0);
			} finally {
				udpSocket.close();
			}
			//波を少しずらし,300〜599ms
			Random r = new Random();
			int time_wait = r.nextInt(300)+300;
			try {
				Thread.sleep(time_wait);
			} catch(InterruptedException e) {
			}
		} while(startTime + 10000 > System.currentTimeMillis());
		// Timeouts and unmatched replies fall through to a retry, so this line is reached only
		// after 10 seconds without a parsed status.
		throw new PrinterException("Couldn't get printer status because device is busy.", 0);
	}
	
	/**
	 * Copies bytes already buffered on the TCP stream into response, up to 512, and returns how
	 * many. It stops as soon as available() reports nothing, and returns 0 when response is
	 * shorter than 512, when reconnecting fails with a PrinterException, or when an I/O error
	 * occurs.
	 */
	public final synchronized int readAvailable(byte[] response) {
		if(response.length < 512)
			return 0;
		if(!dataSocket.isConnected()) {
			try {
				connect();
			} catch (Exception e1) {
				// connect() throws PrinterException without declaring it
				if (e1 instanceof PrinterException)
					return 0;
				throw e1;
			}
		}
		int index = 0;
		try {
			// index accumulates the bytes read, and the 512 cap matches the minimum buffer length
			// checked above.
			while(512 - index > 0) {
				if(dataIn.available() != 0)
					index += dataIn.read(response, index, 512 - index);
				else 
					break;
			}
		} catch (IOException e) {
			// Bytes read before the failure stay in response but are not counted.
			return 0;
		}
		return index;
	}		

	/**
	 * Waits for a start-number reply to command 22, then polls until the print end counter reaches
	 * zero, acknowledging each reply. The start number may also raise timeout for
	 * waitForCompletion().
	 */
	@Override
	public final synchronized PrinterStatus waitForPaperRemoval() throws PrinterException {
		PrinterStatus status = readStatus();
		if(status.offline) {
			throw new PrinterException("Failed because printer is offline.", 0);
		}
		try {
			write(22, new byte[]{});
		} catch (PrinterException e) {
			throw new PrinterException(e.getMessage(), 0);
		}
		long startTime = System.currentTimeMillis();
		byte[] tempData = new byte[512];
		int size = 0;
		int offset = 0;
		int tempSize = 0;
		boolean flag = false;
		try {
			//PrintStartNo が返ってくるまで
			do {
				// Bytes are appended at size, and offset counts the appended bytes not yet
				// scanned, so size - offset is the scan position.
				if(dataIn.available() > 0) {
					tempSize = dataIn.read(tempData, size, tempData.length - size);
					size += tempSize;
					offset += tempSize;
				}
				while(offset >= 7) {
					// Matches a 7-byte reply whose byte 4 is not checked. For example, with size
					// 10 and offset 10 the window starts at index 0 and moves to index 1 after a
					// miss; scanning pauses at offset 6, so the last 6 bytes wait for more data.
					if(tempData[size-offset] == 0x1B
							&& tempData[size-offset + 1] == 0x23
							&& tempData[size-offset + 2] == 0x2C
							&& tempData[size-offset + 3] == 0x31
							&& tempData[size-offset + 5] == 0x0A
							&& tempData[size-offset + 6] == 0x00) {
						flag = true;
						break;
					} else {
						offset--;
						if(offset == 6)
							break;
					}
				}
				if(flag)
					break;
				// The 10-second limit counts from the first write and is checked once per 100 ms
				// poll.
				if(System.currentTimeMillis() - startTime > 10000)
					throw new TimeoutException("There was no response of the device within the timeout period.");
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {}
			} while(true);
		} catch (IOException e1) {
			throw new PrinterException(e1.getMessage(), 0);
		} catch (TimeoutException e1) {
			throw new PrinterException(e1.getMessage(), 0);
		}
		byte[] start_no = new byte[1];
		// The unchecked byte 4 of the matched reply is what InitCommands.parseTimeout receives,
		// with 10000 as its default.
		start_no[0] = tempData[size - offset + 4];
		int printEndObtained = InitCommands.parseTimeout(10000, start_no);
		// A zero result leaves timeout unchanged.
		if(printEndObtained != 0) {
			timeout = printEndObtained;
		}
		write(22, new byte[]{});
		byte[] resp = new byte[512];
		byte[] initialData = new byte[]{};
		startTime = System.currentTimeMillis();
		int respSize = 0;
		do {
			respSize = this.readAvailable(resp);
			// Fewer than 8 buffered bytes are left for a later poll; readAvailable's 0 on failure
			// also ends up here.
			if(respSize >= 8) {
				int printEndCount = InitCommands.getPrintState(resp);
				// A zero count is acknowledged with 0x06 and ends the wait, returning the most
				// recently read status; any other count is acknowledged and polling continues.
				if(printEndCount == 0) {
					write(0x06, new byte[]{});
					return status;
				} else {
					write(0x06, initialData);
				}
			}
			// Status is read again on every poll so that an offline printer ends the wait early.
			status = readStatus();
			if(status.offline) {
				throw new PrinterException("Failed because printer is offline before Print End counter is zero.", 0);
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} while (System.currentTimeMillis() - startTime <= 10000);
		throw new PrinterException("There was no response of the printer within the timeout period.", 0);
	}

	/**
	 * Sends 0x12 and polls every 200 ms for an 8-byte completion reply, waiting 10 seconds, or
	 * timeout if that is longer.
	 */
	@Override
	public final PrinterStatus waitForCompletion() throws PrinterException {
		write(0x12, new byte[]{});
		byte[] data = new byte[512];
		byte[] initialData = new byte[]{};
		int timeToWait = 10000;
		if(timeout > 10000)
			timeToWait = timeout;
		long startTime = System.currentTimeMillis();
		do {
			PrinterStatus status = readStatus();
			if(status.offline) {
				throw new PrinterException("Failed because printer is offline before Print End counter is updated.", 0);
			}
			int available = readAvailable(data);
			int offset = 0;
			// available counts the bytes remaining from offset in this poll's data, and at least 8
			// must remain to test a frame.
			while (available >= 8) {
				// Frames whose first 7 bytes match the masked pattern are skipped by a length
				// built from bits of the first byte.
				if ((data[offset] & 0x91) == 0x01
						&& (data[offset + 1] & 0x91) == 0x80
						&& (data[offset + 2] & 0x91) == 0x00
						&& (data[offset + 3] & 0x91) == 0x00
						&& (data[offset + 4] & 0x91) == 0x00
						&& (data[offset + 5] & 0x91) == 0x00
						&& (data[offset + 6] & 0x91) == 0x00) {
					// Example: a first byte of 0x2F passes the mask and gives (0x20 >> 2) + (0x0E
					// >> 1) = 8 + 7 = 15 bytes skipped; a first byte of 0x01 gives 0, which is
					// raised to 1 so the scan always advances.
					int proLength = ((data[offset] & 0x20) >> 2)
							+ ((data[offset] & 0x0E) >> 1);
					if (proLength < 1)
						proLength = 1;
					offset += proLength;
					available -= proLength;
				} else if (data[offset] == 0x1B
						&& data[offset + 1] == 0x1D
						&& data[offset + 2] == 0x03
						&& data[offset + 3] == 0x00
						&& data[offset + 4] == 0x00
						&& data[offset + 5] == 0x00
						&& data[offset + 7] == 0x00) {
					// Byte 6 equal to 1 returns the status read in this poll; any other value is
					// acknowledged, and the rest of this buffer is dropped until the next poll.
					if (data[offset + 6] == 0x01) {
						return status;
					} else {
						write(0x06, initialData);
						break;
					}
				} else {
					offset++;
					available--;
				}
			}
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} while (System.currentTimeMillis() - startTime <= timeToWait);
		// Reached when the time limit passes without a completion frame.
		throw new PrinterException("There was no response of the printer within the timeout period.", 0);
	}
}
