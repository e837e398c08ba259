/*
 * Each test starts MainActivity and backs the accessory printer with an empty temp file; where a
 * printer is needed, attachPrinter registers and grants a fake accessory, then starts the printer.
 * Jobs go in through activity.printer and answer on a Reply, and await pumps the UI looper until
 * the reply arrives, prints it and requires it to have come on the main thread. The drawer test
 * reads back the bytes written to the link file, and the PDF test drives RasterJob directly
 * through its listener.
 */
package com.mobilepos.pro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Looper;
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
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import pdfraster.RasterJob;

/**
 * The program run: starts MainActivity and runs the HTML receipt, cash drawer, image and PDF jobs
 * on the files named by -Dhtml, -Dimage and -Dpdf (or on inputs made here), printing each reply. The USB printer is the accessory stand-in.
 * Where the host or a hidden byte array stops a job, the test asserts the reply the job gives. The
 * PDF renderer is the stand-in in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class ProgramRunTest {
    MainActivity activity;
    File link;
    AccessoryPrinter printer;

    /**
     * Records either a value or an error code and message; the fields are volatile because the
     * test thread polls done while the reply may be written elsewhere.
     */
    static class Reply implements ResultCallback {
        volatile boolean done, onMainThread;
        volatile Object value;
        volatile String code, message;

        public void onResult(Object value) { this.value = value; end(); }

        public void error(String code, String message, Object details) { this.code = code; this.message = message; end(); }

        /**
         * Stores the thread check before setting done, so a reader that sees done also sees the
         * flag.
         */
        void end() { onMainThread = Looper.getMainLooper().isCurrentThread(); done = true; }

        /**
         * code stays null only after onResult, so success and error print differently.
         */
        public String toString() { return code == null ? "success " + value : "error " + code + ": " + message; }
    }

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The accessory's backing file lives in Robolectric's temp directory and is emptied before
        // each test.
        link = new File(RuntimeEnvironment.getTempDirectory().createIfNotExists("usb-accessory").toFile(), "usb-accessory-file");
        Files.write(link.toPath(), new byte[0]);
        // Online, cover closed, paper loaded, nothing at the exit.
        printer = new AccessoryPrinter(link, new byte[]{0x23, 0, 0, 0, 0, 0, 0, 0, 0});
    }

    /**
     * Clears running so the printer started by attachPrinter stops.
     */
    @After
    public void tearDown() { printer.running = false; }

    void attachPrinter() {
        UsbAccessory accessory = new UsbAccessory("STAR", "TSP143", "", "1.0", "", "UsSrN=1234");
        shadowOf((UsbManager) activity.getSystemService(Context.USB_SERVICE)).setAttachedUsbAccessory(accessory);
        // Permission is granted up front, so no job waits on a user answer.
        shadowOf((UsbManager) activity.getSystemService(Context.USB_SERVICE)).grantPermission(accessory);
        printer.start();
    }

    /**
     * Uses the file named by the system property when it is set, otherwise the input built by the
     * test.
     */
    static byte[] input(String property, byte[] made) throws Exception {
        String path = System.getProperty(property);
        return path == null ? made : Files.readAllBytes(Paths.get(path));
    }

    static Reply await(String job, Reply reply) throws Exception {
        // Up to 2000 passes of 10 ms, about 20 s, running UI tasks including delayed ones.
        for (int i = 0; i < 2000 && !reply.done; i++) {
            ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
            Thread.sleep(10);
        }
        System.out.println(job + ": " + (reply.done ? reply : "no reply"));
        // Also fails when no reply came, since onMainThread stays false.
        assertTrue(reply.onMainThread);
        return reply;
    }

    /**
     * Returns the first WebView in the window's decor, or null once the job has removed it.
     */
    WebView webView() {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof WebView) return (WebView) decor.getChildAt(i);
        }
        return null;
    }

    @Test
    public void printsAnHtmlReceipt() throws Exception {
        attachPrinter();
        Reply reply = new Reply();
        String html = new String(input("html", "<html><body><p>Coffee 2.50</p><p>Bagel 3.00</p><p>Total 5.50</p></body></html>".getBytes()), "UTF-8");
        // The job adds its own WebView to the window and loads the HTML into it, with " " as the
        // base URL argument.
        activity.printer.printHtml(html, " ", reply);
        ShadowLooper.idleMainLooper();
        WebView web = webView();
        assertEquals(html, shadowOf(web).getLastLoadDataWithBaseURL().data);
        // Robolectric's WebView has no engine: the load is ended here as a browser would end it,
        // and the page has no content height, so the render step refuses it.
        shadowOf(web).getWebViewClient().onPageFinished(web, null);
        await("html", reply);
        assertEquals("RECEIPT_RENDER_ERROR", reply.code);
        assertEquals("Receipt HTML loaded without measurable content.", reply.message);
        assertNull(webView());
    }

    @Test
    public void printsTheReceiptBitmap() throws Exception {
        attachPrinter();
        // 576 pixels wide, 5000 rows, all black, so every row has dots to print.
        Bitmap receipt = Bitmap.createBitmap(576, 5000, Bitmap.Config.RGB_565);
        receipt.eraseColor(Color.BLACK);
        Reply reply = new Reply();
        // Mode 2 runs straight on the printer's executor, skipping the HTML step.
        activity.printer.executor.execute(new PrintTask(activity.printer, receipt, reply, 2));
        await("bitmap", reply);
        // The accessory port's checked block writes a hidden (empty) 14-byte command.
        assertEquals("STAR_PRINTER_ERROR", reply.code);
        assertTrue(reply.message, reply.message.startsWith("java.lang.IndexOutOfBoundsException (USB {"));
        // The bitmap is recycled even though the job failed.
        assertTrue(receipt.isRecycled());
    }

    @Test
    public void opensTheCashDrawer() throws Exception {
        Reply reply = new Reply();
        // Before any accessory is attached the drawer command fails, and the diagnostics list
        // neither devices nor accessories.
        activity.printer.openCashDrawer(reply);
        await("no printer", reply);
        assertEquals("STAR_COMMAND_ERROR", reply.code);
        assertEquals("Device not found. (USB {devices=[], accessories=[]})", reply.message);

        attachPrinter();
        reply = new Reply();
        activity.printer.openCashDrawer(reply);
        await("drawer", reply);
        // The reply map names the printer and lists the attached accessory by manufacturer and
        // model.
        assertEquals("{success=true, printer=STAR USB, usbDiagnostics={devices=[], accessories=[STAR TSP143]}}", String.valueOf(reply.value));
        // The pulse (BEL) alone reaches the printer: no checked block, no status request.
        assertArrayEquals(new byte[]{0x07}, Files.readAllBytes(link.toPath()));
    }

    @Test
    public void printsAnImageWithACut() throws Exception {
        attachPrinter();
        // A plain white 200x40 PNG, so every row is blank.
        Bitmap image = Bitmap.createBitmap(200, 40, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.WHITE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        Reply reply = new Reply();
        activity.printer.printImage(input("image", png.toByteArray()), reply);
        await("image", reply);
        // Blank rows are fed with a hidden (empty) feed command.
        assertEquals("STAR_COMMAND_ERROR", reply.code);
    }

    /**
     * Rasterizes every page, or only the listed ones when pages is non-null, at the given scale,
     * and returns one "WxH" per page followed by "end <error>".
     */
    ArrayList<String> raster(byte[] pdf, ArrayList<Integer> pages, double scale) throws Exception {
        ArrayList<String> got = new ArrayList<>();
        new RasterJob(activity, new RasterJob.Listener() {
            public void onPageRasterized(byte[] pixels, int width, int height) {
                // Four bytes per pixel, and the final byte must be 0xFF.
                assertEquals(width * height * 4, pixels.length);
                assertEquals(-1, pixels[pixels.length - 1]);
                got.add(width + "x" + height);
            }

            public void onPageRasterEnd(String error) { got.add("end " + error); }
        }).rasterPdf(pdf, pages, scale);
        // Polls about five seconds until the end entry is recorded.
        for (int i = 0; i < 500 && !String.valueOf(got).contains("end "); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        System.out.println("pdf: " + got);
        return got;
    }

    @Test
    public void rasterizesPdfPages() throws Exception {
        // Three pages with media boxes 298x420, 164x600 and 200x200 (10 to 210 on both axes), the
        // second written with spaces between tokens.
        byte[] made = ("%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n"
                + "2 0 obj<</Type/Pages/Kids[3 0 R 4 0 R 5 0 R]/Count 3>>endobj\n"
                + "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 298 420]>>endobj\n"
                + "4 0 obj<</Type /Page /Parent 2 0 R /MediaBox [0 0 164 600]>>endobj\n"
                + "5 0 obj<</Type/Page/Parent 2 0 R/MediaBox[10 10 210 210]>>endobj\n"
                + "trailer<</Root 1 0 R>>\n%%EOF\n").getBytes();
        ArrayList<String> pages = raster(input("pdf", made), null, 2.0);
        if (System.getProperty("pdf") == null) {
            // At scale 2, 298x420 gives 596x840, 164x600 gives 328x1200 and the 200-unit square
            // 400x400; checked only for the built PDF, since a -Dpdf file has its own pages.
            assertEquals(Arrays.asList("596x840", "328x1200", "400x400", "end null"), pages);
        }
        // Pages come back in list order at scale 1.5: page 2 gives 300x300, then page 0 gives
        // 447x630.
        assertEquals(Arrays.asList("300x300", "447x630", "end null"), raster(made, new ArrayList<>(Arrays.asList(2, 0)), 1.5));
        // A listed page the document lacks ends the job with the renderer's error
        assertEquals(Arrays.asList("300x300", "end Invalid page index"), raster(made, new ArrayList<>(Arrays.asList(2, 3)), 1.5));
        // Bytes that are not a PDF end the job at once, with no pages.
        assertEquals(Arrays.asList("end file not in PDF format or corrupted"), raster("<html></html>".getBytes(), null, 2.0));
    }
}
