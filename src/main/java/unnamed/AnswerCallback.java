/*
 * Reacts either to a tapped answer control or to the error from sending an answer, with the
 * constructor's argument order choosing which. The tap path disables the control and hands the
 * payload to CoreClient.requestAsync along with a BackgroundTask that holds the host and the
 * control. The error path logs the failure and posts a DispatchRunnable to the host's handler,
 * carrying the payload and a localized message.
 */
package unnamed;

import android.util.Log;
import android.widget.TextView;

import app.pinky.companion.R;

import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

/**
 * Kind 0 sends an answer when its button is tapped, disabling the button; kind 1 reports a
 * failed send.
 */
public final class AnswerCallback implements Callback {
    public final int kind;
    public final PillOverlayManager host;
    public final JSONObject payload;

    /**
     * Taking the host first gives kind 1, the error path. The two constructors differ only in
     * argument order.
     */
    public AnswerCallback(PillOverlayManager host, JSONObject payload) {
        kind = 1;
        this.host = host;
        this.payload = payload;
    }

    @Override public final Object handle(Object value) {
        switch (kind) {
            case 0: {
                TextView sender = (TextView) value;
                // Disabling the control before the request is queued keeps further taps from
                // sending the payload again while the request is pending.
                sender.setEnabled(false);
                ExecutorService executor = CoreClient.executor;
                CoreClient.requestAsync(payload, new BackgroundTask(host, sender, 2));
                return ModelCatalog.UNIT;
            }
            default: {
                Exception error = (Exception) value;
                // A null value means the send did not fail, so nothing is logged or posted.
                if (error != null) {
                    Log.w("PinkyOverlays", "could not answer", error);
                    String message = host.service.getString(R.string.phone_err_answer);
                    // The message reaches the overlay through the host's handler, not from the
                    // thread this callback runs on.
                    host.handler.post(new DispatchRunnable(host, payload, message, 1));
                }
                return ModelCatalog.UNIT;
            }
        }
    }

    /**
     * Taking the payload first gives kind 0, the tap path.
     */
    public AnswerCallback(JSONObject payload, PillOverlayManager host) {
        kind = 0;
        this.payload = payload;
        this.host = host;
    }
}
