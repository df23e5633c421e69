package unnamed;

import android.util.Log;
import android.widget.TextView;

/**
 * After a send from an overlay button: a failure is logged and gives the button back. Kind 0 is
 * the floating window's button, kind 1 the pill's.
 */
public final class ViewEnabler implements Runnable {
    public final Exception error;
    public final TextView view;
    public final int kind;

    public ViewEnabler(Exception error, TextView view, int kind) {
        this.error = error;
        this.view = view;
        this.kind = kind;
    }

    @Override
    public final void run() {
        // On success the button stays disabled until the next state replaces it.
        if (error != null) {
            Log.w(kind == 0 ? "PinkyAgentWindow" : "PinkyOverlays", "could not send", error);
            view.setEnabled(true);
        }
    }
}
