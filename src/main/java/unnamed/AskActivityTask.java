/*
 * Runs one of four UI updates on an AskActivity, chosen by the action code fixed at construction.
 * Each path ends by refreshing the buttons or by closing the activity.
 */
package unnamed;

import android.widget.TextView;

import app.pinky.companion.AskActivity;
import app.pinky.companion.R;

public final class AskActivityTask
implements Runnable {
    public final int action;
    public final AskActivity activity;

    @Override
    public final void run() {
        int action = this.action;
        AskActivity askActivity = this.activity;
        switch (action) {
            case 0: {
                askActivity.waitingForStatus = true;
                askActivity.updateButtons();
                return;
            }
            case 1: {
                // Requesting is cleared before updateButtons so the buttons show that the request
                // has ended. The key-lost message goes to the note view.
                askActivity.requesting = false;
                TextView note = askActivity.note;
                // A null note means the view was never assigned; throwLateinit reports it by name.
                if (note == null) {
                    CompanionUtils.throwLateinit("note");
                    throw null;
                }
                CompanionUtils.setTextOrHide(note, askActivity.getString(R.string.phone_err_key_lost));
                askActivity.updateButtons();
                return;
            }
            case 2: {
                askActivity.finish();
                return;
            }
            default: {
                askActivity.updateButtons();
                return;
            }
        }
    }

    public AskActivityTask(AskActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }
}
