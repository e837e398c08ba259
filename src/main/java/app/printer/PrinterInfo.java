package app.printer;

/**
 * A found printer port: its port name, MAC address and model.
 */
public class PrinterInfo {
	// The port name, such as "TCP:192.168.1.20".
	public final String _strAddress;
	public final String _strMacAddress;
	public final String _strModelKey;

	public PrinterInfo(String portName, String macAddress, String model) {
		_strAddress = portName;
		_strMacAddress = macAddress;
		_strModelKey = model;
	}

	public String getMac() {
		return _strMacAddress;
	}
}
