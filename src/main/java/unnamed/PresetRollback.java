package unnamed;

import app.pinky.companion.SettingsActivity;

/**
 * Puts back the preset that was selected before a change the core refused.
 */
public final class PresetRollback implements Runnable {
    public final SettingsActivity activity;
    public final int preset;

    public PresetRollback(SettingsActivity activity, int preset) {
        this.activity = activity;
        this.preset = preset;
    }

    @Override
    public final void run() {
        if (!activity.isDestroyed()) {
            activity.selectedPreset = preset;
            activity.refreshRows();
        }
    }
}
