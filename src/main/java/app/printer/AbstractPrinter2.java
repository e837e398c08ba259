/*
 * Manages a TCP connection to a network printer, with UDP probing and discovery, and parses the
 * printer's status and response frames. The constructor reads semicolon-separated options to set
 * the model, socket flags and port hints, then calls connect. connect may probe the host over UDP,
 * opens the data socket and waits for the printer to speak first. write and read carry data over
 * that socket. read and parseAbsStatus share the fields buffer, bufferLength, readOffset,
 * absRemaining and absPending to put together multi-frame responses. pollStatus reads status from
 * the data stream or from a short-lived second connection to port 9101, and the wait methods loop
 * over it under time limits.
 */
package app.printer;

import lombok.SneakyThrows;
import text.TextUtil;
import util.InitCommands;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.TimeoutException;

public class AbstractPrinter2 extends AbstractPrinter 
{
	/**
	 * connect and pollStatus drop the first four characters to get the host, so the value must
	 * carry a four-character prefix such as the "TCP:" that discoverAt builds.
	 */
	public final String address;
	/**
	 * Opened by connect and reopened by write, read and pollStatus whenever isConnected reports
	 * false; close shuts it down and releases it.
	 */
	public Socket dataSocket;
	public DataOutputStream dataOut;
	public DataInputStream dataIn;
	/**
	 * Bytes received but not yet handed out by read; readOffset is the next byte to copy and
	 * bufferLength is the count still unread.
	 */
	public byte[] buffer;
	public String model = "StarLine";
	public String mode = "";
	public String version = "";
	/**
	 * Set by probeAddress for one reported mode. It makes connect send an extra write and skip
	 * waiting for the printer's first bytes, and it makes pollStatus drain and re-request before
	 * parsing.
	 */
	public boolean needsFlush = false;
	/**
	 * Counts consecutive status reads in pollStatus when an explicit port was parsed, so that one
	 * call reads at most two frames.
	 */
	public int idleCount = 0;
	/**
	 * Zero means undetermined. parseOptions, the constructor's NotUseUdp case or probeAddress fill
	 * it in. A value of 9101 without portGiven sends status polling to the separate status
	 * connection.
	 */
	public int port = 0;
	public boolean keepAlive = false;
	public boolean tcpNoDelay = true;
	/**
	 * True only after parseOptions parsed a port number. connect then connects to that port
	 * instead of 9100 and skips UDP timing.
	 */
	public boolean portGiven = false;
	public boolean noUdp = false;
	/**
	 * Set by connect on each call. True when the timeout option was present and no explicit port
	 * was given, which allows repeated connection retries until the time budget runs out.
	 */
	public boolean udpReachable = false;
	/**
	 * Returned by pollStatus. It starts offline and changes only when a status frame passes its
	 * checks, so a poll that parses nothing returns the previous value.
	 */
	public PrinterStatus lastStatus;
	public Socket statusSocket;
	public DataOutputStream statusOut;
	public DataInputStream statusIn;
	/**
	 * Milliseconds. It defaults to 10000, setLongTimeout raises it and waitForSignature may
	 * replace it. Within this class it is read only by waitForCompletion, which enforces a floor
	 * of 10000.
	 */
	public int timeout;
	public final String options;
	public int readOffset = 0;
	public int bufferLength = 0;
	/**
	 * True while a multi-frame response announced by parseAbsStatus still has bytes to come; read
	 * then keeps waiting for data instead of returning 0.
	 */
	public boolean absPending = false;
	/**
	 * Bytes still expected for the pending response; read loops on new frames while it is
	 * positive.
	 */
	public int absRemaining = 0;

	public AbstractPrinter2(String address, String options)
	{
		String[] options_ary;
		
		// Set address
		this.address = address;
		this.options = options;
		this.timeout = 10000;
		// Create status
		lastStatus = new PrinterStatus();
		lastStatus.offline = true;
		// Options that contain "PORTABLE" in any case are parsed one token at a time;
		// single-character tokens act as toggles, and every token also goes through parseOptions.
		if (options.toUpperCase(Locale.US).contains("PORTABLE")) {
			for (String opt : options.split(";")) {
				// Toggle
				if (opt.length() == 1) {
					if (opt.equals("")) {
						keepAlive = true;
					} else if (opt.equals("")) {
						tcpNoDelay = false;
					} else if (opt.equals("")) {
					}
				}
				parseOptions(opt);
			}
		} else {
			// Without "PORTABLE", the flags are found by substring search over the whole option
			// string, and the model is chosen once: ESCPOS if that word appears in any case,
			// otherwise StarLine.
			keepAlive = options.contains("");
			tcpNoDelay = !options.contains("");
			if(options.contains("")) {}
			if (options.toUpperCase(Locale.US).contains("ESCPOS")) {
				model = "ESCPOS";
			} else {
				model = "StarLine";
			}
			options_ary = options.split(";");
			for (String opt : options_ary) {
				parseOptions(opt);
				// parseOptions runs first for each token. An exact NotUseUdp token then turns off
				// the UDP probe in connect and sets port 9101, which routes StarLine status
				// through the status connection.
				if (opt.equals("NotUseUdp")) {
					noUdp = true;
					port = 9101;
				}
			}
		}
		// Open
		connect();
	}

	/**
	 * Starts one DiscoveryThread per local address; they share the exception list, the device list
	 * and a lock object. It joins every thread, ignoring interrupts, and then returns the devices.
	 * It throws the first recorded exception only when no device was found.
	 */
	public static ArrayList searchPrinters() throws PrinterException 
	{
		ArrayList<Thread> threads = new ArrayList<>();
		Object lockobj = new Object();
		ArrayList exceptions = new ArrayList();
		ArrayList devices = new ArrayList();
		for (InetAddress ipAddress : InitCommands.getLocalAddresses()) 
		{
			Thread thread = new DiscoveryThread(ipAddress,exceptions,lockobj,devices);
			thread.start();
			threads.add(thread);
		}
		for (Thread thread : threads) {
			try {
				thread.join();
			} catch (InterruptedException e) {
			}
		}
		if (devices.size() != 0 || exceptions.size() <= 0) {
			return devices;
		}
		throw ((PrinterException) exceptions.get(0));
	}

