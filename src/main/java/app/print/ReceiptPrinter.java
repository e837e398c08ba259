package app.print;

import app.printer.AbstractPrinter;
import app.printer.PrinterException;
import app.printer.PrinterStatus;
import app.printer2.PrintTask;

import callback.ResultCallback;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.mobilepos.pro.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;

/**
 * The program's print service: HTML receipts, the cash drawer and images go to the USB printer;
 * each job answers through its reply, on the main thread.
 */
public final class ReceiptPrinter {
    // The image the image job hands over; loadBitmap reads it here.
    public static byte[] image;
    public final MainActivity activity;
    public final Handler mainHandler;
    public final ExecutorService executor;

    public ReceiptPrinter(MainActivity activity, Handler mainHandler, ExecutorService executor) {
        this.activity = activity;
        this.mainHandler = mainHandler;
        this.executor = executor;
    }

    /** Renders the HTML on the main thread, then prints it. */
    public void printHtml(String html, String baseUrl, ResultCallback reply) {
        this.mainHandler.post(new RenderRunnable(this, reply, baseUrl, html, 0));
    }

    public void openCashDrawer(ResultCallback reply) {
        this.executor.execute(new PrintJobRunnable(this, reply, 0));
    }

    /** Prints an encoded image (PNG, JPEG...) followed by a cut. */
    public void printImage(byte[] image, ResultCallback reply) {
        ReceiptPrinter.image = image;
        this.executor.execute(new PrintJobRunnable(this, reply, 1));
    }

    public static Bitmap loadBitmap() {
        Bitmap bitmap = image == null ? null : BitmapFactory.decodeByteArray(image, 0, image.length);
        if (bitmap == null) {
            throw new IllegalArgumentException("Image could not be decoded.");
        }
        return bitmap;
    }

    /**
     * Sends the commands to the USB printer, then replies with the result map. drawer is true for a
     * drawer pulse, which needs neither paper nor a closed cover, so the status is not checked.
     * A printer failure is thrown as a RuntimeException.
     */
    public void sendCommands(byte[] data, ResultCallback reply, boolean drawer) {
        try {
            AbstractPrinter printer = AbstractPrinter.open("USB:", this.activity);
            try {
                // A drawer pulse has no paper to wait for: it is written without the checked block.
                if (!drawer) {
                    checkStatus(printer.beginPrint());
                }
                printer.write(data.length, data);
                if (!drawer) {
                    checkStatus(printer.endPrint());
                }
            } finally {
                AbstractPrinter.release(printer);
            }
        } catch (PrinterException e) {
            throw new IllegalStateException(e.getMessage() + " " + describeUsbState(), e);
        }
        HashMap<String, Object> response = new HashMap<>();
        response.put("success", true);
        response.put("printer", "STAR USB");
        response.put("usbDiagnostics", usbDiagnostics());
        this.mainHandler.post(new MapCallbackRunnable(reply, response, 0));
    }

    public void sendError(ResultCallback reply, String code, String message) {
        this.mainHandler.post(new PrintTask(reply, code, message, 1));
    }

    public static void checkStatus(PrinterStatus status) throws PrinterException {
        if (status.coverOpen) {
            throw new PrinterException("Printer cover is open.", 0);
        }
        if (status.paperEmpty) {
            throw new PrinterException("Printer is out of paper.", 0);
        }
        if (status.offline) {
            throw new PrinterException("Printer is offline.", 0);
        }
    }

    public static void releaseWebView(WebView webView) {
        if (webView.getParent() instanceof ViewGroup) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        webView.stopLoading();
        webView.destroy();
    }

    /** True when any pixel is not white. */
    public static boolean hasVisibleContent(Bitmap bitmap) {
        int[] row = new int[bitmap.getWidth()];
        for (int y = 0; y < bitmap.getHeight(); y++) {
            bitmap.getPixels(row, 0, row.length, 0, y, row.length, 1);
            for (int pixel : row) {
                if ((pixel & 0xFFFFFF) != 0xFFFFFF) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Pixels darker than mid grey become black, the rest white; the source is recycled. */
    public static Bitmap toMonochrome(Bitmap source) {
        int width = source.getWidth();
        Bitmap result = Bitmap.createBitmap(width, source.getHeight(), Bitmap.Config.RGB_565);
        int[] row = new int[width];
        for (int y = 0; y < source.getHeight(); y++) {
            source.getPixels(row, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                int pixel = row[x];
                int luminance = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
                row[x] = luminance < 128 ? Color.BLACK : Color.WHITE;
            }
            result.setPixels(row, 0, width, 0, y, width, 1);
        }
        source.recycle();
        return result;
    }

    /** The USB devices and accessories the host sees. */
    public HashMap<String, Object> usbDiagnostics() {
        UsbManager manager = (UsbManager) this.activity.getSystemService(Context.USB_SERVICE);
        ArrayList<String> devices = new ArrayList<>();
        for (UsbDevice device : manager.getDeviceList().values()) {
            devices.add(device.getDeviceName() + " " + device.getVendorId() + ":" + device.getProductId());
        }
        ArrayList<String> accessories = new ArrayList<>();
        UsbAccessory[] list = manager.getAccessoryList();
        if (list != null) {
            for (UsbAccessory accessory : list) {
                accessories.add(accessory.getManufacturer() + " " + accessory.getModel());
            }
        }
        HashMap<String, Object> diagnostics = new HashMap<>();
        diagnostics.put("devices", devices);
        diagnostics.put("accessories", accessories);
        return diagnostics;
    }

    public String describeUsbState() {
        return "(USB " + usbDiagnostics() + ")";
    }
}
