/*
 * Lists USB accessories from the platform USB service that report a Star manufacturer string and
 * already have permission. Each is keyed by a PrinterInfo named from its serial or from a running
 * index. findAccessory resolves an address string to one of them, rebuilding the list on every
 * call, so its result follows what is attached and permitted at that moment.
 */
package app.printer;

import app.usb.UsbPermissionRequester;
import app.text.Joiner;
import app.util.Concat;

import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;

import com.mobilepos.pro.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class UsbAccessoryFinder extends ScanState {

    public final MainActivity activity;

    public UsbAccessoryFinder(MainActivity activity) {
        this.activity = activity;
    }

    public final UsbAccessory findAccessory(String detail) {
        for (Map.Entry entry : (Set<Map.Entry>) listAccessories().entrySet()) {
            PrinterInfo info = (PrinterInfo) entry.getKey();
            UsbAccessory accessory = (UsbAccessory) entry.getValue();
            // Upper-casing lets "usb:" match as well, and a bare "USB:" accepts whichever listed
            // accessory the map yields first. Otherwise the upper-cased detail must equal the
            // entry's _strAddress exactly.
            if (Objects.equals(detail.toUpperCase(), "USB:") ||
                    Objects.equals(detail.toUpperCase(), info._strAddress)) {
                return accessory;
            }
        }
        return null;
    }

    /**
     * Keys are PrinterInfo, values the accessory; only accessories reporting "STAR" or "Star
     * Micronics" and already granted permission are listed.
     */
    public final HashMap listAccessories() {
        HashMap map = new HashMap<>();
        UsbManager usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);

        UsbAccessory[] arrayOfAccessory;
        // Without a USB service the map comes back empty.
        if (usbManager == null) {
            arrayOfAccessory = new UsbAccessory[0];
        } else {
            ArrayList list = new ArrayList();
            UsbAccessory[] getAccessories = usbManager.getAccessoryList();
            if (getAccessories != null) {
                for (UsbAccessory accessory : getAccessories) {
                    if (accessory.getManufacturer().equals("STAR") || accessory.getManufacturer().equals("Star Micronics")) {
                        list.add(accessory);
                    }
                }
            }

            arrayOfAccessory = (UsbAccessory[]) list.toArray(new UsbAccessory[0]);
        }

        // index advances only for permitted accessories, so serial-less names are numbered from 1
        // with no gaps left by unpermitted ones.
        int index = 1;
        for (UsbAccessory accessory : arrayOfAccessory) {
            if (new UsbPermissionRequester(activity).hasPermission(accessory)) {
                accessory.getModel();
                String serialNumber = accessory.getSerial();
                // Serial numbers reported as "UsSrN=<sn>" carry the printer's own serial
                String sn;
                // For example "UsSrN=ABC123" yields sn ABC123 and the name USB:SN:ABC123, while
                // any other or missing serial leaves sn null.
                if (serialNumber != null && serialNumber.startsWith("UsSrN=")) {
                    sn = serialNumber.substring(6);
                } else {
                    sn = null;
                }

                String name;
                if (sn == null)
                    name = Concat.withInt("USB:", index);
                else
                    name = "USB:SN:" + sn;

                map.put(new PrinterInfo(name, "", Joiner.join(" SN:", sn)), accessory);
                index++;
            }
        }

        return map;
    }

}
