package unnamed;

import android.content.DialogInterface;

/**
 * Passes the checked array to the callback on confirm. The button index is ignored, and the array
 * is read as it stands at click time.
 */
public final class ChoiceSaveListener implements DialogInterface.OnClickListener {
    public final ScheduleChoiceCallback callback;
    public final boolean[] checked;

    public ChoiceSaveListener(ScheduleChoiceCallback scheduleChoiceCallback, boolean[] zArr) {
        this.callback = scheduleChoiceCallback;
        this.checked = zArr;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        callback.handle(checked);
    }
}
