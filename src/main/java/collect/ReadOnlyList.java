package collect;

import java.util.AbstractList;
import java.util.Collection;

/**
 * A list that cannot be changed.
 */
public class ReadOnlyList<E> extends AbstractList<E> {
    private final Object[] elements;

    ReadOnlyList(Object[] elements) {
        this.elements = elements;
    }

    // A read-only list is returned as it is; anything else is copied.
    public static <E> ReadOnlyList<E> copyOf(Collection<? extends E> elements) {
        if (elements instanceof ReadOnlyList) {
            @SuppressWarnings("unchecked")
            ReadOnlyList<E> list = (ReadOnlyList<E>) elements;
            return list;
        }
        return new ReadOnlyList<>(elements.toArray());
    }

    @Override
    @SuppressWarnings("unchecked")
    public E get(int index) {
        return (E) elements[index];
    }

    @Override
    public int size() {
        return elements.length;
    }
}
