/*
 * Applies the outcome of a schedule save to its edit screen; nothing happens once the activity is
 * destroyed.
 */
package unnamed;

import android.widget.TextView;

import app.pinky.companion.ScheduleEditActivity;

public final class ScheduleSaveTask
implements Runnable {
    public final ScheduleEditActivity edit;
    public final Object result;
    public final boolean paused;

    @Override
    public final void run() {
        ScheduleEditActivity activity = this.edit;
        if (activity.isDestroyed()) {
            return;
        }
        activity.busy = false;
        Object result = this.result;
        // The paused state is taken over only when the save succeeded; a Failure keeps the
        // previous value and shows its error.
        if (!(result instanceof Failure)) {
            activity.paused = this.paused;
        }
        Throwable error = Failure.causeOf(result);
        if (error != null) {
            TextView errorText = activity.errorText;
            if (errorText == null) {
                CompanionUtils.throwLateinit("error");
                throw null;
            }
            CompanionUtils.setTextOrHide(errorText, activity.errorMessage(error));
        }
        // Buttons and the refresh are redone after both success and failure, once busy is cleared.
        activity.updateButtons();
        activity.scheduleRefresh();
    }

    public ScheduleSaveTask(ScheduleEditActivity activity, Object result, boolean paused) {
        this.edit = activity;
        this.result = result;
        this.paused = paused;
    }
}
