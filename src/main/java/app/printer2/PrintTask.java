/*
 * Runs one of several unrelated jobs, picked by taskId, on three untyped objects that run() casts
 * to whatever that job needs. Task 0 is posted by StreamLoader after it opens a channel, to record
 * the channel's transport and data listener. Task 1 reports an error through a ResultCallback.
 * Task 3 draws a loaded WebView into a 576-pixel-wide monochrome bitmap and queues task 2 on the
 * printer's executor. Task 2 sends that bitmap to a USB printer in strips and posts the result to
 * the main handler. Task 4 starts an emoji font metadata load, and any other id refreshes a
 * playback period queue.
 */
package app.printer2;

import collect.BuiltList;
import collect.ListBuilder;
import collect.ReadOnlyList;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import analytics.EventCollector;
import app.print.MapCallbackRunnable;
import app.print.PageLoadClient;
import app.print.ReceiptPrinter;
import app.printer.AbstractPrinter;
import app.printer.PrinterException;
import callback.ResultCallback;
import emoji.EmojiFontSetup;
import emoji.EmojiLoadCallback;
import emoji.EmojiLoadRequest;
import emoji.FontMetadataFetcher;
import emoji.MetadataLoadCallback;
import escpos.raster.PrintCommandSet;
import fonts.FontProviderLookup;
import media.PlayerHandle;
import player.ActivePlayer;
import player.PlaybackController;
import source.PeriodId;
import support.Helpers;
import tracking.PeriodQueueTracker;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Runnable that performs one of several small tasks, chosen by {@code taskId},
 * on the objects it was given.
 */
public final class PrintTask implements Runnable {
    public final int taskId;
    /**
     * owner, payload and extra have no fixed type; run casts them by taskId, so they must match
     * the branch, e.g. for task 2 a ReceiptPrinter, a Bitmap and a ResultCallback, or a
     * ClassCastException is thrown.
     */
    public final Object owner;
    public final Object payload;
    public final Object extra;

    /**
     * The argument order differs from the field order: taskId comes last.
     */
    public PrintTask(Object owner, Object payload, Object extra, int taskId) {
        this.taskId = taskId;
        this.owner = owner;
        this.payload = payload;
        this.extra = extra;
    }

