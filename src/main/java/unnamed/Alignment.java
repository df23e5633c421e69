package unnamed;

/** The horizontal position of one table cell's text within its column. */
public enum Alignment {
    /** Flushes the text to the column's left edge. */
    LEFT,
    /** Centers the text inside the column. */
    CENTER,
    /** Flushes the text to the column's right edge. */
    RIGHT;

    /** Creates a constant of this enum type. */
    Alignment() {
    }

}
