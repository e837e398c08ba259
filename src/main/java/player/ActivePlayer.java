package player;

import media.PlayerHandle;

import java.util.List;

public interface ActivePlayer extends PlayerHandle {
    // The uids of the timeline's periods, in order.
    List<?> getTimeline();
}
