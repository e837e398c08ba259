package pdfraster;

import android.content.Context;

import app.print.RenderRunnable;

import java.util.ArrayList;

/**
 * One PDF rasterizing job: the pages are rendered on a worker thread and each page, then the end,
 * reach the listener on the main thread.
 */
public final class RasterJob {
    public final Context context;
    public final Listener listener;

    public RasterJob(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    /** pages null renders every page; scale 1.0 gives one pixel per PDF point. */
    public void rasterPdf(byte[] data, ArrayList<Integer> pages, double scale) {
        new Thread(new RenderRunnable(this, data, pages, Double.valueOf(scale), 1)).start();
    }

    public interface Listener {
        /** ARGB_8888 pixels, four bytes each, row after row. */
        void onPageRasterized(byte[] pixels, int width, int height);

        /** error is null when every page was rendered. */
        void onPageRasterEnd(String error);
    }
}
