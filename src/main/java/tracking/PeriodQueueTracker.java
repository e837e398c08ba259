package tracking;

import collect.ReadOnlyList;
import media.PeriodInfo;
import media.PlayerHandle;
import player.ActivePlayer;
import source.PeriodId;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tracks the player's queue of media periods: the one playing, the one being read, the current
 * one, and the timeline each belongs to.
 */
public final class PeriodQueueTracker {
    public ReadOnlyList<PeriodId> queue = ReadOnlyList.copyOf(List.of());
    public PeriodId playingPeriod;
    public PeriodId readingPeriod;
    public PeriodId currentPeriod;
    public final PeriodInfo period = new PeriodInfo();
    public Map<PeriodId, List<?>> timelines = new HashMap<>();

    // The queue entry of the period the player is at, or the playing period when the queue is
    // empty and it matches; null otherwise. period is filled with the player's period.
    public static PeriodId findCurrentPeriod(PlayerHandle player, ReadOnlyList<PeriodId> queue,
            PeriodId playingPeriod, PeriodInfo period) {
        List<?> timeline = ((ActivePlayer) player).getTimeline();
        period.uid = timeline.isEmpty() ? null : timeline.get(player.getCurrentPeriodIndex());
        for (PeriodId id : queue) {
            if (id.periodUid.equals(period.uid)) {
                return id;
            }
        }
        if (queue.isEmpty() && playingPeriod != null && playingPeriod.periodUid.equals(period.uid)) {
            return playingPeriod;
        }
        return null;
    }

    // Each tracked period keeps this timeline when it is in it, else its previous timeline.
    public void updateTimelines(List<?> timeline) {
        Map<PeriodId, List<?>> updated = new HashMap<>();
        for (PeriodId id : queue) {
            addTimeline(updated, id, timeline);
        }
        addTimeline(updated, playingPeriod, timeline);
        addTimeline(updated, readingPeriod, timeline);
        addTimeline(updated, currentPeriod, timeline);
        timelines = updated;
    }

    private void addTimeline(Map<PeriodId, List<?>> updated, PeriodId id, List<?> timeline) {
        if (id == null) {
            return;
        }
        if (timeline.contains(id.periodUid)) {
            updated.put(id, timeline);
        } else if (timelines.containsKey(id)) {
            updated.put(id, timelines.get(id));
        }
    }
}
