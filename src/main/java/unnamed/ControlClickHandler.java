package unnamed;

import android.widget.TextView;

import java.util.concurrent.ExecutorService;

/** The clicks on the overlay's buttons; {@code action} tells which button. */
public final class ControlClickHandler implements Callback {
    public final int action;
    public final PinkyOverlay owner;

    public ControlClickHandler(PinkyOverlay owner, int i) {
        this.action = i;
        this.owner = owner;
    }



    @Override
    public final Object handle(Object object) {
        switch (action) {
            case 0:
                object.getClass();
                owner.expanded = !owner.expanded;
                owner.updateLayout();
                return ModelCatalog.UNIT;
            case 1:
                ((TextView) object).setEnabled(false);
                ExecutorService executor1 = CoreClient.executor;
                TextView button = (TextView) object;
                String command = owner.paused ? "handback" : "takeover";

                CoreClient.requestAsync(CoreClient.command(command),
                    new ErrorCallback(owner, button,1)
                );
                return ModelCatalog.UNIT;
            default:
                ((TextView) object).setEnabled(false);
                ExecutorService executor2 = CoreClient.executor;
                TextView button2 = (TextView) object;

                CoreClient.requestAsync(CoreClient.command("stop"),
                    new ErrorCallback(owner, button2,0)
                );
                return ModelCatalog.UNIT;
        }
    }
}
