/*
 * Acts on the status that PackageInstaller attaches to an install's result broadcast, and reads a
 * missing status as failure. When the system needs the user's confirmation, it starts the
 * confirmation intent it was given. Success and a cancelled install end quietly. Any other status
 * is logged with its code and message and reported in a long toast.
 */
package app.pinky.companion;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

/** Hears how the installation of the update went. */
public final class UpdateStatusReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(final Context context, final Intent intent) {
        switch (intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
            PackageInstaller.STATUS_FAILURE)) {
            // Android shows its own question about installing the update.
            case PackageInstaller.STATUS_PENDING_USER_ACTION:
                Intent question;
                // The typed getParcelableExtra exists only from Android 13; older releases use the
                // untyped form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    question = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
                } else {
                    question = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                }
                if (question != null) {
                    // A receiver's context is not an activity, so the intent needs its own task to
                    // start.
                    question.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        // If the confirmation cannot start, the user sees the same toast as for a
                        // failed install.
                        context.startActivity(question);
                    } catch (Exception e) {
                        Log.w("PinkyUpdate", "could not ask to install the update", e);
                        Toast.makeText(context, R.string.phone_update_install_failed, Toast.LENGTH_LONG).show();
                    }
                }
                // This is also reached when the broadcast carries no confirmation intent; then
                // nothing is shown.
                return;

            case PackageInstaller.STATUS_SUCCESS:
            case PackageInstaller.STATUS_FAILURE_ABORTED:
                // Installed, or the user turned the installation down.
                return;

            default:
                Log.w("PinkyUpdate", "the update was not installed: "
                    + intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
                    + " " + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
                Toast.makeText(context, R.string.phone_update_install_failed, Toast.LENGTH_LONG).show();
        }
    }
}
