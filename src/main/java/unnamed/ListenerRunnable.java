package unnamed;

/**
 * Kind 0 is the ten-minute pairing timeout: it stops pairing mode. Both kinds then tell the pairing
 * screen, if one is open, to redraw.
 */
public final class ListenerRunnable implements Runnable {
    public final int kind;

    public ListenerRunnable(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (kind == 0) {
            PairingController.stopPairingMode();
        }
        BackgroundAction task = PairingController.pairingTask;
        if (task != null) {
            task.run();
        }
    }
}
