package pdfraster;

/**
 * Hands the end of the job, with its error or null, to the job's listener; 0 is the only mode.
 */
public final class RasterResultRunnable implements Runnable {
    public final RasterJob job;
    public final String error;
    public final int mode;

    public RasterResultRunnable(RasterJob job, String error, int mode) {
        this.job = job;
        this.error = error;
        this.mode = mode;
    }

    @Override
    public final void run() {
        this.job.listener.onPageRasterEnd(this.error);
    }
}
