/*
 * Shows a scrolling screen for creating or editing one schedule: a form drawn from the activity's
 * fields, two rows of action buttons, and a list of past runs. The fields hold the draft.
 * rebuildForm and rebuildRuns draw it, buildScheduleJson turns it into the payload that save
 * posts, and loadFromJson fills it from a JSON object. busy marks a request in flight, and
 * updateButtons must run after busy, paused or scheduleId changes so the buttons match. A new
 * schedule starts from defaults and opens the task editor at once, while an existing one disables
 * the buttons and posts a load before the form holds real data.
 */
package app.pinky.companion;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ModelCatalog;
import unnamed.TimeUtils;
import unnamed.UiFactory;
import unnamed.Task;
import unnamed.IntRangeIterator;
import unnamed.IntProgression;
import unnamed.Pair;
import unnamed.TaskPrefs;
import unnamed.CompanionUtils;
import unnamed.ActionRunner;
import unnamed.SecretStore;
import unnamed.WorkRunnable;
import unnamed.CodedException;
import unnamed.CoreClient;
import unnamed.ScheduleEditAction;
import unnamed.DurationFormat;
import unnamed.InputKind;
import unnamed.ButtonStyle;
import unnamed.TimeSetListener;
import unnamed.DetailRow;

/**
 * Editing a schedule, or making one: the task, how it repeats, its date,
 * days and times, and an optional condition with a cooldown. Below the
 * form are the action buttons and, for a saved schedule, its past runs.
 */
public final class ScheduleEditActivity extends Activity {

    /**
     * Zero, used here as the first index of the index ranges and as the limit at or below which a
     * loaded every is ignored.
     */
    public static final int FLAG_NONE = 0x0;

    /** "" for a new schedule, and the id once it has one. */
    public String scheduleId = "";
    public String task = "";
    public String repeat = "daily";
    /**
     * Tomorrow in ISO yyyy-MM-dd form, the form LocalDate.parse reads back in rebuildForm.
     */
    public String date = LocalDate.now().plusDays(1L).toString();
    public List<String> times = CompanionUtils.singletonListOf("08:00");
    /**
     * getValue gives 1 for Monday through 7 for Sunday, so % 7 numbers days 0 for Sunday to 6 for
     * Saturday; Sunday gives 7 % 7 = 0 and Wednesday gives 3. Collections.singleton is immutable,
     * so a new day set has to be assigned rather than added to, as loadFromJson does.
     */
    public Set<Integer> days = Collections.singleton((LocalDate.now().getDayOfWeek().getValue()) % 7);
    /**
     * Hours between runs of an interval schedule, shown through the phone_sched_hours plural.
     */
    public int every = 4;
    public String condition = "";
    /**
     * Minutes; rebuildForm names 60 and 1440 and labels every other value with the "always" text.
     */
    public int cooldown;
    public boolean paused;
    /**
     * Sent only when not empty.
     */
    public String zone = "";
    /** Past runs, as the core reported them. */
    public JSONArray runs = new JSONArray();
    /**
     * While true, save returns at once and updateButtons dims every action button.
     */
    public boolean busy;

    /** Holds the form, which rebuildForm builds anew each time. */
    public LinearLayout formContainer;
    public LinearLayout nextGroup;
    public LinearLayout runsGroup;
    public TextView runsHeading;
    public TextView errorText;
    public TextView saveButton;
    public TextView runButton;
    public TextView pauseButton;
    public TextView deleteButton;

    public SecretStore secrets;

    public TaskPrefs settings;
    /**
     * Tied to the main looper so posted work touches views on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Posted and cancelled only through scheduleRefresh and onDestroy.
     */
    public final WorkRunnable refreshRunnable = new WorkRunnable(9, this);

    /** The open time picker, dismissed when another opens or the screen goes away. */
    public AlertDialog timeDialog;
    public UiFactory ui;

    public int requestSeq;

