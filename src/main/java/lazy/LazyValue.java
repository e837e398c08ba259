package lazy;

import java.util.function.Supplier;

/**
 * A value computed by its initializer on the first get, then kept.
 */
public final class LazyValue {
    private Supplier initializer;

    private Object value;

    public LazyValue(Supplier initializer) {
        this.initializer = initializer;
    }

    public synchronized Object get() {
        if (initializer != null) {
            value = initializer.get();
            initializer = null;
        }
        return value;
    }
}
