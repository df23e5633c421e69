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
    public final TextView titleView;
    /** The value. */
    public final TextView subtitleView;
    /** The summary. */
    public final TextView detailView;

    public DetailRow(LinearLayout container, TextView titleView, TextView subtitleView, TextView detailView) {
        this.container = container;
        this.titleView = titleView;
        this.subtitleView = subtitleView;
        this.detailView = detailView;
    }
}
