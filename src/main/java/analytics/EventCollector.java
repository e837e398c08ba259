package analytics;

import media.PlayerHandle;
import tracking.PeriodQueueTracker;

// Collects playback events for the player, keeping track of its period queue.
public final class EventCollector {
    public final PlayerHandle player;
    public final PeriodQueueTracker queueTracker = new PeriodQueueTracker();

    public EventCollector(PlayerHandle player) {
        this.player = player;
    }
}
