package unnamed;

import android.app.NotificationManager;
import android.content.Context;

import app.pinky.companion.R;

/**
 * Pairing work on the main thread. Kind 0: a code that is not six digits came in from the
 * notification, which then asks again. Kind 1: a code came in after pairing mode had stopped, so
 * the search for the pairing port starts again, keeping the pairing that is under way. Kind 2: a
 * while after pairing, the "paired" notification goes away.
 */
public final class PhoneUiTask implements Runnable {
    public final Context context;
    public final int kind;

    public PhoneUiTask(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    @Override
    public final void run() {
        Context context = this.context;
        switch (kind) {
            case 0: {
                PairingController.showPairingNotification(context, context.getString(R.string.phone_bg_wrong_code), true);
                BackgroundAction listener = PairingController.pairingTask;
                if (listener != null) {
                    listener.run();
                }
                return;
            }
            case 1: {
                // startPairingMode clears the state; the code being submitted keeps it "pairing".
                CompanionUtils pending = PairingController.state;
                PairingController.startPairingMode(context);
                PairingController.state = pending;
                return;
            }
            default:
                // Only while still paired, so a pairing started since keeps its notification.
                if (PairingController.state == Sentinels.PAIRED) {
                    context.getSystemService(NotificationManager.class).cancel(7301);
                }
        }
    }
}
