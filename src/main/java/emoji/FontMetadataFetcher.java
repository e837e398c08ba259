/*
 * Runs a font-provider fetch for one FontRequest on a caller-supplied executor and reports the
 * outcome to a MetadataLoadCallback. load only queues the work. On the executor's thread, fetch
 * turns each failed check into a thrown exception, so a single catch routes every failure to
 * onFailed. The executor field starts null and must be assigned before load is called, and load
 * reads it under lock.
 */
package emoji;

import android.content.Context;
import android.graphics.Typeface;
import android.provider.FontRequest;
import android.provider.FontsContract;

import java.util.concurrent.Executor;

/**
 * Fetches the emoji font from the device's font provider on the executor it is given.
 */
public final class FontMetadataFetcher {
    public final Object lock = new Object();
    public Executor executor;
    public final Context context;
    public final FontRequest request;

    public FontMetadataFetcher(Context context, FontRequest request) {
        this.context = context;
        this.request = request;
    }

    public void load(MetadataLoadCallback callback) {
        synchronized (lock) {
            executor.execute(() -> fetch(callback));
        }
    }

    private void fetch(MetadataLoadCallback callback) {
        try {
            // Passing null as the cancellation signal means the fetch cannot be cancelled once it
            // has started.
            FontsContract.FontFamilyResult result = FontsContract.fetchFonts(context, null, request);
            if (result.getStatusCode() != FontsContract.FontFamilyResult.STATUS_OK) {
                throw new RuntimeException("fetchFonts failed (" + result.getStatusCode() + ")");
            }
            FontsContract.FontInfo[] fonts = result.getFonts();
            // Only the first font's result code is checked, and an empty font array counts as a
            // failure.
            if (fonts.length == 0 || fonts[0].getResultCode() != FontsContract.Columns.RESULT_CODE_OK) {
                throw new RuntimeException("fetchFonts result is not OK");
            }
            Typeface typeface = FontsContract.buildTypeface(context, null, fonts);
            if (typeface == null) {
                throw new RuntimeException("Failed to create the emoji typeface");
            }
            callback.onLoaded(typeface);
        } catch (Throwable t) {
            callback.onFailed(t);
        }
    }
}
