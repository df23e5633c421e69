/*
 * Iterates ints from start to end inclusive by a fixed step in either direction, yielding boxed or
 * primitive values.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class IntRangeIterator implements Iterator {
    public final int step;
    public final int end;
    public boolean more;
    public int next;

    /**
     * The range is empty when the step points away from end; next is then parked at end with more
     * false, so the first nextInt throws.
     */
    public IntRangeIterator(int start, int end, int step) {
        this.step = step;
        this.end = end;
        boolean nonEmpty = false;
        if (step > 0 ? start <= end : start >= end) {
            nonEmpty = true;
        }
        this.more = nonEmpty;
        this.next = nonEmpty ? start : end;
    }

    @Override // java.util.Iterator
    public final boolean hasNext() {
        return this.more;
    }

    @Override // java.util.Iterator
    public final Object next() {
        return Integer.valueOf(nextInt());
    }

    /**
     * Only an exact match with end clears more, so end is meant to be reached by whole steps: 0 to
     * 6 by 3 yields 0, 3, 6, then throws.
     */
    public final int nextInt() {
        int value = this.next;
        if (value != this.end) {
            this.next = this.step + value;
        } else {
            if (!this.more) {
                throw new NoSuchElementException();
            }
            this.more = false;
        }
        return value;
    }

    @Override // java.util.Iterator
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