    @Override
    public final void onCreate(Bundle saved) {
        super.onCreate(saved);
        this.ui = new UiFactory(this);
        this.settings = new TaskPrefs(this);
        this.secrets = new SecretStore(this);
        // No "schedule" extra means a new schedule, kept as an empty id.
        String extra = getIntent().getStringExtra("schedule");
        this.scheduleId = extra != null ? extra : "";
        LinearLayout column = ui.createColumn();
        String title = getString(scheduleId.length() == (0) ? R.string.phone_sched_title_new : (R.string.phone_sched_title_edit));
        column.addView(UiFactory.createIconRow(6, ui, title), UiFactory.matchWidthParams());
        formContainer = new LinearLayout(this);
        formContainer.setOrientation(LinearLayout.VERTICAL);
        column.addView(formContainer, UiFactory.matchWidthParams());
        column.addView(ui.createSectionHeader(getString(R.string.phone_sched_next)), UiFactory.matchWidthParams());
        this.nextGroup = ui.createClippedCard();
        column.addView(nextGroup, UiFactory.matchWidthParams());
        TextView errorText = ui.createText("", 13.0F, ui.red, 400);
        errorText.setPadding(ui.dp(4), (ui.dp(8)), ui.dp(4), (0));
        this.errorText = errorText;
        // The error line starts blank and is filled only when a request fails.
        CompanionUtils.setTextOrHide(errorText, "");
        column.addView(errorText, UiFactory.matchWidthParams());
        this.saveButton = ui.createButton(getString(R.string.phone_save), (ButtonStyle.PRIMARY), (new ScheduleEditAction(this, 9)));
        this.runButton = ui.createButton(getString(R.string.phone_sched_run_now), (ButtonStyle.SECONDARY), (new ScheduleEditAction(this, 12)));
        LinearLayout buttonRow = ui.createButtonRow(saveButton, runButton);
        buttonRow.setGravity(Gravity.CENTER);
        column.addView(buttonRow, ui.topSpacing(12));
        this.pauseButton = ui.createButton(getString(R.string.phone_sched_pause), (ButtonStyle.PLAIN), (new ScheduleEditAction(this, 13)));
        this.deleteButton = ui.createButton(getString(R.string.phone_sched_delete), (ButtonStyle.DANGER), (new ScheduleEditAction(this, 14)));
        LinearLayout secondRow = ui.createButtonRow(pauseButton, deleteButton);
        secondRow.setGravity(Gravity.CENTER);
        column.addView(secondRow, ui.topSpacing(4));
        this.runsHeading = ui.createSectionHeader(getString(R.string.phone_sched_runs));
        column.addView(runsHeading, UiFactory.matchWidthParams());
        this.runsGroup = ui.createClippedCard();
        column.addView(runsGroup, UiFactory.matchWidthParams());
        ui.setScrollContent(column);
        rebuildForm();
        updateButtons();
        rebuildRuns();
        // A new schedule has nothing to load, so it refreshes and asks for the task right away; a
        // saved one goes busy so no button acts before the load returns.
        if (scheduleId.length() == (0)) {
            scheduleRefresh();
            showTaskEditor();
        } else {
            busy = true;
            updateButtons();
            CoreClient.post(new ScheduleEditAction(this, 15));
        }
    }

    /** Opens the text editor for the task. */
    public final void showTaskEditor() {
        String label = getString(R.string.phone_sched_task);
        String hint = getString(R.string.phone_sched_task_hint);
        // The current task is passed as the starting text, so reopening the editor keeps what was
        // typed.
        ui.showTextInput(label, "", task, hint, InputKind.TEXT, ModelCatalog.ACCEPTS_ANY, new ScheduleEditAction(this, 8));
    }

