/*
 * Applies one result string to a TaskActivity according to mode, updating its fields or views and
 * then calling refreshUi; because it sets view text, it has to run on the UI thread.
 */
package unnamed;

import android.util.Log;
import android.widget.TextView;

import app.pinky.companion.TaskActivity;

/** Überträgt ein Ergebnis in die {@link TaskActivity}; jeder weitere Modus behandelt den Start. */
public final class TaskUpdate implements Runnable {

	static final int MODE_UNREACHABLE = 0;
	static final int MODE_TODAY = 1;
	static final int MODE_CONTINUED = 2;

	public final int mode;
	public final TaskActivity activity;
	public final String message;

	public TaskUpdate(TaskActivity activity, String message, int mode) {
		this.mode = mode;
		this.activity = activity;
		this.message = message;
	}

	@Override
	public void run() {
		switch (mode) {
			case MODE_UNREACHABLE -> {
				// The warning is logged only when the message differs from the stored draft, so
				// repeated identical results log once.
				if (!CompanionUtils.equalsNullSafe(message, activity.pendingText)) {
					Log.w("PinkyScreens", "the core cannot be reached: " + message);
				}
				activity.state = null;
				activity.pendingText = message;
				activity.serviceOn = activity.look.isOwnAccessibilityServiceEnabled();
				activity.render();
			}
			case MODE_TODAY -> {
				// This is skipped once the activity is destroyed or when the text is unchanged,
				// which avoids a redraw.
				if (!activity.isDestroyed() && !CompanionUtils.equalsNullSafe(message, activity.todayText)) {
					activity.todayText = message;
					activity.render();
				}
			}
			case MODE_CONTINUED -> {
				activity.continueBusy = false;
				// A null message means success: the field is cleared and the task is moved to the
				// back; otherwise the message is shown as the error.
				if (message == null) {
					final TextView continueInput = activity.continueInput;
					continueInput.setText("");
					activity.moveTaskToBack(true);
				} else {
					CompanionUtils.setTextOrHide(activity.continueError, message);
				}
				activity.render();
			}
			// Mode 4 shows a refused edit or withdrawal of a pending message under the steer box.
			case 4 -> CompanionUtils.setTextOrHide(activity.steerError, message);
			// Mode 5 shows a failed keep or drop under the suggested memories.
			case 5 -> CompanionUtils.setTextOrHide(activity.suggestions.numberView, message);
			// Any other mode lands here and follows the same pattern with the start field and its
			// error.
			default -> {
				activity.startingTask = false;
				if (message == null) {
					final TextView input = activity.input;
					input.setText("");
					activity.moveTaskToBack(true);
				} else {
					CompanionUtils.setTextOrHide(activity.error, message);
				}
				activity.render();
			}
		}
	}
}
