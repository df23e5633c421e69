/*
 * Receives the inline-reply result from a pairing notification and checks the "code" text with
 * sixDigitCode. A valid code goes to PairingController.submitPairingCode; otherwise the controller
 * state is set to the wrong-code state and a UI task is posted on the controller's handler.
 */
package app.pinky.companion;

import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import unnamed.CompanionUtils;
import unnamed.MultiTask;
import unnamed.PairingController;
import unnamed.Sentinels;
import unnamed.PhoneUiTask;

public final class PairingReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        if (CompanionUtils.equalsNullSafe(intent.getAction(), "app.pinky.companion.PAIRING_CODE")) {
            Bundle input = RemoteInput.getResultsFromIntent(intent);
            if (input != null) {
                CharSequence value = input.getCharSequence("code");
                if (value != null) {
                    String text = value.toString();
                    if (text != null) {
                        String code = CompanionUtils.sixDigitCode(text);
                        // A null result means the text did not pass the six-digit check.
                        if (code == null) {
                            // The application context is handed to the posted task because the
                            // receiver's context is only valid during onReceive.
                            Context applicationContext = context.getApplicationContext();
                            PairingController.state = Sentinels.WRONG_CODE;
                            PairingController.mainHandler.post(new PhoneUiTask(applicationContext, 0));
                            return;
                        }
                        // goAsync keeps the broadcast pending after onReceive returns, until
                        // finish is called on the PendingResult that travels inside the MultiTask.
                        PendingResult result = goAsync();
                        PairingController.submitPairingCode(context, code, new MultiTask(4, result));
                    }
                }
            }
        }
    }
}
