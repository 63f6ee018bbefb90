/*
 * Lazy mapping iterator: subclasses supply only transform(), while hasNext, next and remove are
 * final and pass straight to the backing iterator.
 */
package unnamed;

import java.util.Iterator;

/**
 * An iterator that hands on each element of another iterator through transform().
 */
public abstract class TransformingIterator implements Iterator {
    public final Iterator backingIterator;

    public TransformingIterator(Iterator backingIterator) {
        this.backingIterator = backingIterator;
    }

    /**
     * Called once per next(), on the element just taken, and never ahead of time.
     */
    public abstract Object transform(Object from);

    @Override
    public final boolean hasNext() {
        return backingIterator.hasNext();
    }

    @Override
    public final Object next() {
        return transform(backingIterator.next());
    }

    @Override
    public final void remove() {
        // Removes the backing element last returned, so the source collection shrinks.
        backingIterator.remove();
    }
}
