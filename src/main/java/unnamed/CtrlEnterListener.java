package unnamed;

import android.view.KeyEvent;
import android.view.View;

import app.pinky.companion.TaskActivity;

/** Ctrl+Enter in the task field starts the task; every other key is left to the field. */
public final class CtrlEnterListener implements View.OnKeyListener {
    public final TaskActivity activity;

    public CtrlEnterListener(TaskActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_ENTER || !event.isCtrlPressed()) {
            return false;
        }
        // The key-up is consumed too, so the field gets no newline from it.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            activity.startTask();
        }
        return true;
    }
}
