package app.scan;

import java.util.ArrayList;

/**
 * One scan request: the model keys whose answer ends the scan, and the scanner that runs it.
 */
public final class ScanCallback {
	public final ArrayList<String> modelKeys;
	public final Object scanner;

	public ScanCallback(ArrayList<String> modelKeys, Object scanner) {
		this.modelKeys = modelKeys;
		this.scanner = scanner;
	}
}
