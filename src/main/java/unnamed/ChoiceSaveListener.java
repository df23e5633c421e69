/*
 * Save-button listener for a multi-choice dialog: on click it passes the checked array, the same
 * array given to the dialog's toggle listener, to a ScheduleChoiceCallback.
 */
package unnamed;

import android.content.DialogInterface;

public final class ChoiceSaveListener implements DialogInterface.OnClickListener {
    public final ScheduleChoiceCallback callback;
    public final boolean[] checked;

    public ChoiceSaveListener(ScheduleChoiceCallback callback, boolean[] checked) {
        this.callback = callback;
        this.checked = checked;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        callback.handle(checked);
    }
}
