package unnamed;

import android.net.LocalSocket;

/** Kind 0 closes and forgets the service's socket; kind 1 dismisses the window for this task; kind 2 refits it to the video size. */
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
                LocalSocket held = service.socket;
                // A failed close is ignored; the socket is forgotten either way.
                if (held != null) {
                    try {
                        held.close();
                    } catch (Exception ignored) {
                    }
                }
                service.socket = null;
                return;
            }
            case 2: {
                this.service.updateLayout();
                return;
            }
            // Any kind other than 0 and 2 runs this branch.
            default:
            case 1: {
                PinkyOverlay service = this.service;
                // The task is marked dismissed before the overlay is removed.
                service.shownTaskId = service.taskId;
                service.removeOverlay();
                return;
            }
        }
    }
}