	/**
	 * Runs two discovery passes from the given local address, or from any address when it is null.
	 * Each pass broadcasts one packet to UDP port 22222 and collects replies until the 3-second
	 * receive timeout fires. The second pass adds only devices whose hardware text was not already
	 * seen.
	 */
	public static ArrayList discoverAt(InetAddress ipAddress) 
			throws PrinterException {
		byte[] INIT = new byte[] {};
		ArrayList<PrinterInfo> devices = new ArrayList<>();
		DatagramSocket UDPSocket = null;
		boolean retried = false;
		for(int cnt = 0; cnt < 2; ++cnt) {
			try {
				if(ipAddress == null) {
					UDPSocket = new DatagramSocket();
				} else {
					UDPSocket = new DatagramSocket(0, ipAddress);
				}
				InetAddress IPAddress = InetAddress.getByName("");
				DatagramPacket outPacket = new DatagramPacket(INIT,
						28, IPAddress, 22222);
				UDPSocket.send(outPacket);
				byte[] receiveData;
				DatagramPacket inPacket;
				long startTime = System.currentTimeMillis();
				while(true) {
					receiveData = new byte[1024];
					inPacket = new DatagramPacket(receiveData, receiveData.length);
					UDPSocket.setSoTimeout(3000);
					UDPSocket.receive(inPacket);
					// The device's IPv4 address comes from reply bytes 88 to 91, each masked to 0
					// through 255 and joined with dots; for example, bytes c0 a8 00 0a give
					// 192.168.0.10.
					String ipa = Integer.toString((receiveData[88] & 0xff)) + ".";
					ipa += Integer.toString((receiveData[89] & 0xff)) + ".";
					ipa += Integer.toString((receiveData[90] & 0xff)) + ".";
					ipa += Integer.toString((receiveData[91] & 0xff));
					String str = "TCP:" + ipa;
					if (ipa.equals("0.0.0.0")) {
						if (System.currentTimeMillis() - startTime > 3000) {
							break;
						}
					}
					else {
						// The hardware text is built from reply bytes 78 to 83 joined by colons;
						// this is the value compared against getMac when removing duplicates on
						// the second pass.
						String hw = String.format("", (receiveData[78] & 0xff));
						hw += ":";
						hw += String.format("", (receiveData[79] & 0xff));
						hw += ":";
						hw += String.format("", (receiveData[80] & 0xff));
						hw += ":";
						hw += String.format("", (receiveData[81] & 0xff));
						hw += ":";
						hw += String.format("", (receiveData[82] & 0xff));
						hw += ":";
						hw += String.format("", (receiveData[83] & 0xff));
						// read modelname
						int dp = 0;
						// Scans at most 64 bytes from offset 204 for a NUL terminator; for
						// example, bytes 41 42 43 00 give dp = 3 and a three-character name.
						for(dp = 0; dp < 64 && receiveData[204 + dp] != 0x00; dp++);
						String modelname = new String(receiveData, 204, dp);

						boolean hit = false;
						if(retried) {
							Iterator it = devices.iterator();
							while(it.hasNext()) {
								if(((PrinterInfo)it.next()).getMac().equals(hw))
									hit = true;
							}
						}
						if(hit == false)
							devices.add(new PrinterInfo(str, hw, ""));
					}
				}
			} catch(SocketTimeoutException e) {
			} catch(SocketException e) {
				throw new PrinterException(e.getMessage());
			} catch(UnknownHostException e) {
				throw new PrinterException(e.getMessage());
			} catch(IOException e) {
				throw new PrinterException(e.getMessage());
			} finally {
				// Each pass closes its own socket, so the second pass binds a fresh one.
				if(UDPSocket != null) {
					UDPSocket.close();
				}
			}
			retried = true;
		}
		return devices;
	}

	public synchronized PrinterStatus readStatus() throws PrinterException
	{
		return pollStatus();
	}

	@Override
	public final synchronized String getAddress() {
		return address;
	}

	/**
	 * Clears the pending-response state first so a later read starts clean. It then half-closes
	 * output and drains input until end of stream, or until the 2-second read timeout throws. The
	 * streams and socket are closed whatever failed along the way.
	 */
	@Override
	public final synchronized void close()
	{
		// clear variable for ABS
		buffer = null;
		absRemaining = 0;
		absPending = false;
		
		try {
			// Shutdown all input
			dataSocket.setSoTimeout(2000);
			dataOut.flush();
			// Shutting down output lets the printer see end of stream and finish, so the drain
			// loop below can reach -1 instead of always waiting for the timeout.
			try { dataSocket.shutdownOutput(); } catch (IOException ignored) {}
			byte[] buf = new byte[200];
			while (dataIn.read(buf, 0, buf.length) >= 0);
			try { dataSocket.shutdownInput(); } catch (IOException ignored) {}
		} catch (IOException ignored) {} finally {
			if (dataIn != null) try { dataIn.close(); } catch (IOException ignored) {} 
			if (dataOut != null) try { dataOut.close(); } catch (IOException ignored) {}
			if (dataSocket != null) try { dataSocket.close(); } catch (IOException ignored) {}
		}
	}

	/**
	 * Sends the bytes in pieces of at most 1024. For send_size 2500 the pieces are 1024, 1024 and
	 * then 452, because chunk_size shrinks once fewer than 1024 bytes remain. Any I/O error
	 * becomes a generic write failure.
	 */
	@Override
	public final synchronized void write(int send_size, byte[] send_buffer) throws PrinterException 
	{
		try {
			// Check socket
			if (!dataSocket.isConnected()) {
				connect();
			}
			// Send
			if (1024 < send_size) {
				int last_start = 0;
				int chunk_size = 1024;
				while (last_start < send_size) {
					dataOut.write(send_buffer, last_start, chunk_size);
					last_start += chunk_size;
					int left = send_size - last_start;
					if (left < 1024) {
						chunk_size = left;
					}
				}
			} else {
				dataOut.write(send_buffer, 0, send_size);
			}
		} catch (IOException e) {
			throw new PrinterException("Failed to write", 0);
		}
	}

	/**
	 * First returns bytes already buffered. Otherwise it reads one frame: a 7-byte header that
	 * matches the status mask goes to parseAbsStatus, and anything else is stored by
	 * readRemainder. It repeats while a multi-frame response still needs bytes, then loops back to
	 * hand out what was buffered.
	 */
	@Override
	public final synchronized int read(byte[] receive_buffer, int start, int size) 
			throws PrinterException 
	{
		try {
			// Check socket
			if (!dataSocket.isConnected()) {
				connect();
			}
			// Receive
			while (size > 0) {
				if (bufferLength > 0) {
					// The copy is capped at what is buffered. For example, with 10 buffered bytes
					// and size 4, it copies 4, readOffset advances to 4 and 6 remain for the next
					// call.
					if (bufferLength < size) {
						size = bufferLength;
					}
					for (int i = 0; i < size; i++) {
						receive_buffer[start + i] = buffer[readOffset+i];
					}
					readOffset += size;
					bufferLength -= size;
					// initialize check variable
					if (size > 0) {
						// Once the buffer is fully consumed, the response is finished and all
						// pending state is reset.
						if (bufferLength == 0) {
							buffer = null;
							absRemaining = 0;
							absPending = false;
						}
					}
					return size;
				}
				long start_time = System.currentTimeMillis();
				do {
					byte[] buf = new byte[200];
					int data_length = dataIn.available();
					// With nothing available, it returns 0 at once unless a response is pending.
					// In that case it polls without sleeping and gives up after 10 seconds.
					if (data_length == 0) {
						if (absPending) {
							if (10000 < System.currentTimeMillis() - start_time) {
								throw new IOException("There was no response of the device within the timeout period.");
							}
						} else {
							return 0;
						}
					} else {
						int offset = dataIn.read(buf, 0, 7);
						// The status mask requires byte 0 to have bit 0 set and bit 4 clear, byte
						// 1 to have bit 7 set and bits 4 and 0 clear, and bytes 2 to 6 to have
						// bits 7, 4 and 0 clear.
						if (offset == 7 && (buf[0] & 0x11) == (0x01 & 0x11) && (buf[1] & 0x91) == (0x80 & 0x91)
								&& (buf[2] & 0x91) == (0x00 & 0x91) && (buf[3] & 0x91) == (0x00 & 0x91) && (buf[4] & 0x91) == (0x00 & 0x91)
								&& (buf[5] & 0x91) == (0x00 & 0x91) && (buf[6] & 0x91) == (0x00 & 0x91)) {
							try {
								parseAbsStatus(buf);
							} catch (AbsException e) {
								// initialize check variable
								buffer = null;
								absRemaining = 0;
								absPending = false;
								return 0;
							}
						} else {
							readRemainder(offset, buf);
						}
					}
				} while (absRemaining > 0);
			}
		} catch (IOException e) {
			// initialize check variable
			buffer = null;
			absRemaining = 0;
			absPending = false;
			throw new PrinterException("Failed to read", 0);
		}
		// Reached only when size is zero or negative on entry.
		return 0;
	}

