/*
 * Drains an IteratorSource into a List, returning EmptyList.instance when nothing is yielded,
 * ListFactory.single for exactly one element, and an ArrayList otherwise.
 */
package util.seq;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import collections.EmptyList;
import lists.ListFactory;

public abstract class IterableLists extends ListBase {
	public static List toList(final IteratorSource iterable) {
		final Iterator itor = iterable.iterator();
		if (!itor.hasNext())
			return EmptyList.instance;
		final Object first = itor.next();
		if (!itor.hasNext())
			return ListFactory.single(first);
		final List r = new ArrayList();
		r.add(first);
		while (itor.hasNext()) {
			r.add(itor.next());
		}
		return r;
	}
}
