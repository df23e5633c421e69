/*
 * Runs one of two UI follow-ups, chosen by the constructor that built it. One path starts or stops
 * an accessibility service's background work; the other reports a key-save result in the settings
 * screen.
 */
package unnamed;

import android.content.ContextWrapper;
import android.widget.Toast;

import app.pinky.companion.PinkyAccessibilityService;
import app.pinky.companion.R;
import app.pinky.companion.SettingsActivity;

public final class UiTask
implements Runnable {
    public final int kind;
    public final ContextWrapper context;
    public final boolean flag;

    @Override
    public final void run() {
        int kind = this.kind;
        boolean flag = this.flag;
        ContextWrapper context = this.context;
        switch (kind) {
            case 0: {
                // The cast holds because only the constructor that takes a
                // PinkyAccessibilityService sets kind 0.
                PinkyAccessibilityService service = (PinkyAccessibilityService) context;
                if (flag) {
                    service.startBackgroundWork();
                } else {
                    service.stopWorkers();
                }
                return;
            }
            default: {
                SettingsActivity settingsActivity = (SettingsActivity) context;
                String message = settingsActivity.getString(flag ? R.string.phone_key_saved_toast : R.string.phone_key_err_save);
                // Duration 0 is Toast.LENGTH_SHORT.
                Toast.makeText(settingsActivity.getApplicationContext(), message, 0).show();
                settingsActivity.refreshRows();
                // Rows are refreshed after both outcomes, but a check starts only after a
                // successful save and while the activity is still alive.
                if (flag && !settingsActivity.isDestroyed()) {
                    settingsActivity.startCheck();
                }
                return;
            }
        }
    }

    public UiTask(SettingsActivity settingsActivity, boolean saved) {
        this.kind = 1;
        this.context = settingsActivity;
        this.flag = saved;
    }

    /**
     * Argument order tells the two constructors apart: a boolean first selects the service path.
     */
    public UiTask(boolean start, PinkyAccessibilityService service) {
        this.kind = 0;
        this.flag = start;
        this.context = service;
    }
}
