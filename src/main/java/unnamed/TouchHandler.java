package unnamed;

import android.view.MotionEvent;
import android.view.View;

/** Touches on the floating window's preview. The preview only shows the agent's screen, so they are left to the view. */
public final class TouchHandler implements View.OnTouchListener {
    public final PinkyOverlay window;

    public TouchHandler(PinkyOverlay window) {
        this.window = window;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        return false;
    }
}
