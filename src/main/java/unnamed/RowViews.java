/*
 * Holder that keeps one row's mark, text and detail views and its icon drawable together; the row
 * layout passed in is not stored.
 */
package unnamed;

import android.graphics.drawable.Drawable;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class RowViews {
    public final TextView mark;
    public final TextView text;
    public final TextView detail;
    public final Drawable icon;

    public RowViews(LinearLayout row, TextView mark, TextView text, TextView detail, Drawable icon) {
        this.mark = mark;
        this.text = text;
        this.detail = detail;
        this.icon = icon;
    }

}
