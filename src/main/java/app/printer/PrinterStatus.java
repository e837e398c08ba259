package app.printer;

/**
 * A printer's status: the raw response and what the parsers read from it.
 */
public class PrinterStatus implements Cloneable {
	public boolean offline;
	public boolean checkedBlock;
	// Print-end (ETB) state: 1 when the paper is out of the printer, 2 when printing completed.
	public int state;
	public boolean paperPresent;
	public boolean coverOpen;
	public boolean paperEmpty;
	public byte[] raw = new byte[64];
	public int length;

	@Override
	public Object clone() {
		try {
			PrinterStatus copy = (PrinterStatus) super.clone();
			copy.raw = raw.clone();
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
