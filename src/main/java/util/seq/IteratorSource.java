/*
 * Supplies an Iterator on demand, so toList can accept any source of elements.
 */
package util.seq;

import java.util.Iterator;

public interface IteratorSource {
	Iterator iterator();
}
