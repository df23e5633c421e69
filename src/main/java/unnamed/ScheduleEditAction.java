/*
 * Holds every click handler and callback of the schedule editor, with kind selecting the branch in
 * run, as a Task, and in handle, as a Callback. Picker kinds build localized labels from fixed
 * value lists and open single- or multi-choice dialogs, passing a ScheduleChoiceCallback for the
 * choice. Delete, pause and reload kinds call CoreClient and post a ScheduleEditUiUpdate to the
 * activity's handler, and delete and pause also set busy first. Several kinds chain by creating
 * further instances: for example, kind 14 opens a confirm list handled by kind 6, which posts kind
 * 10.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.res.Resources;
import android.os.Build;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import app.pinky.companion.R;
import app.pinky.companion.ScheduleEditActivity;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Click handlers and callbacks for the schedule editor, chosen by kind. Kinds 20 and up act on
 * the time at index: 20 handles a tap on a time row, 21 is the callback for the change/remove
 * list, and 22 builds the time list without the tapped entry.
 */
public final class ScheduleEditAction implements Task, Callback {
    public final int kind;
    /**
     * -1 for plain kinds, and a position in activity.times for kinds 20 to 22.
     */
    public final int           index;
    public final ScheduleEditActivity activity;

    public ScheduleEditAction(ScheduleEditActivity activity, int kind) {
        this.kind = kind;
        this.index = -1;
        this.activity = activity;
    }

    /**
     * mode is added to 20, so modes 0, 1 and 2 give kinds 20, 21 and 22.
     */
    public ScheduleEditAction(ScheduleEditActivity activity, int index, int mode) {
        this.kind     = 20 + mode;
        this.activity  = activity;
        this.index = index;
    }