    @Override
    public void run() {
        switch (taskId) {
            case 0: {
                // The transport is stored on the track callback before any listener is registered,
                // so it is set even when the channel has no listener.
                TrackLoadInfo session = ((StreamLoader) owner).session;
                String transport = (String) payload;
                TrackCallback track = session.callback;
                track.transport = transport;
                PrinterStatus channel = (PrinterStatus) extra;
                ChannelDataListener dataListener = channel.getDataListener();
                if (dataListener != null) {
                    StreamPeriod period = track.period;
                    // The listener is keyed by the channel id, and the period is marked as having
                    // listeners only when one was actually added.
                    period.client.messageChannel.dataListeners.put(Integer.valueOf(channel.getChannelId()), dataListener);
                    period.listenersRegistered = true;
                }
                // Preparation is re-evaluated whether or not a listener was registered.
                track.period.updatePreparation();
                return;
            }
            case 1: {
                ((ResultCallback) owner).error((String) payload, (String) extra, null);
                return;
            }
            case 2: {
                Bitmap bitmap = (Bitmap) payload;
                ReceiptPrinter receiptPrinter = (ReceiptPrinter) owner;
                ResultCallback result = (ResultCallback) extra;
                String errorMessage = null;
                AbstractPrinter printer = null;
                try {
                    printer = AbstractPrinter.open("USB:", receiptPrinter.activity);
                    // beginPrint's status goes through checkStatus before any data is sent.
                    ReceiptPrinter.checkStatus(printer.beginPrint());
                    printer.reset();
                    // The bitmap is sent in strips of at most 4096 rows, each built into its own
                    // document; a 10000-row receipt gives strips at y=0, 4096 and 8192, the last
                    // 1808 rows high.
                    int maxStripHeight = 4096;
                    for (int y = 0; y < bitmap.getHeight(); y += maxStripHeight) {
                        int stripHeight = Math.min(maxStripHeight, bitmap.getHeight() - y);
                        Bitmap strip = Bitmap.createBitmap(bitmap, 0, y, bitmap.getWidth(), stripHeight);
                        try {
                            PrintCommandSet commands = Helpers.newCommandSet();
                            commands.beginDocument();
                            commands.ditherBitmap(strip);
                            // Only the strip that reaches the bottom edge appends a paper cut, so
                            // the receipt is cut once, after its last row (8192 + 1808 >= 10000 in
                            // the example).
                            if (y + stripHeight >= bitmap.getHeight()) {
                                commands.appendCutPaper();
                            }
                            commands.endDocument();
                            byte[] data = commands.toByteArray();
                            printer.write(data.length, data);
                            Log.i("STAR_PRINTER", "Printed bitmap section: top=" + y + ", height=" + stripHeight
                                    + ", bytes=" + data.length);
                        } finally {
                            // Each strip copy is recycled as soon as it is written, even if
                            // building or writing it throws, so only one strip lives beside the
                            // source bitmap.
                            strip.recycle();
                        }
                    }
                    ReceiptPrinter.checkStatus(printer.endPrint());
                } catch (RuntimeException | PrinterException e) {
                    // Some exceptions have a null message, so toString is used to keep the
                    // reported error non-null.
                    errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
                } catch (OutOfMemoryError e) {
                    errorMessage = "Receipt is too large for available Android memory.";
                } finally {
                    // The printer is released only if it was opened; a release failure is reported
                    // only when nothing failed earlier, and the source bitmap is recycled in every
                    // case, so it must not be used after this task.
                    try {
                        if (printer != null) {
                            AbstractPrinter.release(printer);
                        }
                    } catch (PrinterException e) {
                        if (errorMessage == null) {
                            errorMessage = e.getMessage();
                        }
                    } finally {
                        bitmap.recycle();
                    }
                }

                if (errorMessage != null) {
                    Log.e("STAR_PRINTER", "Receipt print failed: " + errorMessage);
                    // The error text gets the USB state appended so the caller can see the
                    // connection state at the time of failure.
                    receiptPrinter.sendError(result, "STAR_PRINTER_ERROR", errorMessage + " "
                            + receiptPrinter.describeUsbState());
                } else {
                    HashMap<String, Object> response = new HashMap<>();
                    response.put("success", true);
                    response.put("printer", "STAR USB");
                    response.put("usbDiagnostics", receiptPrinter.usbDiagnostics());
                    // The success map is delivered through mainHandler, so the callback runs on
                    // that handler's thread, not on this worker thread.
                    receiptPrinter.mainHandler.post(new MapCallbackRunnable(result, response, 1));
                }
                return;
            }
            case 3: {
                WebView webView = (WebView) payload;
                ResultCallback result = (ResultCallback) extra;
                ReceiptPrinter receiptPrinter = ((PageLoadClient) owner).printer;
                try {
                    DisplayMetrics metrics = receiptPrinter.activity.getResources()
                            .getDisplayMetrics();
                    float density = metrics.density;
                    // The capture width scales with display density: at density 2.0 it is
                    // round(604.7244) = 605 pixels.
                    int captureWidthPx = Math.round(302.3622F * density);
                    // The view is shifted right by the screen width plus the capture width,
                    // placing it past the right edge of the display while it is measured and
                    // drawn.
                    webView.setTranslationX(metrics.widthPixels + captureWidthPx);
                    float webViewScale = webView.getScale();
                    int rawHeightPx = webView.getContentHeight();
                    // A content height of zero or less means the page has nothing to measure, so
                    // rendering stops here.
                    if (rawHeightPx <= 0) {
                        throw new IllegalStateException("Receipt HTML loaded without measurable content.");
                    }
                    // For a content height of 1000, a WebView scale of 1.0 and density 2.0, the
                    // render height is 2000 pixels.
                    int renderHeightPx = Math.round(rawHeightPx * webViewScale * density);
                    // printScale maps the capture width onto 576 pixels; with 605 it is about
                    // 0.952, so a 2000-pixel render becomes round(1904.1) = 1904 rows.
                    float printScale = 576.0F / captureWidthPx;
                    int scaledPrintHeightPx = Math.round(renderHeightPx * printScale);
                    Log.i("STAR_PRINTER", "Rendering receipt: contentHeight=" + rawHeightPx
                            + ", renderHeight=" + renderHeightPx
                            + ", bitmap=576x" + scaledPrintHeightPx);
                    if (scaledPrintHeightPx <= 0) {
                        throw new IllegalStateException("Receipt content could not be rendered.");
                    }
                    // Receipts taller than 48000 scaled rows are rejected before any bitmap is
                    // allocated.
                    if (scaledPrintHeightPx > 48000) {
                        throw new IllegalStateException(
                                "Receipt is too long to print in one job (" + scaledPrintHeightPx + " pixels).");
                    }
                    // Exact measure specs and layout force the view to the full capture size, so
                    // draw covers the whole content and not just the part that would fit on
                    // screen.
                    webView.measure(
                            View.MeasureSpec.makeMeasureSpec(captureWidthPx, View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(renderHeightPx, View.MeasureSpec.EXACTLY));
                    webView.layout(0, 0, captureWidthPx, renderHeightPx);
                    Bitmap lowQuality = Bitmap.createBitmap(
                            576,
                            scaledPrintHeightPx,
                            Bitmap.Config.RGB_565);
                    Bitmap monochromeReceipt;
                    try {
                        Canvas canvas = new Canvas(lowQuality);
                        // The canvas is filled white first so any area the page leaves unpainted
                        // prints as paper, not as the bitmap's initial pixels.
                        canvas.drawColor(Color.WHITE);
                        canvas.scale(printScale, printScale);
                        webView.draw(canvas);
                        if (!ReceiptPrinter.hasVisibleContent(lowQuality)) {
                            // The bitmap is recycled before throwing; the catch below checks
                            // isRecycled so it is not recycled twice.
                            lowQuality.recycle();
                            throw new IllegalStateException("Receipt HTML rendered as a blank page; no text or graphics were captured.");
                        }
                        monochromeReceipt = ReceiptPrinter.toMonochrome(lowQuality);
                    } catch (RuntimeException | OutOfMemoryError e) {
                        if (!lowQuality.isRecycled()) {
                            lowQuality.recycle();
                        }
                        throw e;
                    }
                    Log.i("STAR_PRINTER", "Captured receipt bitmap: 576x" + monochromeReceipt.getHeight());
                    // The WebView is released before hand-off; from here the monochrome bitmap
                    // belongs to task 2, which recycles it.
                    ReceiptPrinter.releaseWebView(webView);
                    receiptPrinter.executor
                            .execute(new PrintTask(receiptPrinter, monochromeReceipt, result, 2));
                } catch (RuntimeException | OutOfMemoryError e) {
                    ReceiptPrinter.releaseWebView(webView);
                    // An OutOfMemoryError gets a fixed message; other errors pass their own
                    // message, which may be null.
                    String errorMessage = e instanceof OutOfMemoryError
                            ? "Receipt is too large for available Android memory."
                            : e.getMessage();
                    receiptPrinter.sendError(result, "RECEIPT_RENDER_ERROR", errorMessage);
                }
                return;
            }
            case 4: {
                EmojiLoadRequest loader = (EmojiLoadRequest) owner;
                EmojiLoadCallback callback = (EmojiLoadCallback) payload;
                ThreadPoolExecutor executor = (ThreadPoolExecutor) extra;
                try {
                    EmojiFontSetup setup = FontProviderLookup.find(loader.context);
                    if (setup != null) {
                        FontMetadataFetcher fetcher = setup.fetcher;
                        // The executor is assigned under the fetcher's lock before load starts, so
                        // the fetcher sees it when loading.
                        synchronized (fetcher.lock) {
                            fetcher.executor = executor;
                        }
                        // On success the executor is left running for the metadata callback; it is
                        // shut down only on failure.
                        fetcher.load(new MetadataLoadCallback(callback, executor));
                        return;
                    }
                    throw new RuntimeException("EmojiCompat font provider not available on this device.");
                } catch (Throwable t) {
                    // Any Throwable, including the missing-provider exception above, is reported
                    // once to the callback, and then the executor is shut down.
                    callback.onFailed(t);
                    executor.shutdown();
                    return;
                }
            }
            default: {
                PlaybackController controller = (PlaybackController) owner;
                BuiltList queue = ((ListBuilder) payload).build();
                EventCollector collector = controller.eventCollector;
                PlayerHandle playerHandle = collector.player;
                PeriodQueueTracker tracker = collector.queueTracker;
                // The tracker keeps its own read-only copy of the built queue, not the list
                // itself.
                tracker.queue = ReadOnlyList.copyOf(queue);
                // For an empty queue the playing and reading periods keep their previous values.
                if (!queue.isEmpty()) {
                    tracker.playingPeriod = (PeriodId) queue.get(0);
                    tracker.readingPeriod = (PeriodId) extra;
                }
                // The current period is looked up only when none is set yet, so an existing value
                // survives queue updates.
                if (tracker.currentPeriod == null) {
                    tracker.currentPeriod = PeriodQueueTracker.findCurrentPeriod(playerHandle,
                            tracker.queue, tracker.playingPeriod, tracker.period);
                }
                tracker.updateTimelines(((ActivePlayer) playerHandle).getTimeline());
            }
        }
    }
}
