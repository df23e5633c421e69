package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

// Read-only iterator: kind 0 walks an indexed list, any other kind walks an array.
public class b implements Iterator {
    /**
     * Index of the next element.
     */
    public int b;
    public final int a;
    public final Object c;

    public b(int kind, Object source) {
        a = kind;
        c = source;
    }

    @Override
    public final boolean hasNext() {
        switch (a) {
            case 0:
                // Kind 0 reads the size on every call, so it follows changes to the list.
                return b < ((e) c).a();
            default:
                return b < ((Object[]) c).length;
        }
    }

    @Override
    public final Object next() {
        switch (a) {
            case 0:
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                return ((e) c).get(b++);
            default:
                try {
                    return ((Object[]) c)[b++];
                } catch (ArrayIndexOutOfBoundsException ex) {
                    // The index was already advanced when the access failed; stepping back leaves
                    // hasNext unchanged.
                    b--;
                    throw new NoSuchElementException(ex.getMessage());
                }
        }
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
