package unnamed;

import android.net.LocalSocket;

/** Kind 0 closes and forgets the overlay's socket; kind 1 dismisses the window for this task; kind 2 refits it to the video size. */
public final class SocketTask implements Runnable {

    public final int kind;
    public final PinkyOverlay overlay;

    public SocketTask(PinkyOverlay overlay, int kind) {
        this.kind = kind;
        this.overlay = overlay;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                PinkyOverlay overlay = this.overlay;
                LocalSocket held = overlay.socket;
                // A failed close is ignored; the socket is forgotten either way.
                if (held != null) {
                    try {
                        held.close();
                    } catch (Exception ignored) {
                    }
                }
                overlay.socket = null;
                return;
            }
            case 2: {
                this.overlay.updateLayout();
                return;
            }
            // Any kind other than 0 and 2 runs this branch.
            default:
            case 1: {
                PinkyOverlay overlay = this.overlay;
                // The task is marked dismissed before the overlay is removed.
                overlay.shownTaskId = overlay.taskId;
                overlay.removeOverlay();
                return;
            }
        }
    }
}
