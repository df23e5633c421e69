package unnamed;

import android.widget.TextView;

import app.pinky.companion.ScheduleEditActivity;

/**
 * Applies a finished schedule save to the activity; ignored once the activity is destroyed.
 */
public final class ScheduleSaveTask
implements Runnable {
    public final ScheduleEditActivity edit;
    public final Object result;
    public final boolean paused;

    @Override
    public final void run() {
        ScheduleEditActivity scheduleEditActivity = this.edit;
        if (scheduleEditActivity.isDestroyed()) {
            return;
        }
        scheduleEditActivity.busy = false;
        Object object = this.result;
        // Paused changes only when the save did not fail, so a failed save keeps the previous
        // state shown.
        if (!(object instanceof Failure)) {
            scheduleEditActivity.paused = this.paused;
        }
        Throwable error = Failure.causeOf(object);
        if (error != null) {
            TextView errorText = scheduleEditActivity.errorText;
            if (errorText == null) {
                CompanionUtils.throwLateinit("error");
                throw null;
            }
            CompanionUtils.setTextOrHide(errorText, scheduleEditActivity.errorMessage(error));
        }
        // Buttons and refresh run after both success and failure.
        scheduleEditActivity.updateButtons();
        scheduleEditActivity.scheduleRefresh();
    }

    public ScheduleSaveTask(ScheduleEditActivity scheduleEditActivity, Object object, boolean bl) {
        this.edit = scheduleEditActivity;
        this.result = object;
        this.paused = bl;
    }
}
