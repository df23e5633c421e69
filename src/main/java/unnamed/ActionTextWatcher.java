package unnamed;

import android.text.Editable;
import android.text.TextWatcher;

import app.pinky.companion.AskActivity;
import app.pinky.companion.MainActivity;
import app.pinky.companion.TaskActivity;

/**
 * Reacts to typing; kind picks the screen. Kind 0: the ask sheet updates its buttons. Kind 1: the
 * status screen echoes the debug input. Kind 2: the main screen updates its start button. Kind 3:
 * the target Callback gets the text.
 */
public final class ActionTextWatcher implements TextWatcher {
    public final int kind;
    public final Object target;

    public ActionTextWatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public final void afterTextChanged(Editable s) {
        switch (kind) {
            case 0: {
                ((AskActivity) target).updateButtons();
                return;
            }
            case 1: {
                ((MainActivity) target).echoView.setText(s.toString());
                return;
            }
            case 2: {
                ((TaskActivity) target).updateStartButton();
                return;
            }
            case 3: {
                ((Callback) target).handle(s.toString());
                return;
            }
        }
    }
}
