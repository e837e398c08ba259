package util.seq;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import collections.Singletons;
import lists.EmptyLists;

public abstract class IterableLists extends ListBase {
	public static List toList(final IteratorSource iterable) {
		final Iterator itor = iterable.iterator();
		if (!itor.hasNext())
			return EmptyLists.EMPTY;
		final Object first = itor.next();
		if (!itor.hasNext())
			return Singletons.singleton(first);
		final List r = new ArrayList();
		r.add(first);
		while (itor.hasNext()) {
			r.add(itor.next());
		}
		return r;
	}
}
