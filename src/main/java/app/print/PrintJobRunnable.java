package app.print;

import android.graphics.Bitmap;

import callback.ResultCallback;

import commands.CommandFactory;

import escpos.raster.PrintCommandSet;

/**
 * Mode 0 sends a peripheral command document; any other mode prints a loaded bitmap followed by a
 * paper cut.
 */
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
                ResultCallback callback = this.callback;
                ReceiptPrinter printerStatus = this.printer;
                try {
                    PrintCommandSet builder = CommandFactory.create();
                    builder.beginDocument();
                    builder.appendDrawerPulse();
                    builder.endDocument();
                    // The boolean argument is true here and false for the bitmap job.
                    printerStatus.sendCommands(builder.toByteArray(), callback, true);
                    return;
                } catch (RuntimeException e) {
                    printerStatus.sendError(callback, "STAR_COMMAND_ERROR", e.getMessage());
                    return;
                }
            }
            default: {
                ResultCallback callback2 = this.callback;
                ReceiptPrinter printerStatus2 = this.printer;
                // Declared outside the try so finally can recycle it whether building or sending
                // fails.
                Bitmap bitmap = null;
                try {
                    bitmap = ReceiptPrinter.loadBitmap();
                    PrintCommandSet builder2 = CommandFactory.create();
                    builder2.beginDocument();
                    builder2.ditherBitmap(bitmap);
                    builder2.appendCutPaper();
                    builder2.endDocument();
                    printerStatus2.sendCommands(builder2.toByteArray(), callback2, false);
                } catch (RuntimeException e2) {
                    printerStatus2.sendError(callback2, "STAR_COMMAND_ERROR", e2.getMessage());
                } finally {
                    // It stays null when loadBitmap throws.
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                }
                return;
            }
        }
    }
}
