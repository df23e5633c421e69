package unnamed;

import android.widget.CompoundButton;

import app.pinky.companion.MemoryActivity;

/**
 * Keeps the "use memory" switch in the prefs; buildRequest sends its inverse as no_memory.
 */
public final class MemorySwitchListener implements CompoundButton.OnCheckedChangeListener {
    public final MemoryActivity activity;

    public MemorySwitchListener(MemoryActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        activity.settings.prefs.edit().putBoolean("use_memory", checked).apply();
    }
}
