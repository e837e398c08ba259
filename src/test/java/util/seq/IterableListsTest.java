/*
 * Checks that IterableLists.toList copies an iterator's items in order, for zero, one and several
 * items.
 */
package util.seq;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class IterableListsTest {
    private static List toList(Object... items) {
        return IterableLists.toList(new IteratorWrapper(Arrays.asList(items).iterator()));
    }

    @Test
    public void toListBySize() {
        assertEquals(List.of(), toList());
        assertEquals(List.of("a"), toList("a"));
        List many = toList("a", "b", "c");
        // With several items, the result must be an ArrayList.
        assertTrue(many instanceof ArrayList);
        assertEquals(List.of("a", "b", "c"), many);
    }
}
