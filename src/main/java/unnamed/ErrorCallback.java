/*
 * Callback that takes an Exception and posts a change to one TextView onto the owner overlay's
 * handler, so the change runs on that handler's thread. Kind 0 posts a ViewEnabler carrying the
 * error; any other kind posts a WorkRunnable and ignores the error.
 */
package unnamed;

import android.widget.TextView;

public final class ErrorCallback implements Callback {

    public final int kind;

    public final PinkyOverlay owner;
    public final TextView view;

    public ErrorCallback(PinkyOverlay owner, TextView view, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.view = view;
    }

    @Override
    public final Object handle(Object o) {
        Exception error = (Exception) o;
        switch (kind) {
            case 0:
                owner.handler.post(new ViewEnabler(error, view, 0));
                return ModelCatalog.UNIT;
            default:
                owner.handler.post(new WorkRunnable(1, view));
                return ModelCatalog.UNIT;
        }
    }

}
