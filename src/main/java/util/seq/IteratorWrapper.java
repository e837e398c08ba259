/*
 * Adapts an existing Iterator to IteratorSource; every iterator() call returns that same iterator,
 * so a second traversal continues where the first stopped.
 */
package util.seq;

import java.util.Iterator;

public final class IteratorWrapper implements IteratorSource {
	public final Iterator source;
	
	public IteratorWrapper(final Iterator source) {
		this.source = source;
	}

	@Override
	public final Iterator iterator() {
		return source;
	}
}
