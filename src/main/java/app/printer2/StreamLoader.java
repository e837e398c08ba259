/*
 * Runs on a loader thread, reading one data channel through a PacketExtractor until the input ends
 * or cancel is called. The first load opens the channel and posts a PrintTask with id 0 to this
 * object's handler to record the channel's transport and listener. Other threads request seeks
 * through seekTimeUs, which the read loop picks up. A channel that reports needsClosing is closed
 * after each load and reopened by the next one.
 */
package app.printer2;

import android.os.Handler;

import common.Platform;
import datasource.AccessException;
import datasource.OpenException;
import datasource.ReadException;
import datasource.ResponseException;
import datasource.SourceException;
import datasource.TransferException;
import extract.SeekPosition;
import extract.StreamInput;
import load.LoadTask;
import media.MediaFormatException;
import scan.ScanCallback;
import support.Helpers;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicLongFieldUpdater;

/**
 * Opens one data channel and feeds it to an extractor until the input ends
 * or loading is cancelled.
 */
public final class StreamLoader implements LoadTask {

    /**
     * Atomic access to the volatile seekTimeUs lets the loop clear a pending seek only if no newer
     * one has been written.
     */
    private static final AtomicLongFieldUpdater<StreamLoader> PENDING_SEEK =
            AtomicLongFieldUpdater.newUpdater(StreamLoader.class, "seekTimeUs");

    public final int index;
    public final StreamConfig config;
    public final TrackLoadInfo session;
    public final ScanCallback listener;
    public final Handler handler;
    public final ChannelFactory factory;
    public volatile boolean cancelled;
    public PrinterStatus dataSource;
    public PacketExtractor extractor;
    public StreamInput input;
    public volatile long position;
    public volatile long seekTimeUs;

    public StreamLoader(int index, StreamConfig config, TrackLoadInfo session,
            ScanCallback listener, ChannelFactory factory) {
        this.index = index;
        this.config = config;
        this.session = session;
        this.listener = listener;
        this.handler = Platform.createHandler(null);
        this.factory = factory;
        // This value marks "no seek pending"; the read loop compares against it and resets
        // seekTimeUs to it after applying a seek.
        this.seekTimeUs = -9223372036854775807L;
    }

    @Override
    public void load() throws MediaFormatException, ReadException, SourceException, OpenException,
            ResponseException, TransferException, AccessException {
        // A cancel left from an earlier run is cleared, so each load call starts reading again.
        if (cancelled) {
            cancelled = false;
        }
        try {
            // The channel, input and extractor are built only when no channel is held, so a load
            // after a kept-open channel resumes with the same extractor.
            if (dataSource == null) {
                dataSource = factory.createChannel(index);
                handler.post(new PrintTask(this, dataSource.getTransport(), dataSource, 0));
                input = new StreamInput(Objects.requireNonNull(dataSource), 0L, -1L);
                extractor = new PacketExtractor(config.format, index);
                extractor.init(listener);
            }
            while (!cancelled) {
                // A seek requested from another thread is applied once, then the pending marker is
                // cleared, unless a newer seek came in meanwhile: that one is applied next.
                long seekTime = seekTimeUs;
                if (seekTime != -9223372036854775807L) {
                    extractor.seek(position, seekTime);
                    PENDING_SEEK.compareAndSet(this, seekTime, -9223372036854775807L);
                }
                // A result of -1 means the input ended, which ends the loop without cancelling.
                if (extractor.read(input, new SeekPosition(0)) == -1) {
                    break;
                }
            }
            cancelled = false;
        } finally {
            // A channel that needs closing is closed and nulled even when reading throws, so the
            // next load opens a fresh one.
            if (dataSource != null && dataSource.needsClosing()) {
                Helpers.closeQuietly(dataSource);
                dataSource = null;
            }
        }
    }

    @Override
    public void cancel() {
        // The flag is volatile and checked before each read, so the loop stops after at most one
        // more read.
        cancelled = true;
    }
}
