/*
 * Runs one of three jobs chosen by mode. The HTML job attaches a hidden, fixed-width WebView to
 * the activity's window and loads the receipt markup; its page-load client then drives printing.
 * The PDF job writes the bytes to a cache file, opens it with the platform PDF renderer, posts
 * each requested page's pixels to the main thread and then posts a result. The audio job releases
 * a track, notifies its listener and lowers the shared release count.
 */
package app.print;

import app.printer2.HandlerTask;

import audio.AudioSink;

import callback.ResultCallback;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.pdf.PdfRenderer;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.mobilepos.pro.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import media.AudioTrackConfig;

import pdfraster.PageImageRunnable;
import pdfraster.RasterJob;
import pdfraster.RasterResultRunnable;

import sink.AudioSinkListener;

public final class RenderRunnable implements Runnable {
    public final Object target;
    // 0: render HTML in an off-screen WebView; 1: rasterize PDF pages; otherwise: release an audio track
    public final int mode;
    public final Object data;
    public final Object options;
    public final Object extra;

    public RenderRunnable(Object target, Object data, Object options, Object extra, int mode) {
        this.mode = mode;
        this.target = target;
        this.data = data;
        this.options = options;
        this.extra = extra;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                ResultCallback callback = (ResultCallback) this.data;
                String html = (String) this.extra;
                ReceiptPrinter printer = (ReceiptPrinter) this.target;
                MainActivity mainActivity = printer.activity;
                WebView webView = null;
                try {
                    DisplayMetrics displayMetrics = mainActivity.getResources().getDisplayMetrics();
                    // 80 mm at 96 dpi
                    int width = Math.round(displayMetrics.density * 302.3622f);
                    // Whole-document drawing and a software layer let the full page be drawn, not
                    // only the part inside the view's bounds.
                    WebView.enableSlowWholeDocumentDraw();
                    webView = new WebView(mainActivity);
                    webView.setBackgroundColor(Color.WHITE);
                    webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    webView.getSettings().setJavaScriptEnabled(false);
                    webView.getSettings().setDefaultTextEncodingName("UTF-8");
                    webView.getSettings().setUseWideViewPort(true);
                    // Shifting right by the screen width plus the view's own width puts it past
                    // the visible screen while it stays attached.
                    webView.setTranslationX(displayMetrics.widthPixels + width);
                    webView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
                    ((ViewGroup) mainActivity.getWindow().getDecorView()).addView(webView, new ViewGroup.LayoutParams(width, displayMetrics.heightPixels));
                    webView.setWebViewClient(new PageLoadClient(printer, callback));
                    String baseUrl = (String) this.options;
                    webView.loadDataWithBaseURL((baseUrl == null || baseUrl.trim().isEmpty()) ? null : baseUrl.trim(), html, "text/html", "UTF-8", null);
                    return;
                } catch (RuntimeException e) {
                    if (webView != null) {
                        ReceiptPrinter.releaseWebView(webView);
                    }
                    printer.sendError(callback, "RECEIPT_RENDER_ERROR", e.getMessage());
                    return;
                }
            }
            default: {
                AudioSinkListener listener = (AudioSinkListener) this.data;
                AudioTrack audioTrack = (AudioTrack) this.target;
                Handler handler = (Handler) this.options;
                AudioTrackConfig config = (AudioTrackConfig) this.extra;
                try {
                    audioTrack.flush();
                    audioTrack.release();
                } finally {
                    // The listener is notified only while its handler's thread is alive, since a
                    // message posted to an ended looper would not be handled.
                    if (listener != null && handler.getLooper().getThread().isAlive()) {
                        handler.post(new HandlerTask(18, listener, config));
                    }
                    // The count is shared by all pending releases; the one that brings it to zero
                    // shuts down the shared executor and clears the field.
                    synchronized (AudioSink.releaseLock) {
                        int remaining = AudioSink.pendingReleaseCount - 1;
                        AudioSink.pendingReleaseCount = remaining;
                        if (remaining == 0) {
                            AudioSink.releaseExecutor.shutdown();
                            AudioSink.releaseExecutor = null;
                        }
                    }
                }
                return;
            }
            case 1: {
                byte[] bytes = (byte[]) this.data;
                Double scale = (Double) this.extra;
                RasterJob job = (RasterJob) this.target;
                String error = null;
                try {
                    // The PDF renderer reads from a seekable file descriptor, so the byte array is
                    // first written to a temporary file in the app cache.
                    File tempFile = File.createTempFile("printing", null, job.context.getCacheDir());
                    try (FileOutputStream fileOutputStream = new FileOutputStream(tempFile)) {
                        fileOutputStream.write(bytes);
                    } catch (IOException e) {
                        // A cache file that could not be written is not left behind.
                        tempFile.delete();
                        throw e;
                    }
                    FileInputStream fileInputStream = new FileInputStream(tempFile);
                    // The descriptor is duplicated for the renderer and the file is deleted right
                    // away; open descriptors keep its data readable until they are closed.
                    PdfRenderer pdfRenderer = new PdfRenderer(ParcelFileDescriptor.dup(fileInputStream.getFD()));
                    if (!tempFile.delete()) {
                        Log.e("PDF", "Unable to delete temporary file");
                    }
                    ArrayList pages = (ArrayList) this.options;
                    // A page list names the page indices to render, in its order; without one,
                    // every page from 0 to the last is rendered.
                    int pageCount = pages != null ? pages.size() : pdfRenderer.getPageCount();
                    int index = 0;
                    while (index < pageCount) {
                        PdfRenderer.Page page = pdfRenderer.openPage(pages == null ? index : ((Integer) pages.get(index)).intValue());
                        // Sizes are truncated to whole pixels: a 612 by 792 page at scale 1.5
                        // gives 918 by 1188, and at 4 bytes per ARGB_8888 pixel the buffer holds
                        // 918 * 4 * 1188 bytes.
                        int width = Double.valueOf(page.getWidth() * scale.doubleValue()).intValue();
                        int height = Double.valueOf(page.getHeight() * scale.doubleValue()).intValue();
                        Matrix matrix = new Matrix();
                        matrix.setScale(scale.floatValue(), scale.floatValue());
                        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        page.render(bitmap, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                        page.close();
                        ByteBuffer buffer = ByteBuffer.allocate(width * 4 * height);
                        bitmap.copyPixelsToBuffer(buffer);
                        bitmap.recycle();
                        // Each page's pixels travel in their own buffer, which is why the bitmap
                        // could be recycled before this post.
                        new Handler(Looper.getMainLooper()).post(new PageImageRunnable(job, buffer, width, height));
                        index++;
                    }
                    pdfRenderer.close();
                    fileInputStream.close();
                } catch (IOException | IllegalArgumentException e) {
                    e.printStackTrace();
                    error = e.getMessage();
                }
                // The result is posted after all page posts to the same main looper, with a null
                // error on success.
                new Handler(Looper.getMainLooper()).post(new RasterResultRunnable(job, error, 0));
                return;
            }
        }
    }
}
