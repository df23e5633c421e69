package unnamed;

import org.json.JSONObject;

/**
 * Kind picks how a value is handled: 0 state, 1 port, 2 close the pill, others a posted SessionTask 6;
 * run() recomputes touch regions.
 */
public final class ViewCallbacks
implements Callback,
Task {
    public final int kind;
    public final PillOverlayManager pill;

    @Override
    public Object run() {
        PillOverlayManager pillOverlayManager = this.pill;
        pillOverlayManager.updateTouchRegions();
        return ModelCatalog.UNIT;
    }

    @Override
    public Object handle(Object object) {
        PillOverlayManager pillOverlayManager = this.pill;
        switch (this.kind) {
            case 0: {
                JSONObject state = (JSONObject) object;
                // The state listener is called on the calling thread; only the follow-up UI work
                // goes through the handler.
                pillOverlayManager.controller.handle(state);
                pillOverlayManager.handler.post(new UiActionRunnable(pillOverlayManager, state, 8));
                return ModelCatalog.UNIT;
            }
            case 1: {
                Integer port = (Integer) object;
                // The port is recorded before it is applied to the shell.
                pillOverlayManager.discoveredPort = port;
                pillOverlayManager.setShellPort(port);
                return ModelCatalog.UNIT;
            }
            case 2: {
                pillOverlayManager.hideAll();
                return ModelCatalog.UNIT;
            }
            default: {
                pillOverlayManager.handler.post(new SessionTask(pillOverlayManager, 6));
                return ModelCatalog.UNIT;
            }
        }
    }

    public ViewCallbacks(PillOverlayManager pillOverlayManager, int n) {
        this.kind = n;
        this.pill = pillOverlayManager;
    }
}
