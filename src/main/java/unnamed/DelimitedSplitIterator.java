package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates over the index ranges of a string that lie between its delimiter characters.
 */
public final class DelimitedSplitIterator implements Iterator {

    public final IterableText input;

    public int currentStartIndex;
    public int nextSearchIndex;
    public int counter;
    public IntProgression nextItem;

    public DelimitedSplitIterator(IterableText input) {
        this.input = input;
        // -1: the next item is not computed yet, 0: no more items, 1: nextItem is ready.
        this.counter = -1;
        this.nextSearchIndex = this.currentStartIndex = CompanionUtils.coerceIntIn(0, 0, input.input.length());
    }

    /**
     * Computes the next range and sets counter to 1, or to 0 when done. nextSearchIndex -1 means
     * the last range was already produced.
     */
    public final void finish() {
        String text = this.input.input;
        Pair currentRange = null;
        if (this.nextSearchIndex < 0) {
            this.counter = 0;
            this.nextItem = null;
            return;
        }
        if (this.nextSearchIndex > text.length()) {
            this.nextItem = new IntProgression(this.currentStartIndex, text.length() - 1, 1);
            this.nextSearchIndex = -1;
        } else {
            MultiTask multiTask = this.input.delimiters;
            char[] delimiters = (char[]) multiTask.target;
            CharSequence input2 = text;
            int idx = this.nextSearchIndex;
            search: {
                // A single delimiter in a String uses String.indexOf. Otherwise every character
                // from idx on is checked against all delimiters.
                if (delimiters.length == 1 && input2 instanceof String) {
                    int length = delimiters.length;
                    if (length == 0)
                        throw new NoSuchElementException("Array is empty.");
                    else if (length != 1)
                        throw new IllegalArgumentException("Array has more than one element.");
                    char c = delimiters[0];
                    idx = ((String) input2).indexOf(c, idx);
                } else {
                    if (idx < 0)
                        idx = 0;
                    int last = input2.length() - 1;
                    if (idx <= last) {
                        while (true) {
                            char c = input2.charAt(idx);
                            for (char delimiter : delimiters) {
                                if (delimiter == c) {
                                    break search;
                                }
                            }
                            if (idx == last) {
                                break;
                            }
                            idx++;
                        }
                    }
                    // Reached when no character matched, including an empty text or a start past
                    // the end.
                    idx = -1;
                }
            }
            if (idx >= 0) {
                // Every match is one character wide, so the next range starts right after the
                // delimiter.
                currentRange = new Pair(Integer.valueOf(idx), Integer.valueOf(1));
            }
            if (currentRange == null) {
                // With no delimiter left, the rest of the text is the last range, even when empty.
                // For "a," and ',' the last range is 2..1, empty, after the trailing comma.
                this.nextItem = new IntProgression(this.currentStartIndex, text.length() - 1, 1);
                this.nextSearchIndex = -1;
            } else {
                int first = ((Number) currentRange.first).intValue();
                int second = ((Number) currentRange.second).intValue();
                this.nextItem = CompanionUtils.rangeOf(this.currentStartIndex, first);
                this.currentStartIndex = first + second;
                // second is always 1 here, so the search resumes at the new start. The +1 matters
                // only for a zero-width match.
                this.nextSearchIndex = this.currentStartIndex + (second == 0 ? 1 : 0);
            }
        }
        this.counter = 1;
    }

    @Override
    public final boolean hasNext() {
        // The next range is computed lazily, once per item, however often hasNext() is called.
        if (this.counter == -1)
            finish();
        return this.counter == 1;
    }

    @Override
    public final Object next() {
    if (this.counter == -1)
        finish();
    if (this.counter == 0)
            throw new NoSuchElementException();
        IntProgression nextItem = this.nextItem;

        // Resetting counter makes the following hasNext() or next() search again from
        // nextSearchIndex.
        this.nextItem = null;
        this.counter = -1;
    return nextItem;
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
