package unnamed;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import app.pinky.companion.ScheduleEditActivity;

import java.util.Locale;

/** The time picked for the schedule time at index; -1 adds a time. */
public final class TimeSetListener implements TimePickerDialog.OnTimeSetListener {
    public final ScheduleEditActivity activity;
    public final int index;

    public TimeSetListener(ScheduleEditActivity activity, int index) {
        this.activity = activity;
        this.index = index;
    }

    @Override
    public final void onTimeSet(TimePicker view, int hour, int minute) {
        // Stored as "HH:mm" with ASCII digits, whatever the device's locale.
        activity.onRequestComplete(new TaskJob(activity, index, String.format(Locale.ROOT, "%02d:%02d", hour, minute), 1));
    }
}
