package app.printer2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A streamed period: its tracks, and the session whose connection may carry their data.
 */
public final class StreamPeriod {
    public final Client client = new Client();
    public final List<TrackCallback> tracks = new ArrayList<>();
    // Set once a track's data comes interleaved on the session's connection.
    public boolean listenersRegistered;
    public boolean prepared;

    // The period is prepared once every track has its transport.
    public void updatePreparation() {
        for (TrackCallback track : tracks) {
            if (track.transport == null) {
                return;
            }
        }
        prepared = true;
    }

    public static final class Client {
        public final MessageChannel messageChannel = new MessageChannel();
    }

    public static final class MessageChannel {
        // Data listeners keyed by channel id.
        public final Map<Integer, ChannelDataListener> dataListeners = new HashMap<>();
    }
}
