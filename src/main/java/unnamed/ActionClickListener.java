package unnamed;

import android.view.View;

/** An overlay button's click: hands the button to its handler. */
public final class ActionClickListener implements View.OnClickListener {
    public final Callback handler;
    public final View button;

    public ActionClickListener(Callback handler, View button) {
        this.handler = handler;
        this.button = button;
    }

    @Override
    public final void onClick(View v) {
        handler.handle(button);
    }
}