    @Override
    public Object run() {
        int kind = this.kind;
        ScheduleEditActivity scheduleEditActivity = this.activity;
        switch (kind) {
            case 0: {
                // Kind 0 is the interval picker. Each hour value becomes a plural label, and the
                // current every value is preselected by indexOf, which gives -1 if every is not in
                // the list.
                List hours = TimeUtils.validHours;
                UiFactory uiFactory = scheduleEditActivity.ui;
                if (uiFactory == null) {
                    CompanionUtils.throwLateinit("look");
                    throw null;
                }
                String title = scheduleEditActivity.getString(R.string.phone_sched_every);
                ArrayList items = new ArrayList<>(CompanionUtils.sizeOrDefault(hours));
                Iterator it = hours.iterator();
                while (it.hasNext()) {
                    Object[] args = new Object[1];
                    int interval = ((Number) it.next()).intValue();
                    Resources resources = scheduleEditActivity.getResources();
                    args[0] = interval;
                    // getQuantityString picks the plural form from interval and also substitutes
                    // interval into the text, so 1 and 2 can read differently.
                    String label = resources.getQuantityString(R.plurals.phone_sched_hours, interval, args);
                    items.add(label);
                }
                uiFactory.showSingleChoice(title, items, hours.indexOf(scheduleEditActivity.every), new ScheduleChoiceCallback(scheduleEditActivity, hours, 3));
                return ModelCatalog.UNIT;
            }
            case 2: {
                // Kind 2 is the weekday picker. Days are listed Monday first, with Sunday, stored
                // as 0, last, and checked marks those already in activity.days.
                List weekdays = Arrays.asList(new Integer[]{1, 2, 3, 4, 5, 6, 0});
                UiFactory uiFactory = scheduleEditActivity.ui;
                if (uiFactory == null) {
                    CompanionUtils.throwLateinit("look");
                    throw null;
                }
                String title = scheduleEditActivity.getString(R.string.phone_sched_days);
                ArrayList items = new ArrayList<>(CompanionUtils.sizeOrDefault(weekdays));
                Iterator it = weekdays.iterator();
                while (it.hasNext()) {
                    int day = ((Number) it.next()).intValue();
                    Resources resources = scheduleEditActivity.getResources();
                    // Sunday is stored as 0 but DayOfWeek counts it as 7
                    if (day == 0) {
                        day = 7;
                    }
                    String name = DayOfWeek.of(day).getDisplayName(TextStyle.FULL, resources.getConfiguration().getLocales().get(0));
                    items.add(name);
                }
                int size = weekdays.size();
                boolean[] checked = new boolean[size];
                for (int index = 0; index < size; index++) {
                    checked[index] = scheduleEditActivity.days.contains(weekdays.get(index));
                }
                ScheduleChoiceCallback callback = new ScheduleChoiceCallback(scheduleEditActivity, weekdays, 0);
                // This copy is the one array given to both the toggle listener and the save
                // listener, and cancel has no listener, so only Save hands the picks to the
                // callback.
                boolean[] selection = Arrays.copyOf(checked, size);
                AlertDialog dialog = new AlertDialog.Builder(uiFactory.context).setTitle(title)
                        .setMultiChoiceItems((CharSequence[]) items.toArray(new String[0]), selection, new ChoiceToggleListener(selection))
                        .setPositiveButton(R.string.phone_save, new ChoiceSaveListener(callback, selection))
                        .setNegativeButton(R.string.phone_cancel, null).create();
                // The factory keeps a single dialog: the previous one is dismissed and input is
                // cleared before the new dialog is recorded.
                Dialog previous = uiFactory.dialog;
                if (previous != null) {
                    previous.dismiss();
                }
                uiFactory.dialog = dialog;
                uiFactory.input = null;
                dialog.show();
                // The content view is looked up after show, so the content has been set up. If it
                // is found, obscured touches are filtered, and on API 34 or later the view is also
                // marked data-sensitive.
                View view = dialog.findViewById(android.R.id.content);
                if (view != null) {
                    view.setFilterTouchesWhenObscured(true);
                    if (Build.VERSION.SDK_INT >= 34) {
                        ViewUtils.setDataSensitive(view);
                    }
                }
                return ModelCatalog.UNIT;
            }
            case 3: {
                // Kind 3 opens the time picker with -1, which is the value it receives when no
                // existing time entry is being edited.
                scheduleEditActivity.showTimePicker(-1);
                return ModelCatalog.UNIT;
            }
            case 4: {
                UiFactory uiFactory = scheduleEditActivity.ui;
                if (uiFactory == null) {
                    CompanionUtils.throwLateinit("look");
                    throw null;
                }
                String title = scheduleEditActivity.getString(R.string.phone_sched_condition);
                String description = scheduleEditActivity.getString(R.string.phone_sched_condition_desc);
                String condition = scheduleEditActivity.condition;
                String hint = scheduleEditActivity.getString(R.string.phone_sched_condition_hint);
                // Kind 4 is the condition editor, prefilled with the current condition. The
                // entered text goes to a kind-11 action, whose handle takes the default branch and
                // stores the trimmed text as condition.
                ScheduleEditAction onDone = new ScheduleEditAction(scheduleEditActivity, 11);
                ModelCatalog marker = ModelCatalog.ACCEPTS_ANY;
                uiFactory.showTextInput(title, description, condition, hint, InputKind.TEXT, marker, onDone);
                return ModelCatalog.UNIT;
            }
            case 5: {
                // Kind 5 is the cooldown picker. Only 60 gets the hour label and only 1440 the day
                // label, and any other value gets the always label.
                List minutes = TimeUtils.validMinutes;
                UiFactory uiFactory = scheduleEditActivity.ui;
                if (uiFactory == null) {
                    CompanionUtils.throwLateinit("look");
                    throw null;
                }
                String title = scheduleEditActivity.getString(R.string.phone_sched_cooldown);
                ArrayList items = new ArrayList<>(CompanionUtils.sizeOrDefault(minutes));
                Iterator it = minutes.iterator();
                while (it.hasNext()) {
                    int cooldown = ((Number) it.next()).intValue();
                    String label = scheduleEditActivity.getString(cooldown != 60
                            ? cooldown != 1440 ? R.string.phone_sched_cooldown_always
                            : R.string.phone_sched_cooldown_day : R.string.phone_sched_cooldown_hour);
                    items.add(label);
                }
                uiFactory.showSingleChoice(title, items, minutes.indexOf(scheduleEditActivity.cooldown), new ScheduleChoiceCallback(scheduleEditActivity, minutes, 1));
                return ModelCatalog.UNIT;
            }
            case 7: {
                // Kind 7 closes the editor, and kind 9 passes it to save as the follow-up action.
                scheduleEditActivity.finish();
                return ModelCatalog.UNIT;
            }
            case 9: {
                // Kind 9 hands save a kind-7 action, which finishes the activity when run.
                scheduleEditActivity.save(new ScheduleEditAction(scheduleEditActivity, 7));
                return ModelCatalog.UNIT;
            }
            case 10: {
                // Kind 10 is posted through CoreClient.post by handle kind 6. It sends
                // schedule_delete with the schedule id, and any throwable is captured as a Failure
                // instead of escaping.
                Object result;
                try {
                    Pair[] params = new Pair[1];
                    String scheduleId = scheduleEditActivity.scheduleId;
                    params[0] = new Pair("id", scheduleId);
                    result = CoreClient.request(CompanionUtils.requestJson("schedule_delete", params));
                } catch (Throwable e) {
                    result = new Failure(e);
                }
                // On success the alarm is rescheduled from next_ms, which optLong reads as 0 when
                // it is absent. The result, success or Failure, is then posted to the handler as
                // update type 1.
                if (!(result instanceof Failure)) {
                    CompanionUtils.scheduleAlarm(scheduleEditActivity, ((JSONObject) result).optLong("next_ms"));
                }
                scheduleEditActivity.handler.post(new ScheduleEditUiUpdate(scheduleEditActivity, result, 1));
                return ModelCatalog.UNIT;
            }
            case 12: {
                // Kind 12 saves, then hands save a kind-16 action that starts a run.
                scheduleEditActivity.save(new ScheduleEditAction(scheduleEditActivity, 16));
                return ModelCatalog.UNIT;
            }
            case 13:
                // Kind 13 toggles pause. It is ignored while busy or when scheduleId is empty, and
                // it requests the opposite of the current paused value.
                if (!scheduleEditActivity.busy && scheduleEditActivity.scheduleId.length() != 0) {
                    scheduleEditActivity.busy = true;
                    scheduleEditActivity.updateButtons();
                    boolean pause = !scheduleEditActivity.paused;
                    CoreClient.post(new SchedulePauseTask(scheduleEditActivity, pause));
                }
                return ModelCatalog.UNIT;
            case 14: {
                UiFactory uiFactory = scheduleEditActivity.ui;
                if (uiFactory == null) {
                    CompanionUtils.throwLateinit("look");
                    throw null;
                }
                String title = scheduleEditActivity.getString(R.string.phone_sched_delete_q);
                // Kind 14 asks for confirmation with a one-item list, and choosing that item calls
                // handle on a kind-6 action.
                uiFactory.showItemList(title, CompanionUtils.singletonListOf(scheduleEditActivity.getString(R.string.phone_sched_delete)), new ScheduleEditAction(scheduleEditActivity, 6));
                return ModelCatalog.UNIT;
            }
            case 15: {
                Object result;
                try {
                    // Kind 15 requests the schedule list. Any throwable becomes a Failure, and the
                    // result is posted to the handler as update type 0.
                    result = CoreClient.request(CompanionUtils.requestJson("schedules"));
                } catch (Throwable e) {
                    result = new Failure(e);
                }
                scheduleEditActivity.handler.post(new ScheduleEditUiUpdate(scheduleEditActivity, result, 0));
                return ModelCatalog.UNIT;
            }
            case 16: {
                // Kind 16 sets busy, reads the active service's key name and keyOptional flag from
                // one service id, and posts a RunJob for that service.
                scheduleEditActivity.busy = true;
                scheduleEditActivity.updateButtons();
                TaskPrefs settings = scheduleEditActivity.settings;
                if (settings == null) {
                    CompanionUtils.throwLateinit("settings");
                    throw null;
                }
                String id = settings.getActiveService();
                TaskPrefs keySettings = scheduleEditActivity.settings;
                if (keySettings == null) {
                    CompanionUtils.throwLateinit("settings");
                    throw null;
                }
                String keyName = keySettings.getServiceConfig(id).keyName();
                TaskPrefs optionalSettings = scheduleEditActivity.settings;
                if (optionalSettings == null) {
                    CompanionUtils.throwLateinit("settings");
                    throw null;
                }
                boolean keyOptional = optionalSettings.getServiceConfig(id).keyOptional;
                CoreClient.post(new RunJob(scheduleEditActivity, keyName, keyOptional, id, 0));
                return ModelCatalog.UNIT;
            }
            case 17: {
                // Kind 17 opens the task editor.
                scheduleEditActivity.showTaskEditor();
                return ModelCatalog.UNIT;
            }
            case 18: {
                // Kind 18 is the repeat picker: labels come from repeatLabel, and the current
                // repeat value is preselected.
                List types = TimeUtils.scheduleTypes;
                UiFactory uiFactory = scheduleEditActivity.ui;
                if (uiFactory == null) {
                    CompanionUtils.throwLateinit("look");
                    throw null;
                }
                String title = scheduleEditActivity.getString(R.string.phone_sched_repeat);
                ArrayList items = new ArrayList<>(CompanionUtils.sizeOrDefault(types));
                Iterator it = types.iterator();
                while (it.hasNext()) {
                    items.add(scheduleEditActivity.repeatLabel((String) it.next()));
                }
                uiFactory.showSingleChoice(title, items, types.indexOf(scheduleEditActivity.repeat), new ScheduleChoiceCallback(scheduleEditActivity, types, 2));
                return ModelCatalog.UNIT;
            }
        case 20: {
            ScheduleEditActivity activity = this.activity;
            int index = this.index;
            // Kind 20: when repeat is once or interval, or there is at most one time, a tap edits
            // the time directly. Otherwise a change/remove list is shown, titled with the time and
            // handled by a mode-1 (kind 21) action for the same index.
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
                String time = (String) activity.times.get(index);
                String formatted = time;
                // Show the time in the user's clock format when it parses as hour and minute.
                Pair parsed = TimeUtils.parseTime(time);
                // If parsing fails, the raw stored string is the title. Otherwise only hour and
                // minute are set on the current calendar, and the device's 12- or 24-hour setting
                // decides the form, so 7 and 5 format as 7:05 AM or 07:05.
                if (parsed != null) {
                    int hour = ((Number) parsed.first).intValue();
                    int minute = ((Number) parsed.second).intValue();
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(Calendar.HOUR_OF_DAY, hour);
                    calendar.set(Calendar.MINUTE, minute);
                    formatted = DateFormat.getTimeFormat(activity).format(calendar.getTime());
                }
                List items = Arrays.asList(
                    new String[]{
                        activity.getString(R.string.phone_sched_change),
                        activity.getString(R.string.phone_sched_remove),
                    }
                );
                uiFactory.showItemList(formatted, items, new ScheduleEditAction(activity, index, 1));
            }
            return ModelCatalog.UNIT;
        }
        case 22: {
            ScheduleEditActivity activity = this.activity;
            int remove = this.index;
            // Kind 22 builds a new list without the entry at index, keeping order, and assigns it
            // to times. For example, [08:00, 12:00, 18:00] with index 1 becomes [08:00, 18:00],
            // and an index outside the list drops nothing.
            List old = activity.times;
            List kept = new ArrayList();
            int i = 0;
            for (Object obj : old) {
                int next = i + 1;
                if (i < 0) {
                    throw new ArithmeticException("Index overflow has happened.");
                }
                if (i != remove) {
                    kept.add(obj);
                }
                i = next;
            }
            activity.times = kept;
            return ModelCatalog.UNIT;
        }
            default: {
                Object parsed;
                try {
                    // The default run kind opens a date picker at the stored date. A date that
                    // fails to parse, including null, falls back to today.
                    parsed = LocalDate.parse(scheduleEditActivity.date);
                } catch (Throwable e) {
                    parsed = new Failure(e);
                }
                LocalDate date = (LocalDate) (Failure.causeOf(parsed) != null ? LocalDate.now() : parsed);
                // Any open time or date dialog is dismissed first, and the new picker is stored in
                // timeDialog, so only one is tracked at a time.
                Dialog dialog = scheduleEditActivity.timeDialog;
                if (dialog != null) {
                    dialog.dismiss();
                }
                // DatePickerDialog takes a zero-based month, hence getMonthValue() - 1, so March
                // (3) is passed as 2.
                DatePickerDialog datePickerDialog = new DatePickerDialog(scheduleEditActivity, new ScheduleDateListener(scheduleEditActivity), date.getYear(),
                        date.getMonthValue() - 1, date.getDayOfMonth());
                datePickerDialog.show();
                scheduleEditActivity.timeDialog = datePickerDialog;
                return ModelCatalog.UNIT;
            }
        }
    }

    @Override
    public Object handle(Object obj) {
        int kind = this.kind;
        ScheduleEditActivity scheduleEditActivity = this.activity;
        switch (kind) {
            case 1: {
                // Handle kind 1 turns a stored weekday number into its short localized name,
                // mapping 0 to 7 for Sunday. For example, 1 gives Monday's short form.
                int day = (Integer) obj;
                Resources resources = scheduleEditActivity.getResources();
                String name = DayOfWeek.of(day == 0 ? 7 : day)
                        .getDisplayName(TextStyle.SHORT, resources.getConfiguration().getLocales().get(0));
                return name;
            }
            case 6:
                // Handle kind 6 confirms deletion and ignores obj. It does nothing while busy or
                // when scheduleId is empty, and otherwise it sets busy, refreshes the buttons and
                // posts a kind-10 action.
                if (!scheduleEditActivity.busy && scheduleEditActivity.scheduleId.length() != 0) {
                    scheduleEditActivity.busy = true;
                    scheduleEditActivity.updateButtons();
                    CoreClient.post(new ScheduleEditAction(scheduleEditActivity, 10));
                }
                return ModelCatalog.UNIT;
            case 8: {
                String text = (String) obj;
                // Handle kind 8 stores the trimmed task text and clears the error line, then calls
                // rebuildForm and scheduleRefresh in that order.
                scheduleEditActivity.task = CompanionUtils.trim(text).toString();
                ModelCatalog unit = ModelCatalog.UNIT;
                TextView textView = scheduleEditActivity.errorText;
                if (textView == null) {
                    CompanionUtils.throwLateinit("error");
                    throw null;
                }
                CompanionUtils.setTextOrHide(textView, "");
                scheduleEditActivity.rebuildForm();
                scheduleEditActivity.scheduleRefresh();
                return unit;
            }
            case 21: {
        int choice = ((Integer) obj).intValue();
        ScheduleEditActivity activity = this.activity;
        int index = this.index;
        // Item 0 changes the time, the other item removes it.
        if (choice == 0) {
            activity.showTimePicker(index);
        } else {
            // onRequestComplete gets a mode-2 action, whose run() takes case 22 that drops the
            // time at index.
            activity.onRequestComplete(new ScheduleEditAction(activity, index, 2));
        }
        return ModelCatalog.UNIT;
            }
            default: {
                String text = (String) obj;
                // The default handle kind, reached by kind 11 from the condition editor, stores
                // the trimmed condition and then refreshes the form in the same steps as kind 8.
                scheduleEditActivity.condition = CompanionUtils.trim(text).toString();
                ModelCatalog unit = ModelCatalog.UNIT;
                TextView textView = scheduleEditActivity.errorText;
                if (textView == null) {
                    CompanionUtils.throwLateinit("error");
                    throw null;
                }
                CompanionUtils.setTextOrHide(textView, "");
                scheduleEditActivity.rebuildForm();
                scheduleEditActivity.scheduleRefresh();
                return unit;
            }
        }
    }
}
