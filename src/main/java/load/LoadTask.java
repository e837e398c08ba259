package load;

import java.io.IOException;

// Work that loads on a loader thread and can be cancelled from another thread.
public interface LoadTask {
    void load() throws IOException;

    void cancel();
}
