package unnamed;

import java.util.Iterator;

public final class ChildIterable implements Iterable {
    public final IterableText source;

    public ChildIterable(IterableText iterableText) {
        this.source = iterableText;
    }

    @Override // java.lang.Iterable
    public final Iterator iterator() {
        // Each call returns a fresh iterator over the same source.
        return new DelimitedSplitIterator(this.source);
    }
}
