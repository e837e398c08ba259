/*
 * Both request overloads ask only when permission is missing, then return whatever UsbManager
 * reports afterwards, so a refusal, a timeout or an interrupted wait all give false unless
 * permission was granted meanwhile. awaitAnswer registers a receiver on a fresh HandlerThread,
 * sends the request with a PendingIntent aimed at that receiver, blocks on a latch, and then
 * unregisters the receiver and stops the thread.
 */
package app.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Asks UsbManager for the right to use a USB device or accessory and waits up to the timeout for
 * the user's answer, which arrives on a thread of its own so the caller may wait on the main one.
 */
public final class UsbPermissionRequester {
    public static final String ACTION_USB_PERMISSION = "com.mobilepos.pro.USB_PERMISSION";
    public final Context context;
    public final UsbManager manager;
    public final int timeout;

    public UsbPermissionRequester(Context context) {
        this(context, 10000);
    }

    /**
     * timeout is in milliseconds; the one-argument constructor uses 10000, ten seconds.
     */
    public UsbPermissionRequester(Context context, int timeout) {
        this.context = context;
        this.manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        this.timeout = timeout;
    }

    public boolean hasPermission(UsbAccessory accessory) {
        return manager.hasPermission(accessory);
    }

    public boolean request(UsbAccessory accessory) {
        if (!manager.hasPermission(accessory)) {
            awaitAnswer(accessory);
        }
        return manager.hasPermission(accessory);
    }

    public boolean request(UsbDevice device) {
        if (!manager.hasPermission(device)) {
            awaitAnswer(device);
        }
        return manager.hasPermission(device);
    }

    private void awaitAnswer(Object target) {
        CountDownLatch answered = new CountDownLatch(1);
        // Any broadcast with the action releases the latch, grant or not; the outcome is read back
        // from UsbManager by the caller.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                answered.countDown();
            }
        };
        HandlerThread thread = new HandlerThread("UsbPermission");
        thread.start();
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        Handler handler = new Handler(thread.getLooper());
        // From API 33 the receiver is registered as not exported, so other apps' broadcasts do not
        // reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, null, handler, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter, null, handler);
        }
        try {
            // The intent is limited to this package, and FLAG_MUTABLE lets the system add its
            // answer extras to it.
            PendingIntent answer = PendingIntent.getBroadcast(context, 0,
                    new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName()),
                    PendingIntent.FLAG_MUTABLE);
            if (target instanceof UsbDevice) {
                manager.requestPermission((UsbDevice) target, answer);
            } else {
                manager.requestPermission((UsbAccessory) target, answer);
            }
            // Returns on the first answer or after timeout ms; which of the two happened is not
            // used.
            answered.await(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ignored) {
        } finally {
            // Runs on every path so the receiver and its thread do not outlive the call.
            context.unregisterReceiver(receiver);
            thread.quitSafely();
        }
    }
}
