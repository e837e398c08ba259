/*
 * Drives a printer over a Bluetooth RFCOMM socket. The socket and its two streams are shared
 * state, and a null socket means not connected. read, write and readStatus each call connect, so
 * the first I/O call opens the port, and close releases it. connect runs parseConnectionString,
 * whose connect timeout decides between one attempt and a retry loop. waitForCompletion and
 * waitForPaperRemoval poll readStatus every 200 ms until a wanted state appears or a deadline
 * passes.
 */
package app.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import q2.InitCommands;

public final class BluetoothPrinter extends AbstractPrinter {

	public static final int NONE = 0;

	/**
	 * Upper-cases the address and tests it against a fixed list of prefixes. findDevices, connect
	 * and findPrinterAddress use it to filter bonded devices. A null address throws
	 * NullPointerException.
	 */
	public static boolean isPrinterAddress(final String address) {

		String upperCaseAddress = address.toUpperCase();

		if (upperCaseAddress.startsWith("")
				|| upperCaseAddress.startsWith("")
				|| upperCaseAddress.startsWith("")
				|| upperCaseAddress.startsWith("")
				|| upperCaseAddress.startsWith("")
				|| upperCaseAddress.startsWith("")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns the bonded devices that isPrinterAddress accepts, or an empty list when there is no
	 * adapter or it is off. A non-empty target keeps only devices whose address matches it as a
	 * prefix, once the first three characters of both are dropped. For example, target "xx:11:22"
	 * becomes "11:22" and keeps device "00:11:22:33:44:55", whose tail is "11:22:33:44:55". A
	 * target of one or two characters throws StringIndexOutOfBoundsException.
	 */
	public static ArrayList<PrinterInfo> findDevices(final String target) {

		ArrayList<PrinterInfo> deviceList = new ArrayList<PrinterInfo>();

		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null && adapter.isEnabled()) {

			Set<BluetoothDevice> devices = adapter.getBondedDevices();
			int deviceCount = devices.size();
			if (0 < deviceCount) {
				for (BluetoothDevice device : devices) {
					if (isPrinterAddress(device.getAddress())) {
						PrinterInfo deviceInfo = new PrinterInfo(""+device.getName(), device.getAddress(), "");
						deviceList.add(deviceInfo);
					}
				}
			}
		}

		if (!target.equals("")) {
			ArrayList<PrinterInfo> targetDeviceList = new ArrayList<PrinterInfo>();

			String targetAddress = target.substring(3).toUpperCase();
			for (PrinterInfo deviceInfo : deviceList) {
				String deviceAddress = deviceInfo._strAddress.substring(3).toUpperCase();
				if (deviceAddress.startsWith(targetAddress)) {
					targetDeviceList.add(deviceInfo);
				}
			}

			return targetDeviceList;
		}

		return deviceList;
	}

	public String _connectionString;
	/**
	 * Retry window for connect in milliseconds; -1 means a single attempt, mirrored by
	 * connectWithRetry.
	 */
	public int _connectTimeout;
	/**
	 * connect matches the text after the first three characters against bonded device names, then
	 * addresses. A value of exactly three characters makes connect fill it from
	 * findPrinterAddress.
	 */
	public String _deviceName;
	/**
	 * parseConnectionString sets this, using -1 when the value is missing or above 255.
	 * waitForCompletion adds 3 and treats the result as seconds.
	 */
	public int _dipSwitch1;
	public int _paperRemoveTimeout;
	public int _readTimeout;
	/**
	 * Completion deadline in ms. setLongTimeout raises it and readDipSwitch may replace it.
	 */
	public int _responseTimeout;
	public boolean connectWithRetry;
	public BluetoothSocket socket;
	public boolean secureConnection;
	public InputStream inputStream;
	public OutputStream outputStream;
	public String _modelName;
	public String _firmwareVersion;
	public boolean flushOnWrite;

	/**
	 * Closes the output stream, input stream and socket in that order. If one close throws, the
	 * input and socket are closed again quietly, the socket is cleared and the error is rethrown,
	 * so the next connect opens a new socket. A successful close also clears the socket, then
	 * pauses 500 ms.
	 */
	@Override
	public final void close() throws PrinterException {

		if (socket != null) {
			try {
				outputStream.close();
				inputStream.close();
				socket.close();
			} catch (final java.io.IOException ex) {
				try { inputStream.close(); } catch (IOException ignored) {}
				try { socket.close(); } catch (IOException ignored) {}
				socket = null;

				throw new PrinterException(ex.getMessage(), 0);
			}

			try {
				socket = null;
				Thread.sleep(500);
			} catch (final InterruptedException ex) {
			}
		}

	}

	@Override
	public final String getAddress() {
		return _deviceName;
	}

	/**
	 * Fails when the printer is offline or lacks checkedBlock, then runs checkFirmware, which may
	 * change _responseTimeout. The queued commands are joined into one array and sent with a
	 * single write. It then polls every 200 ms until state 1 with no paper present, writes one
	 * more command and returns that status.
	 */
	@Override
	public final PrinterStatus waitForPaperRemoval() throws PrinterException {

		try {

			PrinterStatus status = readStatus();
			if (status.offline) {
				throw new PrinterException("Printer is offline", 0);
			}

			if (!status.checkedBlock) {
				throw new PrinterException("Checked block is not available for this printer", 0);
			}

			try {
				checkFirmware();
			} catch (PrinterException ex) {
				throw new PrinterException(ex.getMessage(), 0);
			}

			ArrayList<byte[]> alCommands = new ArrayList<byte[]>();

			// The dip-switch command is included only when _dipSwitch1 is not -1.
			if (_dipSwitch1 != -1) {
				alCommands.add(new byte[] {});
			}

			alCommands.add(new byte[] {});

			alCommands.add(new byte[] {});

			int timeout = (_readTimeout > 10000) ? _readTimeout : 10000;
			long startTime = System.currentTimeMillis();

			alCommands.add(new byte[] {});

			int totalCommandLength = 0;
			for (int i = 0; i < alCommands.size(); i++) {
				totalCommandLength += alCommands.get(i).length;
			}

			byte[] commands = new byte[totalCommandLength];
			int currentIndex = 0;

			for (int i = 0; i < alCommands.size(); i++) {
				System.arraycopy(alCommands.get(i), 0, commands, currentIndex, alCommands.get(i).length);
				currentIndex += alCommands.get(i).length;
			}

			write(totalCommandLength, commands);

			while (true) {
				status = readStatus();
				if (status.offline) {
					throw new PrinterException("Printer is offline", 0);
				}

				if (status.state == 1 && !status.paperPresent) {
					write(6, new byte[] {});
					break;
				}

				try {
					Thread.sleep(200);
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}

				long now = System.currentTimeMillis();
				// The limit depends on the latest status, and both limits are measured from
				// startTime, which is taken before sending. For example, with _paperRemoveTimeout
				// 30000 and a timeout of 10000, paper left in place fails after 30 s. A printer
				// with no paper that never reaches state 1 fails after 10 s.
				if (status.paperPresent) {
					if (now - startTime > _paperRemoveTimeout) {
						throw new PrinterException("Paper was not removed.", 0);
					}
				} else {
					if (now - startTime > timeout) {
						throw new TimeoutException("There was no response of the printer within the timeout period.");
					}
				}
			}

			return status;
		} catch (TimeoutException ex) {
			throw new PrinterException(ex.getMessage(), 0);
		}
	}

	/**
	 * Sends two requests, then polls every 200 ms until the status is offline or state 2, and
	 * returns that status. So offline is returned here, not thrown. The deadline is the largest of
	 * _responseTimeout, 10000 ms and (_dipSwitch1 + 3) seconds. For example, _responseTimeout 5000
	 * with _dipSwitch1 12 gives max(10000, 15000) = 15000 ms.
	 */
	@Override
	public final PrinterStatus waitForCompletion() throws PrinterException {

		PrinterStatus ret = null;

		// Request of print completion
		try {

			write(1, new byte[] {});
			write(6, new byte[] {});

			int timeout = (_responseTimeout > 10000) ? _responseTimeout : 10000;
			timeout = (_dipSwitch1 + 3) * 1000 > timeout ? (_dipSwitch1 + 3) * 1000 : timeout;

			long quitTime = System.currentTimeMillis() + timeout;

			// The first reply is read and dropped; only replies read in the loop decide
			// completion.
			readStatus();


			while (true)
			{
				PrinterStatus status = readStatus();
				if (status.offline || status.state == 2) {
					ret = status;
					break;
				}
			
				try {
					Thread.sleep(200);
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}

				if (System.currentTimeMillis() - quitTime > 0) {
					throw new TimeoutException("There was no response of the printer within the timeout period.");
				}
			}
		} catch (TimeoutException ex) {
			throw new PrinterException(ex.getMessage(), 0);
		} catch (PrinterException ex) {
			throw new PrinterException(ex.getMessage(), 0);
		}

		return ret;		
	}

	/**
	 * Connects if needed, then returns 0 at once when nothing is buffered, so callers poll it in
	 * loops instead of blocking. End of stream is also reported as 0.
	 */
	@Override
	public final int read(byte[] buffer, int start, int length) throws PrinterException {

		try {
			this.connect();
			if (0 == inputStream.available()) {
				return 0;
			}

			int size = inputStream.read(buffer, start, length);
			return (size == -1) ? 0 : size;
		} catch (IOException ex) {
			throw new PrinterException("Failed to read", 0);
		}
	}

	/**
	 * waitForCompletion uses the larger of this and the dip-switch deadline; a later readDipSwitch
	 * may replace it.
	 */
	@Override
	public final void setLongTimeout() {

		// 5 minutes
		_responseTimeout = 300000;

	}

	/**
	 * Connects if needed and sends the given number of bytes from the start of the array. The
	 * length argument, not bytes.length, decides how much goes out. Anything above 1024 bytes is
	 * split, so 2500 bytes go as 1024, 1024 and 452. The stream is flushed only when flushOnWrite
	 * is set.
	 */
	@Override
	public final void write(int length, byte[] bytes) throws PrinterException {

		try {
			connect();

			final int packetSize = 1024;
			if (packetSize < length) {
				int written = 0;
				int packetLength = packetSize;
				while (written < length) {
					outputStream.write(bytes, written, packetLength);
					written += packetLength;
					packetLength = length - written < packetSize ? length - written : packetSize;
					try {
						Thread.sleep(0);
					} catch (InterruptedException ex) {
						ex.printStackTrace();
					}
				}
			} else {
				outputStream.write(bytes, 0,length);
			}

			if (this.flushOnWrite) {
				outputStream.flush();
			}

		} catch (IOException ex) {
			throw new PrinterException("failed to write", 0);
		}
	}

	/**
	 * Returns at once when a socket exists, which keeps repeated calls from read and write cheap.
	 * Without retry it makes one attempt and throws on any failure. With retry, adapter-state
	 * failures and socket IOExceptions are retried every 500 ms until _connectTimeout ms pass.
	 * Other errors, such as a missing printer, leave at once as PrinterException.
	 */
	public final void connect() throws PrinterException {

		if(socket != null)
		{
			return;
		}

		try {

			parseConnectionString();

			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			if (adapter == null) {
				throw new PrinterException("No bluetooth adapter found");
			}

			if (!connectWithRetry) {
				if (adapter.getState() != BluetoothAdapter.STATE_ON) {
					throw new PrinterException("bluetooth adapter is off");
				}

				// Three characters leave nothing to match, so findPrinterAddress replaces
				// _deviceName with a bonded printer address.
				if (_deviceName.length() == 3) {
					findPrinterAddress();
				}

				Set<BluetoothDevice> devices = adapter.getBondedDevices();
				BluetoothDevice targetDevice = null;

				// Match by name first, then by address
				BluetoothDevice device;
				// With _deviceName "abcP1", a bonded device named "P1" whose address passes
				// isPrinterAddress is chosen. Only if no name matches, and the tail is a valid
				// Bluetooth address, is the tail compared with device addresses.
				for (int deviceIndex = NONE, deviceLength = devices.toArray().length; deviceIndex < deviceLength; deviceIndex++) {
					device = devices.toArray(new BluetoothDevice[devices.toArray().length])[deviceIndex];
					if (device.getName().equals(_deviceName.substring(3)) && isPrinterAddress(device.getAddress())) {
						targetDevice = device;
						break;
					}
				}

				if (targetDevice == null) {
					if (BluetoothAdapter.checkBluetoothAddress(_deviceName.substring(3))) {
						for (int deviceIndex = NONE, deviceLength = devices.toArray().length; deviceIndex < deviceLength; deviceIndex++) {
							device = devices.toArray(new BluetoothDevice[devices.toArray().length])[deviceIndex];
							if (device.getAddress().equals(_deviceName.substring(3)) && isPrinterAddress(device.getAddress())) {
								targetDevice = device;
								break;
							}
						}
					}
				}

				if (targetDevice == null) {
					throw new PrinterException("Cannot find printer");
				}

				// The insecure socket is created through reflection, so a device class without
				// that method ends in the NoSuchMethodException branch.
				if (secureConnection) {
					socket = targetDevice.createRfcommSocketToServiceRecord(UUID.fromString(""));
				} else {
					socket = (BluetoothSocket) targetDevice.getClass().getMethod("createInsecureRfcommSocketToServiceRecord", UUID.class).invoke(targetDevice, UUID.fromString(""));
				}

				if (adapter.isDiscovering()) {
					adapter.cancelDiscovery();
				}

				socket.connect();
				Thread.sleep(100);

				outputStream = socket.getOutputStream();
				inputStream = socket.getInputStream();

				return;
			}

			long startTime = System.currentTimeMillis();

			while (true) {

				try {
					if (adapter.getState() != BluetoothAdapter.STATE_ON) {
						throw new AdapterException("Adapter failed: code 001");
					}

					if (!adapter.isEnabled()) {
						throw new AdapterException("Adapter failed: code 002");
					}

					if (_deviceName.length() == 3) {
						findPrinterAddress();
					}

					Set<BluetoothDevice> devices = adapter.getBondedDevices();
					BluetoothDevice targetDevice = null;

					// Match by name first, then by address
					BluetoothDevice device ;
					for (int deviceIndex = NONE, deviceLength = devices.toArray().length; deviceIndex < deviceLength; deviceIndex++) {
						device = devices.toArray(new BluetoothDevice[devices.toArray().length])[deviceIndex];
						if (device.getName().equals(_deviceName.substring(3)) && isPrinterAddress(device.getAddress())) {
							targetDevice = device;
							break;
						}
					}

					if (targetDevice == null) {
						if (BluetoothAdapter.checkBluetoothAddress(_deviceName.substring(3))) {
							for (int deviceIndex = NONE, deviceLength = devices.toArray().length; deviceIndex < deviceLength; deviceIndex++) {
								device = devices.toArray(new BluetoothDevice[devices.toArray().length])[deviceIndex];
								if (device.getAddress().equals(_deviceName.substring(3)) && isPrinterAddress(device.getAddress())) {
									targetDevice = device;
									break;
								}
							}
						}
					}

					if (targetDevice == null) {
						throw new PrinterException("Cannot find printer");
					}

					if (secureConnection) {
						socket = targetDevice.createRfcommSocketToServiceRecord(UUID.fromString(""));
					} else {
						socket = (BluetoothSocket) targetDevice.getClass().getMethod("createInsecureRfcommSocketToServiceRecord", UUID.class).invoke(targetDevice, UUID.fromString(""));
					}

					if (adapter.isDiscovering()) {
						adapter.cancelDiscovery();
					}

					socket.connect();
					Thread.sleep(100);

					outputStream = socket.getOutputStream();
					inputStream = socket.getInputStream();

					return;

				} catch (AdapterException advEx) {
					// Elapsed time is checked only after a failure. With _connectTimeout 10000,
					// attempts repeat about every 500 ms plus their own duration until 10 s have
					// passed since the first.
					if (System.currentTimeMillis() - startTime > _connectTimeout) {
						throw new PrinterException("Failed to connect port within the timeout period." + AdapterException.class.toString() + " : " + advEx.getMessage());
					}
				} catch (IOException ioEx) {
					// Clearing the socket and streams makes the next attempt build a new socket,
					// and leaves a final failure in the not-connected state.
					if (socket != null) {
						socket.close();
					}
					socket = null;
					outputStream = null;
					inputStream = null;

					if (System.currentTimeMillis() - startTime > _connectTimeout) {
						throw new PrinterException("Failed to connect port within the timeout period." + ioEx.getClass().toString() + " : " + ioEx.getMessage());
					}
				}

				Thread.sleep(500);
			}
		} catch (PrinterException printerEx) {
			throw printerEx;
		} catch (IOException ioEx) {
			// Covers IOExceptions from the single-attempt path and from closing the socket in the
			// retry handler.
			try { if (socket != null) socket.close(); } catch (IOException ignored) {}
			socket = null;

			ioEx.printStackTrace();

			throw new PrinterException(ioEx.getMessage());
		} catch (SecurityException secEx) {
			socket = null;

			throw new PrinterException(secEx.getMessage());
		} catch (NoSuchMethodException noSuchEx) {
			socket = null;

			throw new PrinterException("Need android version 3.1 to use unsecure method");
		} catch (IllegalArgumentException illegalArgEx) {
			socket = null;

			throw new PrinterException(illegalArgEx.getMessage());
		} catch (IllegalAccessException illegalAcEx) {
			socket = null;

			throw new PrinterException(illegalAcEx.getMessage());
		} catch (InvocationTargetException invocationTargetEx) {
			socket = null;

			throw new PrinterException(invocationTargetEx.getMessage());
		} catch (InterruptedException interruptedEx) {
			// Interrupted before the streams were taken: the port is not connected
			try { if (socket != null) socket.close(); } catch (IOException ignored) {}
			socket = null;

			throw new PrinterException(interruptedEx.getMessage());
		}
	}

	/**
	 * Stores the address of the first bonded device, in the set's iteration order, that passes
	 * isPrinterAddress, and throws when there is none. connect calls it only after checking that
	 * an adapter exists.
	 */
	public final void findPrinterAddress() throws PrinterException {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

		Set<BluetoothDevice> devices = adapter.getBondedDevices();

		BluetoothDevice[] deviceArray = devices.toArray(new BluetoothDevice[devices.toArray().length]);

		for (int deviceIndex = NONE; deviceIndex < deviceArray.length; deviceIndex++) {
			String foundAddress = (deviceArray[deviceIndex]).getAddress();
			if (isPrinterAddress(foundAddress)) {
				_deviceName = "" + foundAddress;
				return;
			}
		}

		throw new PrinterException("Cannot find bluetooth printer", 0);
	}

	/**
	 * Reads the model and firmware version. For one specific model it parses the first three
	 * characters of the version as a number and reads the dip switch from version 2 upward. For
	 * example, "2.10" gives 2.1 and triggers readDipSwitch, while "1.50" gives 1.5 and does not.
	 * Any error is rethrown with code 0.
	 */
	public final void checkFirmware() throws PrinterException {

		try {
			readModelAndVersion();

			if (_modelName.equals("")) {

				try {
					float version = Float.parseFloat(_firmwareVersion.substring(0, 3));
					if (version >= 2) {
						readDipSwitch();
					}
				} catch (NumberFormatException ex) {
					throw new PrinterException(ex.getMessage(), 0);
				}

			}
		} catch (PrinterException ex) {
			throw new PrinterException(ex.getMessage(), 0);
		}
	}

	/**
	 * When PORTABLE appears in any letter case, security defaults to on, and single-character
	 * tokens between ';' can turn flushing on or security off. Otherwise the text after the first
	 * ';' is searched for option markers. There, flushing and security can only be turned on, and
	 * the dip-switch value is the first digit run inside a pattern match. Finally the connect
	 * timeout is derived, and it sets connectWithRetry.
	 */
	public final void parseConnectionString() {

		String connectionString = _connectionString.toUpperCase(Locale.US);

		if (connectionString.contains("PORTABLE")) {

			// PORTABLE defaults to a secure connection.
			this.secureConnection = true;

			// Override connection option
			for (String str : _connectionString.split(";")) {
				// Tokens come from the original string, not the upper-cased copy, so this
				// comparison is case-sensitive.
				if (str.length() == 1) {
					if (str.equals("")) {
						this.flushOnWrite = true; // Write-through
					} else if (str.equals("")) {
						this.secureConnection = false; // unsecure
					}
				}
			}

		} else {

			// Override option
			if (_connectionString.contains(";")) {
				String option = _connectionString.substring(_connectionString.indexOf(';') + 1);

				if (option.contains("")) {
					this.flushOnWrite = true; // Write-through
				}

				if (option.contains("")) {
					this.secureConnection = true; // secure
				}

				if (option.contains("")) {
					final String pattern = "";
					Pattern regEx = Pattern.compile(pattern);
					Matcher rslt = regEx.matcher(option);
					if (rslt.find()) {
						String dipSwitch = rslt.group();
						Pattern regEx2 = Pattern.compile("[0-9]+");
						Matcher rslt2 = regEx2.matcher(dipSwitch);
						if (rslt2.find()) {
							this._dipSwitch1 = Integer.parseInt(rslt2.group());
							// For example, digits "12" give 12, while "300" exceeds 255 and gives
							// -1, as does a missing match or digit run.
							if (255 < this._dipSwitch1) {
								this._dipSwitch1 = -1;
							}
						} else {
							this._dipSwitch1 = -1;
						}
					} else {
						this._dipSwitch1 = -1;
					}
				}
			}

		}

		int readTimeout = (_readTimeout > 10000) ? _readTimeout : 10000;
		// The default passed here is the read timeout with a floor of 10000 ms; a result of -1
		// turns off the retry loop in connect.
		_connectTimeout = InitCommands.getTimeoutOption(_connectionString, readTimeout);
		connectWithRetry = (_connectTimeout != -1);
	}

	/**
	 * Collects at least 7 reply bytes into a 100-byte buffer, polling every 100 ms for up to
	 * max(_readTimeout, 10000) ms. It reads inputStream directly, so the preceding write is what
	 * opens the port. It then looks for a frame of four fixed bytes, the switch value, 0x0a and
	 * 0x00. InitCommands.parseTimeout turns that value into a response timeout, which is applied
	 * when it is non-zero.
	 */
	public final void readDipSwitch() throws PrinterException {

		try {

			write(6, new byte[] {});

		} catch (PrinterException ex) {
			throw new PrinterException(ex.getMessage(), 0);
		}

		int timeout = (_readTimeout > 10000) ? _readTimeout : 10000;
		long startTime = System.currentTimeMillis();

		byte[] buffer = new byte[100];
		int startAddressPtr = 0;
		int readSize;

		while (true) {

			try {
				if (0 < inputStream.available()) {
					readSize = startAddressPtr + inputStream.read(buffer, startAddressPtr, (100 - startAddressPtr));

					if (7 <= readSize) {
						break;
					}
					startAddressPtr = readSize;

				}

				if (System.currentTimeMillis() - startTime > timeout) {
					throw new TimeoutException("There was no response of the device within the timeout period.");
				}

				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			} catch (IOException ex) {
				throw new PrinterException(ex.getMessage(), 0);
			} catch (TimeoutException ex) {
				throw new PrinterException(ex.getMessage(), 0);
			}
		}

		byte carriageReturn = (byte) 0x0a;
		byte nullCharacter = (byte) 0x00;

		// Scan from the buffer start, one position per byte read beyond six
		int posPtr = 0;
		// Frames can start at positions 0 through readSize - 7, so all seven bytes lie inside the
		// data; 9 bytes give starts 0, 1 and 2.
		for (; 7 <= readSize; readSize--) {
			if ((buffer[posPtr] == 0x1b) && (buffer[posPtr + 1] == 0x23) && (buffer[posPtr + 2] == 0x2c) && (buffer[posPtr + 3] == 0x31) && (buffer[posPtr + 5] == carriageReturn) && (buffer[posPtr + 6] == nullCharacter)) {
				byte[] dipSwitch = new byte[1];

				dipSwitch[0] = buffer[posPtr + 4];

				int responseTimeout = InitCommands.parseTimeout(_readTimeout, dipSwitch);

				if (responseTimeout != NONE) {
					// Set timeout for dip-switch1 condition.

					_responseTimeout = responseTimeout;
				}

				return;
			}
			posPtr++;
		}

		throw new PrinterException("Failed to parse dip-switch1 condition.", 0);
	}

	/**
	 * Reads through read() into a 128-byte buffer every 50 ms. Once 6 bytes are held, the bytes so
	 * far go to InitCommands.extractResponse with terminator 0x0a 0x00, until it returns a
	 * response. Filling the buffer without one, or passing max(_readTimeout, 10000) ms, fails.
	 */
	public final void readModelAndVersion() throws PrinterException {

		try {
			write(5, new byte[] {});
		} catch (PrinterException ex) {
			throw new PrinterException(ex.getMessage(), 0);
		}

		int timeout = (_readTimeout > 10000) ? _readTimeout : 10000;
		long startTime = System.currentTimeMillis();

		byte[] rawData = null;
		int buffSize = 128;
		byte[] buffer = new byte[buffSize];
		int startAddrPtr = 0;

		byte[] requestCmdCode = new byte[] {};
		byte[] terminalCommandCode = new byte[] { (byte) 0x0a, (byte) 0x00 };

		while (startAddrPtr < buffSize) {
			try {
				int len = buffSize - startAddrPtr;

				int readLen = read(buffer, startAddrPtr, len);
				startAddrPtr += readLen;
				if (6 <= startAddrPtr) {

					// Scan for the terminator
					rawData = new byte[startAddrPtr];
					System.arraycopy(buffer, 0, rawData, 0, startAddrPtr);
					rawData = InitCommands.extractResponse(rawData, requestCmdCode, terminalCommandCode);

				}

				if (rawData == null) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
					}

					if (System.currentTimeMillis() - startTime > timeout) {
						throw new TimeoutException("There was no response of the device within the timeout period.");
					}
				} else {
					// SUCCESS
					break;
				}
			} catch (TimeoutException ex) {
				throw new PrinterException(ex.getMessage(), 0);
			} catch (PrinterException ex) {
				throw new PrinterException(ex.getMessage(), 0);
			}
		}

