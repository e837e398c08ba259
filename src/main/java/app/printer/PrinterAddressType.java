/*
 * Kinds of address by which a printer can be identified.
 */
package app.printer;

public enum PrinterAddressType
{
    BluetoothAddress, 
    MacAddress, 
    UsbSerialNumber, 
    WLanMacAddress;
}