    /**
     * Clears and redraws the whole form from the fields, so any change to a field shows only after
     * this runs. The rows depend on repeat: once gets a date and one time, interval gets the hour
     * count and a start time, and every other value gets a day row for weekly, one row per time,
     * and an add row while fewer than 12 times exist.
     */
    public final void rebuildForm() {
        formContainer.removeAllViews();
        LinearLayout card = ui.createClippedCard();
        String taskTitle = getString(R.string.phone_sched_task);
        // An empty task shows the hint text in its place.
        String taskText = (task.length() == 0) ? getString(R.string.phone_sched_task_hint) : task;
        ui.addDivided(card, UiFactory.createDetailRowWithDefaults(ui, taskTitle, null, taskText, (new ScheduleEditAction(this, 17)), 2).container);
        String repeatTitle = getString(R.string.phone_sched_repeat);
        ui.addDivided(card, UiFactory.createDetailRowWithDefaults(ui, repeatTitle, (repeatLabel(repeat)), null, (new ScheduleEditAction(this, 18)), 4).container);
        if ((CompanionUtils.equalsNullSafe(repeat, ("once")))) {
            String dateTitle = getString(R.string.phone_sched_date);
            String dateText;
            try {
                Locale locale = getResources().getConfiguration().getLocales().get(0);
                // The best local pattern for year, short month, day and weekday; a date that does
                // not parse falls back to the raw ISO string below.
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern(DateFormat.getBestDateTimePattern(locale, "yMMMEd"), locale);
                dateText = LocalDate.parse(date).format(formatter);
            } catch (Exception e) {
                dateText = date;
            }
            ui.addDivided(card, UiFactory.createDetailRowWithDefaults(ui, dateTitle, dateText, null, (new ScheduleEditAction(this, 19)), 4).container);
            ui.addDivided(card, createTimeRow(R.string.phone_sched_time, 0));
        } else if ((CompanionUtils.equalsNullSafe(repeat, ("interval")))) {
            String everyTitle = getString(R.string.phone_sched_every);
            // every is both the plural count and the format argument, so every = 4 picks the
            // plural form for 4 and shows the number 4.
            ui.addDivided(card, (UiFactory.createDetailRowWithDefaults(ui, everyTitle, (getResources().getQuantityString(R.plurals.phone_sched_hours, every, every)), null, (new ScheduleEditAction(this, 0)), 4)).container);
            // FLAG_NONE is 0, so the start time is the first entry of times. That is the only time
            // an interval schedule sends.
            ui.addDivided(card, createTimeRow(R.string.phone_sched_start_at, FLAG_NONE));
        } else {
            if ((CompanionUtils.equalsNullSafe(repeat, ("weekly")))) {
                String sep = getString(R.string.phone_sched_list_sep);
                // Days are sorted first, so {5, 1, 3} is listed as 1, 3, 5 and joined with the
                // localised separator.
                String daysText = CompanionUtils.joinToString((CompanionUtils.sorted(days, null)), sep, (new ScheduleEditAction(this, 1)));
                ui.addDivided(card, UiFactory.createDetailRowWithDefaults(ui, getString(R.string.phone_sched_days), daysText, null, (new ScheduleEditAction(this, 2)), 4).container);
            }
            int size = times.size();
            for (int k=0; k < size; ++k) {
                ui.addDivided(card, createTimeRow(R.string.phone_sched_time, k));
            }
            // Caps the list at 12 times, the same count the sched_too_many message reports.
            if ((times.size()) < (12))  {
                ui.addDivided(card, (UiFactory.createDetailRowWithDefaults(ui, (getString(R.string.phone_sched_add_time)), null, null, (new ScheduleEditAction(this, 3)), 6).container));
            }
        }
        formContainer.addView(card, ui.topSpacing(12));
        formContainer.addView(ui.createSectionHeader(getString(R.string.phone_sched_condition)), UiFactory.matchWidthParams());
        LinearLayout conditionCard = ui.createClippedCard();
        String conditionTitle = getString(R.string.phone_sched_condition);
        String conditionText = (condition.length() == (0)) ? getString(R.string.phone_sched_condition_desc) : condition;
        ui.addDivided(conditionCard, UiFactory.createDetailRowWithDefaults(ui, conditionTitle, null, conditionText, (new ScheduleEditAction(this, 4)), 2).container);
        // The cooldown row appears only for a non-blank condition, just as buildScheduleJson sends
        // cooldown only then.
        if (!(CompanionUtils.isBlank(condition)))  {
            String cooldownTitle = getString(R.string.phone_sched_cooldown);
            int minutes = cooldown;
            // Worked through: 60 gives the hour label, 1440 the day label, and 0 or 30 falls to
            // the always label.
            ui.addDivided(conditionCard, (UiFactory.createDetailRowWithDefaults(ui, cooldownTitle, (getString((minutes != 60) ? ((minutes != 1440) ? R.string.phone_sched_cooldown_always : (R.string.phone_sched_cooldown_day)) : R.string.phone_sched_cooldown_hour)), null, (new ScheduleEditAction(this, 5)), 4)).container);
        }
        formContainer.addView(conditionCard, UiFactory.matchWidthParams());
    }

