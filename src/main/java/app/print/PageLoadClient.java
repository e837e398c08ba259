/*
 * Waits for the off-screen receipt page to finish loading and then schedules the print step on the
 * printer's main handler.
 */
package app.print;

import app.printer2.PrintTask;

import callback.ResultCallback;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class PageLoadClient extends WebViewClient {
    public final ResultCallback callback;
    public final ReceiptPrinter printer;

    public PageLoadClient(ReceiptPrinter printer, ResultCallback callback) {
        this.printer = printer;
        this.callback = callback;
    }

    @Override
    public final void onPageFinished(WebView webView, String str) {
        // The print task, mode 3, runs 200 ms after the load completes rather than immediately.
        this.printer.mainHandler.postDelayed(new PrintTask(this, webView, this.callback, 3), 200L);
    }
}
