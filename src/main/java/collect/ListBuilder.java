/*
 * Gathers elements in an ArrayList, then build copies them into a fixed array behind a BuiltList.
 */
package collect;

import java.util.ArrayList;
import java.util.List;

public final class ListBuilder<E> {
    private final List<E> elements = new ArrayList<>();

    public ListBuilder<E> add(E element) {
        elements.add(element);
        return this;
    }

    /**
     * Each build takes a fresh array, so later adds leave lists that were already built unchanged.
     */
    public BuiltList<E> build() {
        return new BuiltList<>(elements.toArray());
    }
}
