package unnamed;

import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A detail row from UiFactory.createDetailRow: the container to add to a parent and its label,
 * value and summary views.
 */
public final class DetailRow {
    public final LinearLayout container;
    /** The label. */
    public final TextView labelView;
    /** The value. */
    public final TextView valueView;
    /** The summary. */
    public final TextView summaryView;

    public DetailRow(LinearLayout container, TextView labelView, TextView valueView, TextView summaryView) {
        this.container = container;
        this.labelView = labelView;
        this.valueView = valueView;
        this.summaryView = summaryView;
    }
}
