package unnamed;

import java.util.Iterator;

/** A text with its source, iterable through {@link IterableTextIterator}. */
public final class IterableText implements Traversable {
    public final String text;
    public final MultiTask source;

    public IterableText(String text, MultiTask source) {
        this.text = text;
        this.source = source;
    }

    /**
     * Each call builds a new iterator bound to this object.
     */
    @Override
    public final Iterator iterator() {
        return new IterableTextIterator(this);
    }
}
