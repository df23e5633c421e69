package unnamed;

import android.graphics.drawable.Drawable;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Holds the three text views and the icon of one list row.
 */
public final class RowViews {
    public final TextView title;
    public final TextView subtitle;
    public final TextView detail;
    public final Drawable icon;

    public RowViews(LinearLayout row, TextView title, TextView subtitle, TextView detail, Drawable icon) {
        this.title = title;
        this.subtitle = subtitle;
        this.detail = detail;
        this.icon = icon;
    }

}
