/*
 * Runs one of three UI updates on a TaskActivity, chosen by the action code it was built with, so
 * that one Runnable type can be posted for each. Code 0 re-renders the activity. Code 1 re-enables
 * the computerStop view. Any other code re-enables the stopButton view. Before touching a view,
 * the last two check that look and the view are set; if either is null, they call
 * CompanionUtils.throwLateinit with the field's name and then throw.
 */
package unnamed;

import android.widget.TextView;

import app.pinky.companion.TaskActivity;

public final class ActivityAction implements Runnable {

    public final int action;
    public final TaskActivity activity;

    public ActivityAction(TaskActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Only 0 and 1 have their own branches, so codes 2 and above, and negative codes too, all
        // go to the stop button.
        switch (action) {
            case 0:
                activity.render();
                break;
            case 1:
                if (activity.look == null) {
                    CompanionUtils.throwLateinit("look");
                    throw null;
                } else {
                    TextView view = activity.computerStop;
                    if (view == null) {
                        CompanionUtils.throwLateinit("computerStop");
                        throw null;
                    }
                    UiFactory.setEnabledDimmed(view, true);
                }
                break;
            default:
                if (activity.look == null) {
                    CompanionUtils.throwLateinit("look");
                    throw null;
                } else {
                    TextView view = activity.stopButton;
                    if (view == null) {
                        CompanionUtils.throwLateinit("stopButton");
                        throw null;
                    }
                    UiFactory.setEnabledDimmed(view, true);
                }
                break;
        }
    }


}
