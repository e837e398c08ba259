/*
 * Holds a static table, filled once when the class loads, that pairs each of the four
 * PrinterAddressType constants with a key string.
 */
package app.printer;

import java.util.HashMap;

public final class PrinterIdentifiers
{
   
    public static final EnumValueMap ADDRESS_KEYS;
    
    static {
        ADDRESS_KEYS = new EnumValueMap(0);
        ADDRESS_KEYS.put(PrinterAddressType.BluetoothAddress, "");
        ADDRESS_KEYS.put(PrinterAddressType.MacAddress, "");
        ADDRESS_KEYS.put(PrinterAddressType.UsbSerialNumber, "");
        ADDRESS_KEYS.put(PrinterAddressType.WLanMacAddress, "");
    }
    
    public HashMap map;
}
