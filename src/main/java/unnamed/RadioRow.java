/*
 * Holds a row layout together with its radio button as one value.
 */
package unnamed;

import android.widget.LinearLayout;
import android.widget.RadioButton;

public final class RadioRow {
    public final RadioButton radio;
    public final LinearLayout row;

    public RadioRow(LinearLayout row, RadioButton radio) {
        this.row = row;
        this.radio = radio;
    }
}
