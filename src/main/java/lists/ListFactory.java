/*
 * Wraps a value in an immutable one-element list, and the element may be null.
 */
package lists;

import java.util.Collections;
import java.util.List;

public final class ListFactory {
    public static List single(Object element) {
        return Collections.singletonList(element);
    }
}