	/**
	 * Requires an online printer and, for StarLine, the checkedBlock capability. It runs the
	 * firmware check, sends the request commands and then polls until paper is gone or print state
	 * reports idle. Both branches time out after 10 seconds, and it returns the last status
	 * polled.
	 */
	@Override
	public synchronized PrinterStatus waitForPaperRemoval() throws PrinterException {
		byte[] command = null;
		PrinterStatus ret_status;
		try {
			// Poll printer status
			ret_status = readStatus();
			// Connected?
			if (ret_status.offline) {
				throw new PrinterException("Printer is offline", 0);
			} else if ("StarLine".equals(model) && !ret_status.checkedBlock) {
				throw new PrinterException("Checked block is not available for this printer", 0);
			} else {
				try {
					// checkFirmware may block reading the printer's signature and may change
					// timeout before the paper commands are sent.
					this.checkFirmware();
				} catch (PrinterException pe) {
					throw new PrinterException(pe.getMessage(), 0);
				}
				if ("StarLine".equals(model)) {
					command = new byte[] {};
				} else {
					command = new byte[] {};
				}
				this.write(command.length, command);
				// Send Command
				int data_length = 0;
				if ("StarLine".equals(model)) {
					if (ret_status.checkedBlock) {
						command = new byte[] {};
					} else {
						throw new PrinterException("Checked block is not available for this printer", 0);
					}
				} else if ("ESCPOS".equals(model)) {
					command = new byte[] {};
				} else {
					command = null;
				}
				this.write(command.length, command);
				long start_time = System.currentTimeMillis();
				if ("StarLine".equals(model)) {
					byte[] check_cmd;
					data_length = 1;
					check_cmd = new byte[] {};
					this.write(data_length, check_cmd);
					while (true) {
						// StarLine loop, polled every 200 ms. It finishes when state is 1 and no
						// paper is present. Past 10 seconds the message depends on whether paper
						// is still there.
						ret_status = pollStatus();
						if (ret_status.offline) {
							throw new PrinterException("Printer is offline", 0);
						} else if (ret_status.state == 1 && (!ret_status.paperPresent)) {
							break;
						} else {
							try {
								Thread.sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							long tmp_time = System.currentTimeMillis();
							// check timeout
							if (ret_status.paperPresent) {
								if(tmp_time - start_time > 10000) {
									throw new PrinterException("Paper was not removed.", 0);
								}
							} else {
								if(tmp_time - start_time > 10000) {
									throw new TimeoutException("There was no response of the printer within the timeout period.");
								}
							}
						}
					}
				} else {
					byte[] check_cmd;
					byte[] buf = new byte[10];
					// request status 1
					data_length = 6;
					check_cmd = new byte[] {};
					this.write(data_length, check_cmd);
					while (true) {
						// ESC/POS loop. A reply of at least 8 bytes is passed to getPrintState,
						// and 0 ends the wait; any other value re-sends the request. Each turn
						// also polls status so that an offline printer fails at once.
						int read_size = this.read(buf, 0, buf.length);
						if (8 <= read_size) {
							int printing = InitCommands.getPrintState(buf);
							if (printing == 0) {
								break;
							}
							// request status 1
							this.write(data_length, check_cmd);
						}
						ret_status = pollStatus();
						if (ret_status.offline) {
							throw new PrinterException("Printer is offline", 0);
						}
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						long tmp_time = System.currentTimeMillis();
						// check timeout
						if (tmp_time - start_time > 10000) {
							throw new TimeoutException("There was no response of the printer within the timeout period.");
						}
					}
				}
				// request status 2
				data_length = 6;
				// After the wait, one more request is sent whose reply is not read here.
				command = new byte[] {};
				this.write(data_length, command);
			}
		} catch (TimeoutException e) {
			throw new PrinterException(e.getMessage(), 0);
		}
		// Build status
		return ret_status;
	}

	/**
	 * Sends a completion request and then waits until the printer reports that the job is done.
	 * Unlike waitForPaperRemoval it is not synchronized, so only each call it makes holds the
	 * lock.
	 */
	@Override
	public PrinterStatus waitForCompletion() throws PrinterException {
		PrinterStatus ret_status;
		try {
			byte[] read_buf;
			int command_length = 0;
			byte[] command = null;
			if ("StarLine".equals(model)) {
				// completion status reference
				command = new byte[] { (byte) 0x17 };
			} else if ("ESCPOS".equals(model)) {
				// completion status reference
				command = new byte[] {};
			}
			this.write(command.length, command);
			// request status 2
			command_length = 6;
			command = new byte[] {};
			this.write(command_length, command);
			int max_timeout = timeout;
			// The wait is never shorter than 10 seconds. After setLongTimeout it is 300000 ms,
			// about five minutes.
			if (max_timeout <= 10000) {
				max_timeout = 10000;
			}
			long start_time = System.currentTimeMillis();
			ret_status = pollStatus();
			if ("StarLine".equals(model)) {
				while (true) {
					// Poll printer status
					ret_status = pollStatus();
					// Connected?
					if (!ret_status.offline) {
						// For StarLine, state 2 means done. Going offline also ends the loop and
						// returns that offline status instead of throwing.
						if (ret_status.state == 2) {
							break;
						} else {
							try {
								Thread.sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							// check timeout
							if (System.currentTimeMillis() - start_time > max_timeout) {
								throw new TimeoutException("There was no response of the printer within the timeout period.");
							}
						}
					} else {
						break;
					}
				}
			} else {
				read_buf = new byte[10];
				// Completion status reference
				command_length = 6;
				command = new byte[] {};
				this.write(command_length, command);
				while (true) {
					int read_size = this.read(read_buf, 0, read_buf.length);
					// For ESC/POS, a print state of 1 ends the wait; any other state re-sends the
					// request. An offline poll ends the loop without an error.
					if (8 <= read_size) {
						int status = InitCommands.getPrintState(read_buf);
						if (status == 1) {
							break;
						}
						// printer running
						// request status 1
						this.write(command_length, command);
					}
					ret_status = pollStatus();
					// Connected?
					if (ret_status.offline) {
						break;
					}
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (System.currentTimeMillis() - start_time > max_timeout) {
						throw new TimeoutException("There was no response of the printer within the timeout period.");
					}
				}
			}
			return ret_status;
		} catch (TimeoutException e) {
			throw new PrinterException(e.getMessage(), 0);
		}
	}

	/**
	 * Only waitForCompletion reads timeout, so this lengthens just that wait.
	 */
	@Override
	public final void setLongTimeout() {
		// Long Timeout
		timeout = 300000;
	}
	
	/**
	 * Opens the data socket within a time budget taken from the options. It may first probe the
	 * host over UDP and fails if no reply comes. It connects to the parsed port, or to 9100 when
	 * none was parsed, and retries connection errors. After connecting it normally waits until the
	 * printer sends bytes before returning.
	 */
	@SneakyThrows
	public synchronized void connect() 
	{		
		long start_time = System.currentTimeMillis();
		int net_timeout = InitCommands.getTimeoutOption(options, 10000);
		// A timeout option of -1, or an explicit port, fixes the budget at 10000 ms and turns off
		// the extended retry mode.
		if (net_timeout == -1 || portGiven) {
			net_timeout = 10000;
			udpReachable = false;
		} else {
			udpReachable = true;
		}
		String host = address.substring(4);
		// Determine TCP port
		boolean available = true;
		if (!noUdp) {
			if (port == 0) {
				// The probe runs only when the port is still undetermined. It may set port, mode,
				// version and needsFlush, but the data connection below still uses 9100 unless a
				// port was parsed.
				available = probeAddress(host,net_timeout);
			} else if (port < 9100 || 9109 < port) {
				throw new PrinterException("Not supported port number", 0);
			}
		}
		int tcp_port;
		if (portGiven) 
			tcp_port = port;
		else
			tcp_port = 9100;
		if (!available) {
			throw new PrinterException("Printer is power off.", 0);
		}
		// The first failure always sleeps 100 ms and retries. Later failures retry only in
		// udpReachable mode, sleeping up to 1000 ms each time, and fail as busy once the budget is
		// used up. Without that mode the second failure throws at once.
		int retries = 1;
		while (true) {
			// Each attempt gets only the budget left. For example, with 10000 ms and 3200 ms
			// already spent, this attempt may take at most 6800 ms.
			int connect_timeout = net_timeout - (int) (System.currentTimeMillis() - start_time);
			if (connect_timeout <= 0) {
				break;
			}
			try {
				// Make socket
				InetSocketAddress address = new InetSocketAddress(host, tcp_port);
				// try connect
				dataSocket = new Socket();
				dataSocket.setSoTimeout(10000);
				dataSocket.setKeepAlive(keepAlive);
				dataSocket.setTcpNoDelay(tcpNoDelay);
				dataSocket.setReuseAddress(true);
				dataSocket.connect(address, connect_timeout);
				dataOut = new DataOutputStream(dataSocket.getOutputStream());
				dataIn = new DataInputStream(dataSocket.getInputStream());
			} catch (UnknownHostException e) {
				throw new PrinterException("Cannot connect to printer", 0);
			} catch (IOException e) {
				if (udpReachable || retries != 0) {
					int left_time;
					if (udpReachable && retries <= 0) {
						// Time out?
						left_time = net_timeout - ((int) (System.currentTimeMillis() - start_time));
						left_time = Math.min(1000, left_time);
						if (left_time > 0) {
							try {
								Thread.sleep(left_time);
							} catch (InterruptedException e1) {
							}
						} else {
							throwPortBusy(tcp_port);
						}
					} else {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e1) {
						}
					}
				} else {
					if (!portGiven) {
						throwPortBusy(tcp_port);
					} else {
						throw new PrinterException(e.getMessage(), 0);
					}
				}
				retries--;
				continue;
			}
			if (needsFlush) {
				try {
					dataOut.write(new byte[] {});
				} catch (IOException e) {
					close();
					throw new PrinterException("TCP Port " + Integer.toString(tcp_port) + " is busy.", 0);
				}
			}
			if ("ESCPOS".equals(model)) {
				try {
					dataOut.write(new byte[] {});
				} catch (IOException e) {
					close();
					throw new PrinterException("TCP Port " + Integer.toString(tcp_port) + " is busy.", 0);
				}
			}
			// Unless the status port or the flush mode is in use, the connection counts as ready
			// only once the printer has sent data. It checks every 100 ms and reports the port
			// busy if the budget runs out first.
			if (port != 9101 && !needsFlush) {
				// Wait until the printer sends data
				while (true) {
					try {
						int available_length = dataIn.available();
						if (available_length != 0) {
							break;
						}
					} catch (IOException e1) {
						close();
						throw new PrinterException("TCP Port " + Integer.toString(tcp_port) + " is busy.", 0);
					}
					int left_time = net_timeout - ((int) (System.currentTimeMillis() - start_time));
					if (left_time > 0) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
						}
					} else {
						// Time out?
						close();
						throw new PrinterException("TCP Port " + Integer.toString(tcp_port) + " is busy.", 0);
					}
				}
			}
			return;
		}
		// Reached only when the budget was used up before an attempt could start.
		throwPortBusy(tcp_port);
	}

	/**
	 * Sends a status request on the data socket and then parses what comes back. For StarLine,
	 * frames read from the data stream are parsed, and when port is 9101 with no explicit port
	 * they are discarded and status comes from a new connection to 9101. For ESCPOS that
	 * connection is always used. It returns lastStatus.
	 */
	public final synchronized PrinterStatus pollStatus() throws PrinterException 
	{
		// Send Command
		PrinterStatus status = new PrinterStatus();
		// Check socket
		if (!dataSocket.isConnected()) {
			connect();
		}
		int data_length = 1;
		byte[] command = new byte[] {};
		write(data_length, command);
		byte[] tmp_buf;
		int read_size;
		try {
			if ("StarLine".equals(model)) {
				while (true) {
					boolean availableStatus;
					if (portGiven) {
						// With an explicit port, the first check always reads, possibly blocking
						// for the 10-second socket timeout. A second frame is read only if data is
						// already waiting, and the counter then resets so that one call reads at
						// most two frames.
						if (idleCount >= 2) {
							idleCount = 0;
							availableStatus = false;
						} else if (dataIn.available() == 0 && idleCount != 0) {
							idleCount = 0;
							availableStatus = false;
						} else {
							idleCount++;
							availableStatus = true;
						}
					} else {
						if (needsFlush) {
							// Flush mode drains every buffered response through read, sends a
							// 3-byte request and then reads a status frame unconditionally.
							byte[] buf = new byte[1024];
							while (read(buf, 0, buf.length) != 0);
							write(3, new byte[] {});
							availableStatus = true;
						} else {
							availableStatus = dataIn.available() > 0;
						}
					}
					if (availableStatus) {
						// Here the data stream carries no usable status, so waiting bytes are
						// thrown away until none remain, and the status connection below supplies
						// the answer.
						if (port == 9101 && !portGiven) {
							dataIn.read(status.raw,0,status.raw.length);
							continue;
						} else {
							read_size = dataIn.read(status.raw,0,7);
							if (read_size != 7) {
								throw new PrinterException("Failed to get status");
							}
							status.length = 7;
							// getStatusLength maps the first header byte to the full frame length;
							// 0 means an unknown first byte and raises the formatted error below.
							// A length outside 7 to raw.length is rejected before reading the
							// rest.
							int info_len = InitCommands.getStatusLength(status.raw[0]);
							if (info_len != 0) {
								if (info_len < 7 || info_len > status.raw.length) {
									throw new PrinterException("Failed to get status");
								}
								read_size = dataIn.read(status.raw, status.length, info_len - 7);
								if (read_size != info_len - 7) {
									throw new PrinterException("Failed to get status");
								}
								status.length += read_size;
								// Parameters
								if ((status.raw[1] & 0x80) == 0x80) {
									tmp_buf = new byte[200];
									read_size = dataIn.read(tmp_buf, 0, 2);
									if (read_size != 2) {
										throw new PrinterException("Failed to get status");
									} else {
										// The parameter block size is big-endian. For example,
										// bytes 01 2c give 300, which is larger than 200, so a
										// bigger scratch buffer is allocated. The parameters are
										// read only to skip them.
										int param_size = ((tmp_buf[0] & 0x00ff) << 8) + ((tmp_buf[1] & 0x00ff) << 0);
										if (param_size > 0) {
											if (param_size > tmp_buf.length) {
												tmp_buf = new byte[param_size];
											}
											dataIn.readFully(tmp_buf, 0, param_size);
											read_size = param_size;
											if (read_size != param_size) {
												throw new PrinterException("Failed to get status");
											}
										}
									}
								}
							} else {
								String error_status;
								error_status = "Failed to get status. The first byte of the status(0x%02x) was an unexpected value.";
								throw new PrinterException(String.format(error_status, status.raw[0]));
							}
						}
						// Build status object
						InitCommands.parseStatus(status);
						lastStatus = (PrinterStatus) status.clone();
						// Without flush mode it loops to check for further frames, so the newest
						// frame waiting becomes lastStatus.
						if (!needsFlush) {
							continue;
						}
					}
					// Each poll opens, uses and closes a new connection to port 9101 with
					// 10-second connect and read timeouts.
					if (port == 9101 && !portGiven) {
						String host = address.substring(4);
						try {
							InetSocketAddress address = new InetSocketAddress(host, 9101);
							// try connect
							statusSocket = new Socket();
							statusSocket.setSoTimeout(10000);
							statusSocket.connect(address, 10000);
							statusOut = new DataOutputStream(statusSocket.getOutputStream());
							statusIn = new DataInputStream(statusSocket.getInputStream());
							byte[] statusRequestCommand = new byte[] {
									(byte) 0x32,
									0x00, 0x00, 0x00, 0x00,
									0x00, 0x00, 0x00, 0x00,
									0x00, 0x00, 0x00, 0x00,
									0x00, 0x00, 0x00, 0x00,
									0x00, 0x00, 0x00, 0x00,
									0x00, 0x00, 0x00, 0x00,
									0x00, 0x00, 0x00, 0x00,
									0x00, 0x00, 0x00, 0x00,
									0x00, 0x00, 0x00, 0x00,
									0x00, 0x00, 0x00, 0x00,
									0x00, 0x00, 0x00, 0x00,
									0x00, 0x00, 0x00, 0x00,
									0x00, 0x00};
							statusOut.write(statusRequestCommand, 0, statusRequestCommand.length);
							byte[] readStatusBuffer = new byte[264];
							int readStatusLength = statusIn.read(readStatusBuffer, 0, readStatusBuffer.length);
							// A reply of 7 or more bytes that passes the header mask is copied
							// into raw, cut to raw's size, and parsed. A reply that fails the mask
							// leaves lastStatus unchanged.
							if (7 <= readStatusLength) {
								if ((readStatusBuffer[0] & 0x11) == (0x01 & 0x11) && (readStatusBuffer[1] & 0x91) == (0x80 & 0x91)
										&& (readStatusBuffer[2] & 0x91) == (0x00 & 0x91) && (readStatusBuffer[3] & 0x91) == (0x00 & 0x91)
										&& (readStatusBuffer[4] & 0x91) == (0x00 & 0x91) && (readStatusBuffer[5] & 0x91) == (0x00 & 0x91)
										&& (readStatusBuffer[6] & 0x91) == (0x00 & 0x91)) {
									// Status
									if (readStatusLength > status.raw.length) {
										status.length = status.raw.length;
									} else {
										status.length = readStatusLength;
									}
									System.arraycopy(readStatusBuffer, 0, status.raw, 0, status.length);
									// Build status object
									InitCommands.parseStatus(status);
									lastStatus = (PrinterStatus) status.clone();
								}
							} else if(4 == readStatusLength) {
								// An exact 4-byte reply matching the 4-byte mask marks the
								// previous status online but still raises a read failure.
								if ((readStatusBuffer[0] & 0x90) == (0x10 & 0x90) && (readStatusBuffer[1] & 0x90) == (0x00 & 0x90)
										&& (readStatusBuffer[2] & 0x90) == (0x00 & 0x90) && (readStatusBuffer[3] & 0x90) == (0x00 & 0x90)) {
									lastStatus.offline = false;
								}
								throw new PrinterException("Failed to read status");
							} else {
								throw new PrinterException("Failed to read status");
							}
						} catch (UnknownHostException e) {
							throw new PrinterException("Cannot connect to printer");
						} catch (IOException e) {
							throw new PrinterException(e.getMessage());
						} finally {
							if (statusOut != null) {
								try { statusOut.close(); } catch (IOException ignored) {}
							}
							if (statusIn != null) {
								try { statusIn.close(); } catch (IOException ignored) {}
							}
							if (statusSocket != null) {
								try { statusSocket.close(); } catch (IOException ignored) {}
							}
						}
					}
					// The loop ends after a pass that read nothing, or after a frame parsed in
					// flush mode.
					break;
				}
			} else if ("ESCPOS".equals(model)) {
				String host = address.substring(4);
				try {
					InetSocketAddress address = new InetSocketAddress(host, 9101);
					// try connect
					statusSocket = new Socket();
					statusSocket.setSoTimeout(10000);
					statusSocket.connect(address, 10000);
					statusOut = new DataOutputStream(statusSocket.getOutputStream());
					statusIn = new DataInputStream(statusSocket.getInputStream());
					byte[] statusRequestCommand = new byte[] {
							(byte) 0x33
					};
					statusOut.write(statusRequestCommand, 0, statusRequestCommand.length);

					byte[] readStatusBuffer = new byte[4];
					int readStatusLength = statusIn.read(readStatusBuffer, 0, readStatusBuffer.length);
					// The 4-byte reply must have bit 4 set and bit 7 clear in byte 0, and bits 4
					// and 7 clear in bytes 1 to 3. Any other reply leaves lastStatus from an
					// earlier call.
					if (4 == readStatusLength) {
						if ((readStatusBuffer[0] & 0x90) == (0x10 & 0x90) && (readStatusBuffer[1] & 0x90) == (0x00 & 0x90)
								&& (readStatusBuffer[2] & 0x90) == (0x00 & 0x90) && (readStatusBuffer[3] & 0x90) == (0x00 & 0x90)) {
							// Status
							if (readStatusLength > status.raw.length) {
								status.length = status.raw.length;
							} else {
								status.length = readStatusLength;
							}
							System.arraycopy(readStatusBuffer, 0, status.raw, 0, status.length);
							// Build status object
							InitCommands.parseEscPosStatus(status);
							lastStatus = (PrinterStatus) status.clone();
						}
					}
				} catch (UnknownHostException e) {
					throw new PrinterException("Cannot connect to printer");
				} catch (IOException e) {
					throw new PrinterException(e.getMessage());
				} finally {
					if (statusOut != null) {
						try { statusOut.close(); } catch (IOException ignored) {}
					}
					if (statusIn != null) {
						try { statusIn.close(); } catch (IOException ignored) {}
					}
					if (statusSocket != null) {
						try { statusSocket.close(); } catch (IOException ignored) {}
					}
				}
			}
		} catch (IOException e) {
			throw new PrinterException("Failed to get status");
		}
		return lastStatus;
	}

	/**
	 * Continues a status frame whose 7 header bytes read has already placed in the 200-byte
	 * buffer. It reads the rest of the frame and, when parameters follow, reads a data block
	 * marked ":B" that comes in one of two layouts. It then either starts a multi-frame response,
	 * adds to one still pending, or makes the block the whole response. Any mismatch raises
	 * AbsException, which makes read discard the response.
	 */
	public final void parseAbsStatus(byte[] currentBuffer) throws AbsException, IOException {
		byte[] buf = currentBuffer;
		int read_size = 0;
		int info_len = InitCommands.getStatusLength(buf[0]);
		if (info_len != 0) {
			if (info_len < 7 || info_len > buf.length) {
				throw new AbsException("ABS not found");
			}
			// The header buffer is reused, so a frame length over 200 is rejected above instead of
			// overrunning it.
			read_size = dataIn.read(buf, 7, info_len - 7);
			if (read_size != info_len - 7) {
				throw new AbsException("ABS not found");
			} else {
				// Parameters
				if ((buf[1] & 0x80) == 0x80) {
					// From here on the buffer is overwritten: bytes 0 and 1 get the big-endian
					// parameter size and then the first 6 parameter bytes, and these locate the
					// marker and the data size.
					read_size = dataIn.read(buf, 0, 2);
					if (read_size != 2) {
						throw new AbsException("ABS not found");
					} else {
						int param_size = ((buf[0] & 0x00ff) << 8) + ((buf[1] & 0x00ff) << 0);
						if (param_size > 0) {
							// check ABS
							read_size = dataIn.read(buf, 0, 6);
							if (read_size != 6) {
								throw new AbsException("ABS not found");
							} else {
								// ":B"
								if (buf[2] == (byte) 0x3a && buf[3] == (byte) 0x42) {
									// The data size is big-endian, and one extra byte after the
									// data is read but never copied into the response.
									int data_size = ((buf[4] & 0x00ff) << 8) + ((buf[5] & 0x00ff) << 0);
									byte[] rbuf = new byte[data_size + 1];
									// Wait for 100ms
									for (int i = 0; i < 10; i++) {
										int size = dataIn.available();
										if (size < rbuf.length) {
											try {
												Thread.sleep(10); // sleep 10 ms
											} catch (InterruptedException ie) {
												ie.printStackTrace();
											}
										} else {
											break;
										}
									}
									read_size = dataIn.read(rbuf, 0, rbuf.length);
									if (read_size != rbuf.length) {
										throw new AbsException("ABS not found");
									} else {
										int cursol = -1;
										// not remaining read data
										if (!absPending) {
											// ESC GS ) L 0x03 0x00
											if (data_size >= 7
													&& rbuf[0] == (byte) 0x1b
													&& rbuf[1] == (byte) 0x1d
													&& rbuf[2] == (byte) 0x29
													&& rbuf[3] == (byte) 0x4c
													&& rbuf[4] == (byte) 0x03
													&& rbuf[5] == (byte) 0x00
													&& rbuf[6] == (byte) 0x32) {
												if (data_size >= 9) {
													// Total length is 9 plus a little-endian 16-bit
													// count at bytes 7 and 8. For example, bytes 10 00
													// give 9 + 16 = 25.
													cursol = 9 + (((rbuf[7] & 0x00ff) << 0) + ((rbuf[8] & 0x00ff) << 8)) + 0;
												}
											} else if (data_size >= 7 && rbuf[0] == (byte) 0x1b
													&& rbuf[1] == (byte) 0x1d
													&& rbuf[2] == (byte) 0x29
													&& rbuf[3] == (byte) 0x4c
													&& rbuf[4] == (byte) 0x03
													&& rbuf[5] == (byte) 0x00
													&& rbuf[6] == (byte) 0x33) {
												if (data_size >= 11) {
													if (data_size == 11) {
														cursol = 11 + 0;
													} else if (data_size >= 14) {
														// Depth is taken without masking, so a byte of 0x80
														// or more is negative. Width is in bytes, rounded up
														// from dots. For example, depth 1, width 100 (13
														// bytes) and height 20 give (13 × 20 + 1) × 1 + 16 =
														// 277.
														int depth_byte = rbuf[9];
														int x_dot = (((rbuf[10] & 0x00ff) << 0) + ((rbuf[11] & 0x00ff) << 8) + 7) / 8;
														int y_dot = (((rbuf[12] & 0x00ff) << 0) + ((rbuf[13] & 0x00ff) << 8)); 
														cursol = ((x_dot * y_dot) + 1) * depth_byte + 16;
													}
												}
											} else if (data_size >= 4
													&& rbuf[0] == (byte) 0x1b
													&& rbuf[1] == (byte) 0x1d
													&& rbuf[2] == (byte) 0x42
													&& rbuf[3] == (byte) 0x32) {
												if (data_size >= 6) {
													// size(Low) byte
													int offset = 4;
													int length = ((rbuf[offset] & 0x00ff) << 0);
													// size(High) byte
													offset++;
													length += ((rbuf[offset] & 0x00ff) << 8);
													// Total length is 6 header bytes plus a
													// little-endian length at bytes 4 and 5. For
													// example, bytes 2c 01 give 6 + 300 = 306.
													cursol = 4 + 2 + length + 0;
												}
											}
											// Init variable
											if (cursol < -1) {
												throw new AbsException("ABS not found");
											}
											if (cursol != -1) {
												// The response buffer gets one spare byte beyond the
												// expected length. The size check below rejects any
												// block that would overflow it.
												buffer = new byte[cursol + 1];
												absRemaining = cursol;
												absPending = true;
											}
										}
										// absRemaining > 0: data remain
										if (absRemaining > 0) {
											if (bufferLength + data_size > buffer.length) {
												throw new AbsException("ABS not found");
											}
											System.arraycopy(rbuf, 0, buffer, bufferLength, data_size);
											bufferLength += data_size;
											// ABS response okay
											if (absRemaining <= data_size) {
												absRemaining = 0;
												absPending = false;
											} else {
												// remaining size
												absRemaining -= data_size;
											}
										} else {
											// A block that is complete on its own replaces the
											// buffer entirely, with the spare trailing byte left
											// beyond bufferLength.
											buffer = rbuf;
											bufferLength = data_size;
											absRemaining = 0;
										}
										// Reading restarts at the beginning of the buffer. Bytes
										// still unread from an earlier response are not kept
										// separate from the new ones.
										readOffset = 0;
									}
								} else if (buf[4] == (byte) 0x3a && buf[5] == (byte) 0x42) {
									// size
									read_size = dataIn.read(buf, 0, 2);
									if (read_size != 2) {
										throw new AbsException("ABS not found");
									}
									int data_size = ((buf[0] & 0x00ff) << 8) + ((buf[1] & 0x00ff) << 0);
									byte[] rbuf = new byte[data_size + 1];
									// Wait for 100ms
									for (int i = 0; i < 10; i++) {
										int size = dataIn.available();
										if (size < rbuf.length) {
											try {
												Thread.sleep(10); // sleep 10 ms
											} catch (InterruptedException ie) {
												ie.printStackTrace();
											}
										} else {
											break;
										}
									}
									read_size = dataIn.read(rbuf, 0, rbuf.length);
									if (read_size != rbuf.length) {
										throw new AbsException("ABS not found");
									} else {
										int cursol = -1;
										// not remaining read data
										if (!absPending) {
											// ESC GS ) L 0x03 0x00
											if (data_size >= 7
													&& rbuf[0] == (byte) 0x1b
													&& rbuf[1] == (byte) 0x1d
													&& rbuf[2] == (byte) 0x29
													&& rbuf[3] == (byte) 0x4c
													&& rbuf[4] == (byte) 0x03
													&& rbuf[5] == (byte) 0x00
													&& rbuf[6] == (byte) 0x32) {
												if (data_size >= 9) {
													cursol = 9 + (((rbuf[7] & 0x00ff) << 0) + ((rbuf[8] & 0x00ff) << 8)) + 0;
												}
											} else if (data_size >= 7 && rbuf[0] == (byte) 0x1b
													&& rbuf[1] == (byte) 0x1d
													&& rbuf[2] == (byte) 0x29
													&& rbuf[3] == (byte) 0x4c
													&& rbuf[4] == (byte) 0x03
													&& rbuf[5] == (byte) 0x00
													&& rbuf[6] == (byte) 0x33) {
												if (data_size >= 11) {
													if (data_size == 11) {
														cursol = 11 + 0;
													} else if (data_size >= 14) {
														int depth_byte = rbuf[9];
														int x_dot = (((rbuf[10] & 0x00ff) << 0) + ((rbuf[11] & 0x00ff) << 8) + 7) / 8;
														int y_dot = (((rbuf[12] & 0x00ff) << 0) + ((rbuf[13] & 0x00ff) << 8)); 
														cursol = ((x_dot * y_dot) + 1) * depth_byte + 16;
													}
												}
											} else if (data_size >= 4
													&& rbuf[0] == (byte) 0x1b
													&& rbuf[1] == (byte) 0x1d
													&& rbuf[2] == (byte) 0x42
													&& rbuf[3] == (byte) 0x32) {
												if (data_size >= 6) {
													// size(Low) byte
													int offset = 4;
													int length = ((rbuf[offset] & 0x00ff) << 0);
													// size(High) byte
													offset++;
													length += ((rbuf[offset] & 0x00ff) << 8);
													cursol = 4 + 2 + length + 0;
												}
											}
											// Init variable
											if (cursol < -1) {
												throw new AbsException("ABS not found");
											}
											if (cursol != -1) {
												buffer = new byte[cursol + 1];
												absRemaining = cursol;
												absPending = true;
											}
										}
										// absRemaining > 0: data remain
										if (absRemaining > 0) {
											if (bufferLength + data_size > buffer.length) {
												throw new AbsException("ABS not found");
											}
											System.arraycopy(rbuf, 0, buffer, bufferLength, data_size);
											bufferLength += data_size;
											// ABS response okay
											if (absRemaining <= data_size) {
												absRemaining = 0;
												absPending = false;
											} else {
												// remaining size
												absRemaining -= data_size;
											}
										} else {
											buffer = rbuf;
											bufferLength = data_size;
											absRemaining = 0;
										}
										readOffset = 0;
									}
								}
							}
						}
					}
				}
			}
		} else {
			String error_status;
			error_status = "ABS not found. The first byte of the status(0x%02x) was an unexpected value.";
			throw new AbsException(String.format(error_status, buf[0]));
		}
	}

	/**
	 * Stores a frame that is not status as plain data for read to return. It keeps the header
	 * bytes and, when a full 7-byte header was read and more is waiting, up to 193 further bytes.
	 * For example, with 50 bytes waiting the buffer holds 57.
	 */
	public final void readRemainder (int offset, byte[] buf) throws IOException {
		byte[] rbuf = new byte[200];
		int read_size = 0;
		if (offset == 7 && dataIn.available() > 0) {
			read_size = dataIn.read(rbuf, 0, rbuf.length - offset);
		}
		buffer = new byte[offset + read_size];
		// packet copy
		for (int i = 0; i < offset; i++) {
			buffer[i] = buf[i];		
		}
		// packet copy
		for (int i = 0; i < read_size; i++) {
			buffer[i + offset] = rbuf[i];		
		}
		bufferLength = offset + read_size;
		readOffset = 0;
	}
	
	/**
	 * Once past the prefix check, it looks for "910" and parses the four characters starting there
	 * as the port. For example, "P9103" sets port 9103 and portGiven. An option that ends before
	 * four characters are available is ignored, and a failed parse resets port to 0 without
	 * setting portGiven.
	 */
	public final void parseOptions(String opt){
		int tcpPortIndex;
		String p;
		int PORTNUM_LENGTH = 4;
		
		if (opt.startsWith("")) {
			return;
		}
		tcpPortIndex = opt.indexOf("910");
		if (tcpPortIndex == -1) {
			return;
		}
		if (opt.length() < tcpPortIndex + PORTNUM_LENGTH) {
			return;
		}
		p = opt.substring(tcpPortIndex, tcpPortIndex + PORTNUM_LENGTH);
		try {
			this.port = Integer.parseInt(p);
			portGiven = true;
		} catch (NumberFormatException e) {
			this.port = 0;
		}
	}
	
	/**
	 * Sends the probe to UDP port 22222 on the host again and again, waiting at most 2000 ms or
	 * the budget left for each reply. The first reply sets mode and, from it, port, version or
	 * needsFlush, and the method returns true. Send failures and other I/O errors set port to 9100
	 * and return false, and so does running out of time.
	 */
	public final synchronized boolean probeAddress(String host, int timeoutp) throws PrinterException {
		long start_time = System.currentTimeMillis();
		long end_time = System.currentTimeMillis() + timeoutp;
		InetAddress inet;
		try {
			inet = InetAddress.getByName(host);
		} catch (Exception e) {
			throw new PrinterException("Failed to find printer", 0);
		}
		byte[] receiveData = new byte[512];
		byte[] INIT = new byte[] {};
		while (true) {
			DatagramSocket UDPSocket = null;
			// Protocol->connect->listen
			DatagramPacket outPacket;
			// For example, a 5000 ms budget allows waits of 2000, 2000 and then 1000 ms before
			// giving up.
			int time_out = Math.min(2000, timeoutp - ((int) (System.currentTimeMillis() - start_time)));
			// time out
			if (time_out <= 0) {
				break;
			}
			outPacket = new DatagramPacket(INIT, 28, inet,22222);
			try {
				UDPSocket = new DatagramSocket();
				UDPSocket.setSoTimeout(time_out);
				UDPSocket.send(outPacket);
			} catch (SocketException e1) {
				if(UDPSocket != null) {
					UDPSocket.close();
				}
				port = 9100;
				return false;
			} catch (IOException e) {
				if(UDPSocket != null) {
					UDPSocket.close();
				}
				port = 9100;
				return false;
			}
			// Protocol->connect->listen
			DatagramPacket inPacket = new DatagramPacket(receiveData, receiveData.length);
			try {
				UDPSocket.receive(inPacket); // Printer response
				byte[] response = inPacket.getData();
				int index = 0;
				// The mode text is NUL-terminated at offset 36 and scanned for up to 100 bytes.
				for(index = 0; index < 100; index++) {
					if(response[index + 36] == (byte)0x00)
						break;
				}
				byte[] text = new byte[index];
				System.arraycopy(response, 36, text, 0, index);
				mode = new String(text);
				if(mode.equals("")) {
					port = 9100;
				} else if (mode.equals("")) {
					port = 9101;
					for(index = 0; index < 100; index++) {
						if(response[index + 52] == (byte)0x00)
							break;
					}
					text = new byte[index];
					// The version text is located from offset 52 but copied from offset 53, so it
					// holds one byte fewer than the array, and the last array byte stays zero.
					System.arraycopy(response, 53, text, 0, index - 1);
					version = new String(text);
				} else if (mode.equals("")) {
					port = 9101;
					readModelName(response);
				} else if (mode.equals("mC-Label3")) {
					port = 9100;
					needsFlush = true;
				} else {
					// Any mode not listed explicitly gets port 9101.
					port = 9101;
				}
				return true;
			} catch (SocketTimeoutException e) {
			} catch (IOException e) {
				port = 9100;
				return false;
			}
			finally {
				UDPSocket.close();
			}
			if (System.currentTimeMillis() >= end_time)
				return false;
		}
		return false;
	}
	
	/**
	 * For one mode value, the first three characters of the version are read as a number, for
	 * example "2.1.0" gives 2.1. Versions of 2.0 or higher must send the signature handshake. Text
	 * that is not numeric raises PrinterException.
	 */
	public final void checkFirmware() throws PrinterException {
		try {
			if (mode.equals("")) {
				try {
					float ver = Float.parseFloat(version.substring(0, 3));
					if (ver >= 2.0F) {
						waitForSignature();
					}
				} catch (NumberFormatException e) {
					throw new PrinterException(e.getMessage(), 0);
				}
			}
		} catch (PrinterException pe) {
			throw new PrinterException(pe.getMessage(), 0);
		}
	}

	/**
	 * Sends a request and collects replies in a 512-byte buffer, checking every 100 ms for up to
	 * 10 seconds. It looks for the 7-byte pattern 1b 23 2c 31, then any byte, then 0a 00. The
	 * variable fifth byte goes to InitCommands.parseTimeout with a default of 10000, and a
	 * non-zero result replaces timeout.
	 */
	public final void waitForSignature() throws PrinterException {
		try {
			write(6, new byte[] {});
		} catch (PrinterException e) {
			throw new PrinterException(e.getMessage(), 0);
		}
		long start_time = System.currentTimeMillis();
		boolean matchSignature = false;
		int count = 0;
		int offset = 0;
		int index = 0;
		byte[] buffer = new byte[512];
		
		try {
			while (true) {
				if (dataIn.available() > 0) {
					int tmpRsize = dataIn.read(buffer, offset, buffer.length - offset);
					offset += tmpRsize;
					count += tmpRsize;
				}
				// The scan position is kept across reads: index moves forward one byte per
				// mismatch, and count holds how many collected bytes remain from index on. A
				// pattern split across two reads is therefore still found.
				while (count >= 7) {
					if (buffer[index] == (byte)0x1b 
							&& buffer[index+1] == (byte)0x23
							&& buffer[index+2] == (byte)0x2c
							&& buffer[index+3] == (byte)0x31
							&& buffer[index+5] == (byte)0x0a
							&& buffer[index+6] == (byte)0x00) {
						matchSignature = true;
						break;
					}
					index++;
					count--;
				}
				if (matchSignature)
					break;
				long now_time = System.currentTimeMillis();
				if (now_time - start_time > 10000) {
					// Timed out
					throw new TimeoutException("There was no response of the device within the timeout period.");
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			}
		} catch (IOException e) {
			throw new PrinterException(e.getMessage(), 0);
		} catch (TimeoutException e) {
			throw new PrinterException(e.getMessage(), 0);
		}
		int tout = InitCommands.parseTimeout(10000, new byte[]{buffer[index+4],});
		if (tout != 0) {
			// Change timeout
			timeout = tout;
		}
	}

	public static void readModelName(byte[] response) {
		int ml;
		for(ml = 0; ml < 64; ml++) {
			if(response[204 + ml] == 0x00)
				break;
		}
		String modelname = new String(response, 204, ml);
		if (!modelname.equals("")) {
			modelname.equals("");
		}
	}

	/**
	 * Always throws. Callers use it as the final step of a failed connection, and the message is
	 * built by TextUtil.concat from the port and the two text pieces.
	 */
	public static void throwPortBusy(int port) 
			throws PrinterException {
		throw new PrinterException(TextUtil.concat(port, "TCP Port ", " is busy."), 0);
	}

}
