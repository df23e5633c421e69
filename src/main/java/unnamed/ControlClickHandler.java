/*
 * Handles a click on one of the overlay's buttons, chosen by action. Action 0 toggles the overlay
 * between expanded and compact and lays it out again, 1 asks the core to take over or hand back,
 * and any other value asks it to stop. For the two requests, the clicked TextView is disabled
 * first and passed, with code 1 or 0, to the ErrorCallback that receives the reply.
 */
package unnamed;

import android.widget.TextView;

/** The clicks on the overlay's buttons; {@code action} tells which button. */
public final class ControlClickHandler implements Callback {
    public final int action;
    public final PinkyOverlay owner;

    public ControlClickHandler(PinkyOverlay owner, int action) {
        this.action = action;
        this.owner = owner;
    }



    @Override
    public final Object handle(Object object) {
        switch (action) {
            case 0:
                // Throws NullPointerException on a null argument before any state changes.
                object.getClass();
                owner.expanded = !owner.expanded;
                owner.updateLayout();
                return ModelCatalog.UNIT;
            case 1:
                ((TextView) object).setEnabled(false);
                TextView button = (TextView) object;
                // While paused, the button hands control back; otherwise it takes over.
                String command = owner.paused ? "handback" : "takeover";

                CoreClient.requestAsync(CoreClient.command(command),
                    new ErrorCallback(owner, button,1)
                );
                return ModelCatalog.UNIT;
            default:
                ((TextView) object).setEnabled(false);
                TextView stopButton = (TextView) object;

                CoreClient.requestAsync(CoreClient.command("stop"),
                    new ErrorCallback(owner, stopButton,0)
                );
                return ModelCatalog.UNIT;
        }
    }
}