    /**
     * Runs are shown only for a saved schedule; an unsaved one hides both the heading and the
     * card.
     */
    public final void rebuildRuns() {
        runsGroup.removeAllViews();
        boolean hasRuns = scheduleId.length() > (0);
        CompanionUtils.setVisible(runsHeading, hasRuns);
        CompanionUtils.setVisible(runsGroup, hasRuns);
        if (!(hasRuns)) return;
        // A saved schedule with no runs gets a single row saying so rather than an empty card.
        if ((runs.length()) == (0)) {
            ui.addDivided(runsGroup, (UiFactory.createDetailRowWithDefaults(ui, (getString(R.string.phone_sched_no_runs)), null, null, null, 14).container));
            return;
        }
        int j;
        int runCount = runs.length();
        for (j=0; j < runCount; ++j) {
            // optJSONObject gives null for an entry that is not an object, and such entries are
            // skipped.
            final JSONObject run = runs.optJSONObject(j);
            if (run != null) {
                String startText = run.optString("due");
                long startMillis;
                try {
                    // An empty "due", one in year 0001, or one that fails to parse as an offset
                    // date-time all become 0.
                    startMillis = ((startText.length() == (0)) || (startText.startsWith("0001-"))) ? 0L : (OffsetDateTime.parse(startText).toInstant().toEpochMilli());
                } catch (Exception e) {
                    startMillis = 0L;
                }
                String moment = getString(R.string.phone_sched_moment, DurationFormat.formatDay((getResources()), startMillis, true), DurationFormat.formatTime(this, startMillis));
                if (run.optBoolean("manual")) {
                    moment = getString(R.string.phone_sched_run_manual, moment);
                }
                // met is passed as null when the key is absent, so a missing result stays distinct
                // from false; a missing missed count reads as 0.
                String value = CompanionUtils.runEndLabel((getResources()), run.optString("end"), run.optString("reason"), run.optString("summary"), (run.has("met")) ? Boolean.valueOf(run.optBoolean("met")) : null, run.optInt("missed"));
                DetailRow row = UiFactory.createDetailRowWithDefaults(ui, moment, null, value, null, 10);
                // Lets the user select and copy the run's outcome text.
                row.summaryView.setTextIsSelectable(true);
                ui.addDivided(runsGroup, row.container);
            }
        }
    }

    /** The label shown for a repeat mode; anything unknown reads as daily. */
    public final String repeatLabel(String repeat) {
        int resource;
        switch (repeat) {
            case ("once"):
                resource = R.string.phone_sched_once;
                break;
            case ("weekdays"):
                resource = R.string.phone_sched_weekdays;
                break;
            case ("weekly"):
                resource = R.string.phone_sched_weekly;
                break;
            case ("interval"):
                resource = R.string.phone_sched_interval;
                break;
            default:
                resource = R.string.phone_sched_daily;
        }
        return getString(resource);
    }

    /** The schedule as sent to the core; a one-off or interval schedule sends only its first time. */
    public final JSONObject buildScheduleJson() {
        try {
            // The task is trimmed, and paused is always sent.
            JSONObject json = (new JSONObject()).put("task", CompanionUtils.trim(task).toString()).put("repeat", repeat).put("paused", paused);
            if (scheduleId.length() > (0))
                json.put("id", scheduleId);
            if (zone.length() > (0))
                json.put("zone", zone);
            String mode = repeat;
            if (CompanionUtils.equalsNullSafe(mode, "once")) {
                // subList(0, min(1, size)) keeps just the first time, so ["07:30", "19:00"] sends
                // ["07:30"] and an empty list sends [].
                json.put("date", date).put("times", (new JSONArray(times.subList(0, Math.min(1, times.size())))));
            } else if (CompanionUtils.equalsNullSafe(mode, "interval")) {
                json.put("every", every).put("times", (new JSONArray(times.subList(0, Math.min(1, times.size())))));
            } else {
                // Only weekly sends days, sorted ascending; daily, weekdays and any other mode
                // send every time and no days.
                if (CompanionUtils.equalsNullSafe(mode, "weekly"))
                    json.put("days", (new JSONArray(CompanionUtils.sorted(days, null)))).put("times", (new JSONArray(times)));
                else json.put("times", (new JSONArray(times)));
            }
            // Condition and cooldown go together and only for a non-blank condition; the condition
            // is trimmed.
            if (!(CompanionUtils.isBlank(condition)))
                json.put("condition", CompanionUtils.trim(condition).toString()).put("cooldown", cooldown);
            return json;
        } catch (JSONException e) {
            // JSONException is checked, and sneakyThrow passes it on unchanged without a throws
            // clause.
            throw sneakyThrow(e);
        }
    }

    /** Posts the refresh after 250 ms, dropping any one still pending. */
    public final void scheduleRefresh() {
        // Removing first means a burst of calls leads to a single run, 250 ms after the last call.
        handler.removeCallbacks(refreshRunnable);
        handler.postDelayed(refreshRunnable, 250L);
    }

