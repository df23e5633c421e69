/*
 * Adapts a PillOverlayManager to the Callback and Task interfaces, so code that takes either one
 * can drive the overlay; each instance serves one kind.
 */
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
        PillOverlayManager pill = this.pill;
        pill.updateTouchRegions();
        return ModelCatalog.UNIT;
    }

    @Override
    public Object handle(Object object) {
        PillOverlayManager pill = this.pill;
        switch (this.kind) {
            case 0: {
                JSONObject state = (JSONObject) object;
                // The controller gets the state at once on the calling thread; view work for the
                // same state is posted to the pill's handler.
                pill.controller.handle(state);
                pill.handler.post(new UiActionRunnable(pill, state, 8));
                return ModelCatalog.UNIT;
            }
            case 1: {
                Integer port = (Integer) object;
                // Storing discoveredPort first means it already holds the new port when
                // setShellPort runs.
                pill.discoveredPort = port;
                pill.setShellPort(port);
                return ModelCatalog.UNIT;
            }
            case 2: {
                pill.hideAll();
                return ModelCatalog.UNIT;
            }
            default: {
                pill.handler.post(new SessionTask(pill, 6));
                return ModelCatalog.UNIT;
            }
        }
    }

    public ViewCallbacks(PillOverlayManager pill, int kind) {
        this.kind = kind;
        this.pill = pill;
    }
}
