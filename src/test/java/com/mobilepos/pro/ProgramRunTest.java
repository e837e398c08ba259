package com.mobilepos.pro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import app.printer2.PrintTask;
import callback.ResultCallback;
import device.AccessoryPrinter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import pdfraster.RasterJob;

/**
 * The program run: starts MainActivity and runs J1..J4 on the files named by -Dhtml, -Dimage and
 * -Dpdf (or on inputs made here), printing each reply. The USB printer is the accessory stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProgramRunTest {
    static final byte[] READY = {0x23, 0, 0, 0, 0, 0, 0, 0, 0};
    MainActivity activity;
    File link;
    AccessoryPrinter printer;

    static class Reply implements ResultCallback {
        volatile boolean done;
        volatile Object value;
        volatile String code, message;

        public void onResult(Object value) { this.value = value; done = true; }

        public void error(String code, String message, Object details) { this.code = code; this.message = message; done = true; }

        public String toString() { return code == null ? "success " + value : "error " + code + ": " + message; }
    }

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        link = new File(RuntimeEnvironment.getTempDirectory().createIfNotExists("usb-accessory").toFile(), "usb-accessory-file");
        Files.write(link.toPath(), new byte[0]);
        printer = new AccessoryPrinter(link, READY);
    }

    @After
    public void tearDown() { printer.running = false; }

    void attachPrinter() {
        UsbAccessory accessory = new UsbAccessory("STAR", "TSP100", "", "1.0", "", "UsSrN=1234");
        shadowOf((UsbManager) activity.getSystemService(Context.USB_SERVICE)).setAttachedUsbAccessory(accessory);
        shadowOf((UsbManager) activity.getSystemService(Context.USB_SERVICE)).grantPermission(accessory);
        printer.start();
    }

    static byte[] input(String property, byte[] made) throws Exception {
        String path = System.getProperty(property);
        return path == null ? made : Files.readAllBytes(Paths.get(path));
    }

    static Reply await(String job, Reply reply) throws Exception {
        for (int i = 0; i < 3000 && !reply.done; i++) {
            ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
            Thread.sleep(10);
        }
        System.out.println(job + ": " + (reply.done ? reply : "no reply"));
        return reply;
    }

    String sent() throws Exception { return new String(Files.readAllBytes(link.toPath()), "ISO-8859-1"); }

    static int count(String all, String part) { return all.split(part, -1).length - 1; }

    WebView webView() {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof WebView) return (WebView) decor.getChildAt(i);
        }
        return null;
    }

    @Test
    public void j1HtmlReceipt() throws Exception {
        attachPrinter();
        Reply reply = new Reply();
        String html = new String(input("html", "<html><body><p>Coffee 2.50</p><p>Bagel 3.00</p><p>Total 5.50</p></body></html>".getBytes()), "UTF-8");
        activity.printer.printHtml(html, " ", reply);
        ShadowLooper.idleMainLooper();
        // The page load ends as a browser would end it; Robolectric's WebView has no engine, so it
        // has no content height and the render step refuses the page.
        shadowOf(webView()).performSuccessfulPageLoadClientCallbacks();
        await("J1 html", reply);
        assertEquals("RECEIPT_RENDER_ERROR", reply.code);
        assertEquals("Receipt HTML loaded without measurable content.", reply.message);
        assertNull(webView());
    }

    @Test
    public void j1PrintsTheReceiptBitmapInStripsWithOneCut() throws Exception {
        attachPrinter();
        Bitmap receipt = Bitmap.createBitmap(576, 5000, Bitmap.Config.RGB_565);
        new Canvas(receipt).drawColor(Color.BLACK);
        Reply reply = new Reply();
        activity.printer.executor.execute(new PrintTask(activity.printer, receipt, reply, 2));
        await("J1 bitmap", reply);
        assertEquals(Boolean.TRUE, ((Map) reply.value).get("success"));
        assertEquals("STAR USB", ((Map) reply.value).get("printer"));
        assertNotNull(((Map) reply.value).get("usbDiagnostics"));
        String sent = sent();
        assertEquals(5000 / 8, count(sent, "\u001b\u001dS\u0001"));
        assertEquals(1, count(sent, "\u001bd\u0003"));
        assertTrue(receipt.isRecycled());
    }

    @Test
    public void j2OpensTheCashDrawer() throws Exception {
        attachPrinter();
        Reply reply = new Reply();
        try { activity.printer.sendCommands(new byte[]{7}, reply, true); } catch (Throwable t) { t.printStackTrace(System.out); }
        activity.printer.openCashDrawer(reply);
        await("J2 drawer", reply);
        assertEquals(Boolean.TRUE, ((Map) reply.value).get("success"));
        assertEquals(1, count(sent(), "\u0007"));
    }

    @Test
    public void j3PrintsAnImageWithACut() throws Exception {
        attachPrinter();
        Bitmap image = Bitmap.createBitmap(200, 40, Bitmap.Config.ARGB_8888);
        new Canvas(image).drawColor(Color.BLACK);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        Reply reply = new Reply();
        activity.printer.printImage(input("image", png.toByteArray()), reply);
        await("J3 image", reply);
        assertEquals(Boolean.TRUE, ((Map) reply.value).get("success"));
        assertEquals(1, count(sent(), "\u001bd\u0003"));
    }

    @Test
    public void j4RasterizesPdfPages() throws Exception {
        PdfDocument doc = new PdfDocument();
        for (int i = 1; i <= 2; i++) {
            PdfDocument.Page page = doc.startPage(new PdfDocument.PageInfo.Builder(100, 200, i).create());
            page.getCanvas().drawRect(10, 10, 50, 50, new Paint());
            doc.finishPage(page);
        }
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        doc.writeTo(pdf);
        doc.close();
        ArrayList<String> got = new ArrayList<>();
        new RasterJob(activity, new RasterJob.Listener() {
            public void onPageRasterized(byte[] pixels, int width, int height) { got.add(width + "x" + height + " " + pixels.length); }

            public void onPageRasterEnd(String error) { got.add("end " + error); }
        }).rasterPdf(input("pdf", pdf.toByteArray()), null, 2.0);
        for (int i = 0; i < 300 && (got.isEmpty() || !got.get(got.size() - 1).startsWith("end")); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        System.out.println("J4 pdf: " + got);
    }
}
