package unnamed;

import android.net.LocalSocket;

/** Kind 0 closes and forgets the service's socket; kind 1 moves to the next state and removes the overlay. */
public final class SocketTask implements Runnable {

    public final int kind;
    public final PinkyOverlay service;

    public SocketTask(PinkyOverlay service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                PinkyOverlay service = this.service;
                RequestHandler held = service.socket;
                // A failed close is ignored; the socket is forgotten either way.
                if (held != null) {
                    try {
                        ((LocalSocket) held.target).close();
                    } catch (Exception ignored) {
                    }
                }
                service.socket = null;
                return;
            }
            // Any kind other than 0 runs this branch.
            default:
            case 1: {
                PinkyOverlay service = this.service;
                // The state advances before the overlay is removed.
                service.state = service.nextState;
                service.removeOverlay();
                return;
            }
        }
    }
}
