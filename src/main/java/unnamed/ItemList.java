package unnamed;

import java.util.ArrayList;

/**
 * A fetched list of items together with a truncation flag.
 */
public final class ItemList {

    /** The fetched items. */
    public final ArrayList items;
    /** Whether more items exist than were fetched. */
    public final boolean truncated;

    /** Creates a result with its items and truncation flag. */
    public ItemList(ArrayList items, boolean truncated) {
        // The list is stored as passed, so later changes by the caller show here.
        this.items = items;
        this.truncated = truncated;
    }
}
