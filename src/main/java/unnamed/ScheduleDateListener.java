/*
 * Stores the date picked in a date dialog on the schedule editor, clears the editor's error text,
 * then rebuilds the form and schedules a refresh.
 */
package unnamed;

import android.app.DatePickerDialog;
import android.widget.DatePicker;
import android.widget.TextView;

import app.pinky.companion.ScheduleEditActivity;

import java.time.LocalDate;

public final class ScheduleDateListener implements DatePickerDialog.OnDateSetListener {
	public final ScheduleEditActivity activity;

	public ScheduleDateListener(ScheduleEditActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onDateSet(DatePicker view, int year, int month, int day) {
		// DatePicker months start at zero, so month 0 becomes 1. LocalDate.toString gives the ISO
		// year-month-day text that is stored in activity.date.
		String date = LocalDate.of(year, month + 1, day).toString();
		date.getClass();
		ScheduleEditActivity activity = this.activity;
		activity.date = date;
		TextView errorText = activity.errorText;
		if (errorText == null) { CompanionUtils.throwLateinit("error"); throw null; }
		CompanionUtils.setTextOrHide(errorText, "");
		activity.rebuildForm();
		activity.scheduleRefresh();
	}
}
