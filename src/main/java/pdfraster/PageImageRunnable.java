/*
 * Carries one page's pixel buffer and size so the page can be delivered later when run is called.
 */
package pdfraster;

import java.nio.ByteBuffer;

/**
 * Hands one rendered page to the job's listener.
 */
public final class PageImageRunnable implements Runnable {
    public final RasterJob job;
    public final ByteBuffer pixels;
    public final int width;
    public final int height;

    public PageImageRunnable(RasterJob job, ByteBuffer pixels, int width, int height) {
        this.job = job;
        this.pixels = pixels;
        this.width = width;
        this.height = height;
    }

    @Override
    public final void run() {
        // array() hands over the buffer's whole backing array, ignoring position and limit, and
        // throws for a direct or read-only buffer.
        this.job.listener.onPageRasterized(this.pixels.array(), this.width, this.height);
    }
}