    public final void onRequestComplete(Task afterSaved) {
        // The callback runs before the form is redrawn, so any field it changes appears in the new
        // form.
        afterSaved.run();
        CompanionUtils.setTextOrHide(errorText, "");
        rebuildForm();
        scheduleRefresh();
    }

    public final void save(Task afterSaved) {
        // The busy guard stops a second tap from posting a duplicate request.
        if (busy) return;
        busy = true;
        CompanionUtils.setTextOrHide(errorText, "");
        updateButtons();
        // The payload is built here on the UI thread, so it captures the fields as they are when
        // save is tapped.
        JSONObject payload = buildScheduleJson();
        CoreClient.post(new ActionRunner(this, payload, afterSaved, 1));
    }

    /**
     * Fills the fields from a schedule object. optString and optInt read a missing key as "" or 0,
     * so repeat falls back to daily, and date, times, days and every keep their current values
     * when missing or empty. Condition, cooldown, paused, zone and runs are always replaced,
     * becoming blank, zero, false or an empty array.
     */
    public final void loadFromJson(JSONObject obj) {
        this.scheduleId = obj.optString("id");
        this.task = obj.optString("task");
        String repeatText = obj.optString("repeat");
        this.repeat = (repeatText.length() != 0) ? repeatText : "daily";
        String dateText = obj.optString("date");
        this.date = (dateText.length() != 0) ? dateText : this.date;
        JSONArray timeArray = obj.optJSONArray("times");
        IntProgression timeRange = CompanionUtils.rangeOf(FLAG_NONE , (timeArray != null) ? timeArray.length() : FLAG_NONE );
        List<String> timeList = new ArrayList<>(CompanionUtils.sizeOrDefault(timeRange));
        IntRangeIterator timeIter = (IntRangeIterator) timeRange.iterator();
        while (timeIter.hasNext()) {
            int index = timeIter.nextInt();
            // optString turns a non-string entry into its string form instead of failing.
            timeList.add(timeArray.optString(index));
        }
        this.times = timeList.isEmpty() ? this.times : timeList;

        JSONArray dayArray = obj.optJSONArray("days");
        if (dayArray != null && dayArray.length() > 0) {
            IntProgression dayRange = CompanionUtils.rangeOf(FLAG_NONE , dayArray.length());
            List<Integer> dayList = new ArrayList<>(CompanionUtils.sizeOrDefault(dayRange));
            IntRangeIterator dayIter = (IntRangeIterator) dayRange.iterator();
            while (dayIter.hasNext()) {
                int index = dayIter.nextInt();
                dayList.add(dayArray.optInt(index));
            }
            // A LinkedHashSet drops repeats and keeps first-seen order, so [1, 3, 1] becomes {1,
            // 3}.
            this.days = new LinkedHashSet<>(dayList);
        }

        // A missing every reads as 0 and, like any value at or below 0, keeps the current hours; 6
        // becomes 6, while 0 or -2 leaves every as it was.
        Integer everyHours = obj.optInt("every");
        if (everyHours <= FLAG_NONE ) everyHours = null;
        this.every = (everyHours != null) ? everyHours : this.every;
        String conditionText = obj.optString("condition");
        this.condition = conditionText;
        this.cooldown = obj.optInt("cooldown");
        this.paused = obj.optBoolean("paused");
        String zoneText = obj.optString("zone");
        this.zone = zoneText;
        JSONArray runList = obj.optJSONArray("runs");
        // A reply without runs clears the list rather than keeping the old one.
        this.runs = runList != null ? runList : new JSONArray();
    }

    public final void updateButtons() {
        // Save is always shown and only dims while busy; run, pause and delete exist only once the
        // schedule has an id.
        boolean saved = scheduleId.length() > 0;
        UiFactory.setEnabledDimmed(saveButton, !busy);
        CompanionUtils.setVisible(runButton, saved);
        CompanionUtils.setVisible(pauseButton, saved);
        CompanionUtils.setVisible(deleteButton, saved);
        UiFactory.setEnabledDimmed(runButton, !busy);
        UiFactory.setEnabledDimmed(pauseButton, !busy);
        UiFactory.setEnabledDimmed(deleteButton, !busy);
        // The pause button reads Resume while the schedule is paused.
        pauseButton.setText(getString(paused ? R.string.phone_sched_resume
                : (R.string.phone_sched_pause)));
    }

