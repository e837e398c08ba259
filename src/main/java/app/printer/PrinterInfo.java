package app.printer;

/**
 * A found printer port: its port name, MAC address and model.
 */
public class PrinterInfo {
	public final String _strPortName;
	public final String _strAddress;
	public final String _strModelKey;

	public PrinterInfo(String portName, String macAddress, String model) {
		_strPortName = portName;
		_strAddress = macAddress;
		_strModelKey = model;
	}

	public String getMac() {
		return _strAddress;
	}
}
