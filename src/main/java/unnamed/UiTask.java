package unnamed;

import android.content.ContextWrapper;
import android.widget.Toast;

import app.pinky.companion.PinkyAccessibilityService;
import app.pinky.companion.R;
import app.pinky.companion.SettingsActivity;

/**
 * Kind 0 starts or stops the service's work; kind 1 reports a key save in SettingsActivity. The
 * constructor's argument order picks the kind.
 */
public final class UiTask
implements Runnable {
    public final int kind;
    public final ContextWrapper context;
    public final boolean flag;

    @Override
    public final void run() {
        int n = this.kind;
        boolean bl = this.flag;
        ContextWrapper contextWrapper = this.context;
        switch (n) {
            case 0: {
                PinkyAccessibilityService service = (PinkyAccessibilityService) contextWrapper;
                if (bl) {
                    service.startBackgroundWork();
                } else {
                    service.stopWorkers();
                }
                return;
            }
            default: {
                SettingsActivity settingsActivity = (SettingsActivity) contextWrapper;
                String message = settingsActivity.getString(bl ? R.string.phone_key_saved_toast : R.string.phone_key_err_save);
                // 0 is Toast.LENGTH_SHORT; the application context keeps the toast independent of
                // the activity.
                Toast.makeText(settingsActivity.getApplicationContext(), message, 0).show();
                settingsActivity.refreshRows();
                // A check starts only after a successful save and while the activity is still
                // alive.
                if (bl && !settingsActivity.isDestroyed()) {
                    settingsActivity.startCheck();
                }
                return;
            }
        }
    }

    public UiTask(SettingsActivity settingsActivity, boolean bl) {
        this.kind = 1;
        this.context = settingsActivity;
        this.flag = bl;
    }

    public UiTask(boolean bl, PinkyAccessibilityService service) {
        this.kind = 0;
        this.flag = bl;
        this.context = service;
    }
}
