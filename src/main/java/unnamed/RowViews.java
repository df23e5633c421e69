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

    public RowViews(LinearLayout linearLayout, TextView textView, TextView textView2, TextView textView3, Drawable drawable) {
        this.title = textView;
        this.subtitle = textView2;
        this.detail = textView3;
        this.icon = drawable;
    }

}
