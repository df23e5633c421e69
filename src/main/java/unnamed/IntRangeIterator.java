package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class IntRangeIterator implements Iterator {
    public final int step;
    public final int end;
    public boolean more;
    public int next;

    /**
     * Counts from start to end inclusive by step; when start is already past end for the step's
     * sign, the range is empty.
     */
    public IntRangeIterator(int i, int i2, int i3) {
        this.step = i3;
        this.end = i2;
        boolean z = false;
        if (i3 > 0 ? i <= i2 : i >= i2) {
            z = true;
        }
        this.more = z;
        this.next = z ? i : i2;
    }

    @Override // java.util.Iterator
    public final boolean hasNext() {
        return this.more;
    }

    @Override // java.util.Iterator
    public final Object next() {
        return Integer.valueOf(nextInt());
    }

    public final int nextInt() {
        int i = this.next;
        // Iteration stops only when end is reached exactly, so end must be reachable from start by
        // whole steps; 1 to 7 by 3 gives 1, 4, 7.
        if (i != this.end) {
            this.next = this.step + i;
        } else {
            if (!this.more) {
                throw new NoSuchElementException();
            }
            this.more = false;
        }
        return i;
    }

    @Override // java.util.Iterator
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
