package collect;

// The read-only list a ListBuilder makes.
public final class BuiltList<E> extends ReadOnlyList<E> {
    BuiltList(Object[] elements) {
        super(elements);
    }
}
