package unnamed;

import android.graphics.Rect;

/**
 * One cell at (column, row) of its owner. bounds starts as an empty Rect, and offset and dirty
 * start at their defaults.
 */
public final class LayoutSlot {
    public final WalkOptions owner;
    public final int column;
    public final int row;

    public LayoutSlot(WalkOptions owner, int column, int row) {
        this.owner = owner;
        this.column = column;
        this.row = row;
        this.bounds = new Rect();
    }

    public final Rect bounds;
    public int offset;
    public boolean dirty;
}
