package unnamed;

import android.text.format.DateFormat;

import app.pinky.companion.R;
import app.pinky.companion.ScheduleEditActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The mode picks the step. Mode 0 handles a tap on a time row. Mode 1 is the callback for the
 * change/remove list. Any other mode builds the time list without the tapped entry.
 */
public final class ScheduleEditAction implements Task, Callback {

    public final int           mode;
    public final int           index;
    public final ScheduleEditActivity activity;

    public ScheduleEditAction(ScheduleEditActivity activity, int index, int mode) {
        this.mode     = mode;
        this.activity  = activity;
        this.index = index;
    }

    @Override
    public Object run() {
        switch (this.mode) {
        case 0: {
            ScheduleEditActivity activity = this.activity;
            int index = this.index;
            // Repeats "once" and "interval", and lists with at most one time, skip the
            // change/remove list and open the time picker directly.
            if (CompanionUtils.equalsNullSafe(activity.repeat, "once")
                || CompanionUtils.equalsNullSafe(activity.repeat, "interval")
                || activity.times.size() <= 1) {
                activity.showTimePicker(index);
            } else {
                UiFactory uiFactory = activity.ui;
                if (uiFactory == null) {
                    CompanionUtils.throwLateinit("look");
                    throw null;
                }
                String title = (String) activity.times.get(index);
                String formatted = title;
                // Show the time in the user's clock format when it parses as hour and minute.
                Pair parsed = TimeUtils.parseTime(title);
                if (parsed != null) {
                    int hour = ((Number) parsed.first).intValue();
                    int minute = ((Number) parsed.second).intValue();
                    Calendar calendar = Calendar.getInstance();
                    // Fields 11 and 12 are Calendar.HOUR_OF_DAY and Calendar.MINUTE.
                    calendar.set(11, hour);
                    calendar.set(12, minute);
                    formatted = DateFormat.getTimeFormat(activity).format(calendar.getTime());
                }
                List listOf = ListUtils.listOf(
                    new String[]{
                        activity.getString(R.string.phone_sched_change),
                        activity.getString(R.string.phone_sched_remove),
                    }
                );
                // A choice from this list reaches handle() of a new mode-1 action, with the chosen
                // item index.
                uiFactory.showItemList(formatted, listOf, new ScheduleEditAction(activity, index, 1));
            }
            break;
        }
        default: {
            ScheduleEditActivity activity2 = this.activity;
            int remove = this.index;
            List old = activity2.times;
            List result2 = new ArrayList();
            int i = 0;
            for (Object obj : old) {
                int i2 = i + 1;
                // i turns negative only if the counter wraps past Integer.MAX_VALUE.
                if (i < 0) {
                    throw new ArithmeticException("Index overflow has happened.");
                }
                if (i != remove) {
                    result2.add(obj);
                }
                i = i2;
            }
            // A new list replaces the old one. An index outside the list copies every entry, so
            // the times stay unchanged.
            activity2.times = result2;
            break;
        }
        }
        return ModelCatalog.UNIT;
    }

    @Override
    public Object handle(Object obj2) {
        int choice = ((Integer) obj2).intValue();
        ScheduleEditActivity activity = this.activity;
        int index = this.index;
        // Item 0 changes the time, the other item removes it.
        if (choice == 0) {
            activity.showTimePicker(index);
        } else {
            // changeTimes gets a mode-2 action, whose run() takes the default branch that drops
            // the time at index.
            activity.changeTimes(new ScheduleEditAction(activity, index, 2));
        }
        return ModelCatalog.UNIT;
    }
}
