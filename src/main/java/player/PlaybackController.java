package player;

import android.os.Handler;

import analytics.EventCollector;
import app.printer2.PrintTask;
import collect.ListBuilder;
import source.PeriodId;

import java.util.List;

/**
 * Keeps the queue of media periods and tells the event collector of each change on its thread.
 */
public final class PlaybackController {
    public final EventCollector eventCollector;
    public final Handler handler;

    public PlaybackController(EventCollector eventCollector, Handler handler) {
        this.eventCollector = eventCollector;
        this.handler = handler;
    }

    // Posts the new queue, with the period being read, to the collector (PrintTask's default task).
    public void notifyQueueUpdate(List<PeriodId> periods, PeriodId readingPeriod) {
        ListBuilder<PeriodId> builder = new ListBuilder<>();
        for (PeriodId period : periods) {
            builder.add(period);
        }
        handler.post(new PrintTask(this, builder, readingPeriod, 5));
    }
}