		if (rawData != null) {

			HashMap<String, String> map = new HashMap<String, String>();
			map.put("MODEL_NAME", "");
			map.put("FW_VERSION", "");

			String deviceInformation;
			try {
				deviceInformation = new String(rawData, "UTF-8");
			} catch (UnsupportedEncodingException ex) {
				deviceInformation = "";
				map.put("MODEL_NAME", "");
				map.put("FW_VERSION", "");
			}

			// When the separator is found, the model is the text before it and the version starts
			// three characters after its position. With the known prefix, the model is fixed and
			// the version starts at index 4 or 2. Otherwise the whole text is the model.
			int posPtr = deviceInformation.indexOf("");

			if (posPtr != -1) {
				map.put("MODEL_NAME", deviceInformation.substring(0, posPtr));
				map.put("FW_VERSION", deviceInformation.substring(posPtr + 3));
			} else if (deviceInformation.startsWith("")) {
				map.put("MODEL_NAME", "");

				if (deviceInformation.startsWith("", 2) || deviceInformation.startsWith("", 2) || deviceInformation.startsWith("", 2)) {
					map.put("FW_VERSION", deviceInformation.substring(4));
				} else {
					map.put("FW_VERSION", deviceInformation.substring(2));
				}
			} else
			{
				map.put("MODEL_NAME", deviceInformation);
				map.put("FW_VERSION", "");
			}

			_modelName = map.get("MODEL_NAME");
			_firmwareVersion = map.get("FW_VERSION");

		} else {
			throw new PrinterException("Failed to parse model and version", 0);
		}
	}

	/**
	 * Sends a status request and polls every 100 ms until one complete block is held or
	 * max(_readTimeout, 10000) ms pass. InitCommands.getStatusLength, applied to a block's first
	 * byte, gives the expected length, and 0 means that byte starts no block. The block is copied
	 * into status.raw and parsed only when it has at least 7 bytes.
	 */
	public final PrinterStatus readStatus() throws PrinterException {

		PrinterStatus status = null;
		try {
			connect();

			write(9, new byte[] {});

			int timeout = (_readTimeout > 10000) ? _readTimeout : 10000;
			long quitTime = System.currentTimeMillis() + timeout;
			status = new PrinterStatus();
			byte[] readBuff = status.raw;
			int bufLen = readBuff.length;
			byte[] readData = new byte[bufLen];

			int readIndex = 0;
			int dataLength = 0;
			int previousReadIndex = 0;
			boolean readed = false;
			boolean previousReaded = false;

			while (true) {
				Thread.sleep(100);

				previousReadIndex = readIndex;

				readIndex += read(readData, readIndex, (bufLen - readIndex));

				readed = (previousReadIndex != readIndex);

				if (0 != readIndex) {
					dataLength = InitCommands.getStatusLength(readData[0]);
				}

				// While no start byte is known, only the last 15 bytes are kept. At readIndex 20,
				// bytes 5 to 19 move to the front and readIndex becomes 15.
				if ((0 == dataLength) && (15 < readIndex)) {
					System.arraycopy(readData, readIndex - 15, readData, 0, 15);
					readIndex = 15;
				}

				// Nothing new arrived: look for a block whose length byte fits the data that remains
				if ((0 == dataLength) && (!readed) && previousReaded) {
					// Candidate blocks end at readIndex and are tried longest first. With
					// readIndex 15, length 15 starts at 0, length 14 at 1, and so on. The first
					// start byte whose declared length is exactly its own length is moved to the
					// front.
					int dummyLength = 15;
					while (0 < dummyLength) {
						int startIndex = readIndex - dummyLength;
						if ((0 <= startIndex) && (dummyLength == InitCommands.getStatusLength(readData[startIndex]))) {
							System.arraycopy(readData, startIndex, readData, 0, dummyLength);
							dataLength = dummyLength;
							readIndex = dataLength;
							break;
						}
						dummyLength--;
					}
				}

				if (0 != dataLength && dataLength <= readIndex)
				// success
				{
					break;
				}

				if (System.currentTimeMillis() - quitTime > 0) {
					throw new PrinterException("There was no response of the device within the timeout period.", 0);
				}

				previousReaded = readed;
			}

			System.arraycopy(readData, 0, readBuff, 0, dataLength);
			status.length = dataLength;
			if (status.length >= 7) {
				InitCommands.parseStatus(status);
			}

		} catch (InterruptedException ex) {

			throw new PrinterException(ex.getMessage(), 0);

		} catch (PrinterException ex) {
			throw new PrinterException(ex.getMessage(), 0);
		}

		return status;
	}
}
