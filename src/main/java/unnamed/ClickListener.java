package unnamed;

import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import app.pinky.companion.MainActivity;
import app.pinky.companion.R;

/**
 * The status screen's debug buttons: kind 0 shows the debug input's text as a toast, kind 1 posts
 * it as a notification.
 */
public final class ClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final int kind;

    public ClickListener(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onClick(View v) {
        String text = ((EditText) activity.findViewById(R.id.debug_input)).getText().toString();
        if (kind == 0) {
            Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
        } else {
            activity.showNotification(text);
        }
    }
}
