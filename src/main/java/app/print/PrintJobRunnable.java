/*
 * Builds a printer command document and sends its bytes through the receipt printer. Mode 0
 * produces a document holding only a drawer pulse; any other mode loads a bitmap, dithers it into
 * the document and adds a paper cut. Runtime failures while building or sending are reported to
 * the callback under the command error code with the exception's message.
 */
package app.print;

import android.graphics.Bitmap;

import callback.ResultCallback;

import commands.CommandFactory;

import escpos.raster.PrintCommandSet;

public final class PrintJobRunnable implements Runnable {
    public final int mode;
    public final ResultCallback callback;
    public final ReceiptPrinter printer;

    public PrintJobRunnable(ReceiptPrinter printer, ResultCallback callback, int mode) {
        this.mode = mode;
        this.printer = printer;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                try {
                    PrintCommandSet builder = CommandFactory.create();
                    builder.beginDocument();
                    builder.appendDrawerPulse();
                    builder.endDocument();
                    // The third argument is true for the drawer pulse and false for the image job.
                    printer.sendCommands(builder.toByteArray(), callback, true);
                    return;
                } catch (RuntimeException e) {
                    printer.sendError(callback, "STAR_COMMAND_ERROR", e.getMessage());
                    return;
                }
            }
            default: {
                Bitmap bitmap = null;
                try {
                    bitmap = ReceiptPrinter.loadBitmap();
                    PrintCommandSet builder = CommandFactory.create();
                    builder.beginDocument();
                    builder.ditherBitmap(bitmap);
                    builder.appendCutPaper();
                    builder.endDocument();
                    printer.sendCommands(builder.toByteArray(), callback, false);
                } catch (RuntimeException e) {
                    printer.sendError(callback, "STAR_COMMAND_ERROR", e.getMessage());
                } finally {
                    // The bitmap is recycled whether sending succeeded or threw, and stays null if
                    // loading itself failed.
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                }
                return;
            }
        }
    }
}