    /** A row for one of the times, shown in the device's time format; an index out of range reads as 08:00. */
    public final View createTimeRow(int labelRes, int index) {
        String label = getString(labelRes);
        // Out-of-range indexes show 08:00, matching the picker's default.
        String timeStr = (index < 0 || index >= times.size()) ? "08:00" : times.get(index);
        Pair parsed = TimeUtils.parseTime(timeStr);
        // An unparsable time is shown as its raw text.
        if (parsed != null) {
            Calendar cal = Calendar.getInstance();
            // Only hour and minute are set on today's calendar, which is enough for formatting; in
            // a 12-hour locale "19:05" shows as 7:05 PM.
            cal.set(Calendar.HOUR_OF_DAY, ((Number) parsed.first).intValue());
            cal.set(Calendar.MINUTE, ((Number) parsed.second).intValue());
            timeStr = DateFormat.getTimeFormat(this).format(cal.getTime());
        }
        // The row's action carries the index, so a tap edits that same entry.
        return UiFactory.createDetailRowWithDefaults(ui, label, timeStr, null, (new ScheduleEditAction(this, index, 0)), 4).container;
    }

    /**
     * Opens a picker for times[index], starting at 8:00 when the index is out of range or the time
     * does not parse. An older picker is dismissed first so only one is open, and the listener
     * keeps the index so the chosen time goes back to the same entry.
     */
    public final void showTimePicker(int index) {
        Pair parsed = TimeUtils.parseTime((index < 0 || index >= times.size()) ? "08:00" : times.get(index));
        if (parsed == null) parsed = new Pair(8, 0);
        int hour = ((Number) parsed.first).intValue();
        int minute = ((Number) parsed.second).intValue();
        Dialog existing = timeDialog;
        if (existing != null) {
            existing.dismiss();
        }
        TimePickerDialog dialog = new TimePickerDialog(this, new TimeSetListener(this, index), hour, minute, DateFormat.is24HourFormat(this));
        dialog.show();
        this.timeDialog = dialog;
    }

    /**
     * Turns a failure into a message. Anything without a code is logged and reported as the core
     * being unreachable, busy and sched_running share one message, and an unknown code is logged
     * with its text before the generic refusal.
     */
    public final String errorMessage(Throwable t) {
        if (!(t instanceof CodedException)) {
            Log.w("PinkyScreens", "the schedules failed", t);
            return getString(R.string.phone_sched_core_down);
        }
        String code = ((CodedException) t).code;
        switch (code) {
            case ("busy"):
            case ("sched_running"):
                return getString(R.string.phone_err_busy);
            case ("computer"):
                return getString(R.string.phone_err_computer);
            case ("no_device"):
                return getString(R.string.phone_err_no_device);
            case ("no_key"):
                return getString(R.string.phone_no_key);
            case ("no_model"):
                return getString(R.string.phone_err_no_model);
            case ("sched_date"):
                return getString(R.string.phone_sched_err_date);
            case ("sched_long"):
                return (getString(R.string.phone_sched_err_long));
            case ("sched_no_days"):
                return getString(R.string.phone_sched_err_no_days);
            case ("sched_no_task"):
                return (getString(R.string.phone_sched_err_no_task));
            case ("sched_no_time"):
                return getString(R.string.phone_sched_err_no_time);
            case ("sched_not_found"):
                return getString(R.string.phone_sched_err_not_found);
            case ("sched_past"):
                return (getString(R.string.phone_sched_err_past));
            case ("sched_time"):
                return getString(R.string.phone_sched_err_time);
            case ("sched_too_many"):
                // 12 is used as both the plural count and the number shown, matching the cap on
                // times in rebuildForm.
                return (getResources().getQuantityString(R.plurals.phone_sched_err_too_many, 12, 12));
            default:
                Log.w("PinkyScreens", "the core refused [" + code + "]: " + t.getMessage());
                return getString(R.string.phone_sched_err_other);
        }
    }

    @Override
    public final void onDestroy() {
        // Dropping all callbacks stops a pending refresh from running after the screen is gone,
        // and the open dialogs are dismissed so none outlives the activity.
        handler.removeCallbacksAndMessages(null);
        Dialog dialog = timeDialog;
        if (dialog != null) dialog.dismiss();
        ui.dismissDialog();
        super.onDestroy();
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T does nothing at run time, so the original exception is thrown as
        // it is; the return type lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }

}
