/*
 * Tests the schedules list, the schedule editor and the due-alarm receiver under Robolectric, with
 * StandInCore answering the core requests once the accessibility service is on. Each test seeds or
 * reads schedules by sending core commands directly through save and core. It then builds an
 * activity and acts on views and dialogs that it finds by their visible text. Because the screens
 * load through the main looper, the test waits with until and compares what is shown with the
 * core's JSON and with the ShadowAlarmManager's next scheduled alarm. StandInCore.clock and
 * CompanionUtils.lastInteractionMs are static state shared across tests, so tearDown puts both
 * back after each one.
 */
package app.pinky.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import app.pinky.host.HostPhone;
import app.pinky.host.StandInCore;

import java.time.Duration;
import java.time.LocalDate;
import java.util.Date;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import unnamed.CodedException;
import unnamed.CompanionUtils;
import unnamed.CoreClient;
import unnamed.IntProgression;
import unnamed.Pair;
import unnamed.SecretStore;
import unnamed.TaskPrefs;
import unnamed.TimeUtils;

/** The schedules list, the schedule editor and the alarm that runs schedules, against the stand-in core. */
@RunWith(RobolectricTestRunner.class)
public class SchedulesTest {
    /**
     * Action of the explicit broadcast sent to ScheduleReceiver in the core-down test, so the
     * receiver handles it as a due schedule.
     */
    static final String DUE = "app.pinky.companion.action.SCHEDULE_DUE";
    Application app;
    /**
     * Set only by turnOn; tests that skip turnOn leave it null and run with no core answering. The
     * due-alarm test uses it to deliver an accessibility click.
     */
    PinkyAccessibilityService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // fireDue pins the core's clock to an alarm's trigger time, so it is restored to
        // wall-clock time here; otherwise later tests would see a frozen clock.
        StandInCore.clock = System::currentTimeMillis;
        // Zeroed so an interaction recorded by one test, such as the click in the due-alarm test,
        // does not make a later run look in use.
        CompanionUtils.lastInteractionMs = 0;
    }

    void turnOn() {
        // Tests that need core replies, seeded schedules or alarms call this first.
        service = HostPhone.turnOnService(PinkyAccessibilityService.class);
    }

    // ---- the list ----

    @Test
    public void listShowsSchedulesWithNextRunOpensEditorAndArmsAlarm() throws Exception {
        turnOn();
        // Seeded straight through the core rather than the editor, so the list has exactly one
        // schedule to show.
        JSONObject saved = save(new JSONObject().put("task", "Water the plants").put("repeat", "daily")
                .put("times", new JSONArray().put("07:30")));
        String id = saved.getJSONArray("schedules").getJSONObject(0).getString("id");
        // The top-level next_ms of the schedules reply; with this one daily schedule it is its
        // next 07:30.
        long next = core("schedules").getLong("next_ms");

        SchedulesActivity list = Robolectric.buildActivity(SchedulesActivity.class).setup().get();
        // The list fills in after a core round trip, so the test waits for its single row instead
        // of reading it at once.
        assertTrue(until(() -> list.scheduleList.getChildCount() == 1));
        TextView task = find(list, "Water the plants");
        // The row is the nearest clickable ancestor of the task text; the next-run time is
        // searched among all of that row's texts.
        View row = clickable(task);
        assertTrue(texts(row).contains(time(next)));
        // By the time the list is shown, an alarm is set at exactly the core's next_ms.
        assertEquals(next, alarm().getTriggerAtMs());

        row.performClick();
        // getNextStartedActivity removes the intent it returns, so each later check sees only the
        // activity started after it.
        Intent edit = shadowOf(list).getNextStartedActivity();
        assertEquals(ScheduleEditActivity.class.getName(), edit.getComponent().getClassName());
        // An existing row passes its id in the "schedule" extra; the New button below passes no
        // extra at all.
        assertEquals(id, edit.getStringExtra("schedule"));

        tap(list, list.getString(R.string.phone_sched_new));
        Intent fresh = shadowOf(list).getNextStartedActivity();
        assertEquals(ScheduleEditActivity.class.getName(), fresh.getComponent().getClassName());
        assertNull(fresh.getStringExtra("schedule"));
    }

    @Test
    public void blockerRowsShowOnlyWhatIsOffAndOpenItsSettings() {
        turnOn();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // All three conditions start as allowed, so the whole allow group must be hidden before
        // any of them is turned off.
        shadowOf(nm).setNotificationsEnabled(true);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        ActivityController<SchedulesActivity> c = Robolectric.buildActivity(SchedulesActivity.class).setup();
        SchedulesActivity list = c.get();
        assertFalse(shown(list.allowGroup));

        shadowOf(nm).setNotificationsEnabled(false);
        // The rows are checked again after a pause and resume, which is when the test expects the
        // list to re-read these states.
        c.pause().resume();
        assertTrue(shown(list.notifyRow.container));
        assertFalse(shown(list.exactRow.container));
        assertFalse(shown(list.batteryRow.container));

        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), false);
        c.pause().resume();
        // With exact alarms and the battery exemption both off, each of their rows is shown as
        // well.
        assertTrue(shown(list.exactRow.container) && shown(list.batteryRow.container));

        // Notifications: the permission is asked once, after that the app's notification settings open.
        list.notifyRow.container.performClick();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(list).getLastRequestedPermission().requestedPermissions[0]);
        list.notifyRow.container.performClick();
        Intent notify = shadowOf(list).getNextStartedActivity();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", notify.getAction());
        // The notification settings intent names the app through the APP_PACKAGE extra, not
        // through a data URI.
        assertEquals(app.getPackageName(), notify.getStringExtra("android.provider.extra.APP_PACKAGE"));
        list.exactRow.container.performClick();
        Intent exact = shadowOf(list).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, exact.getAction());
        // The exact-alarm request, unlike the notification one, names the app as a "package:" data
        // URI.
        assertEquals("package:" + app.getPackageName(), exact.getDataString());
        list.batteryRow.container.performClick();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(list).getNextStartedActivity().getAction());
    }

    @Test
    public void listAndEditorSayWhenTheCoreIsDown() {
        // The service is off, so no core answers.
        HostPhone.install(app);
        String down = app.getString(R.string.phone_sched_core_down);
        SchedulesActivity list = Robolectric.buildActivity(SchedulesActivity.class).setup().get();
        // The note must both carry the core-down text and be visible, including all of its
        // ancestors.
        assertTrue(until(() -> down.equals(list.note.getText().toString()) && shown(list.note)));
        ScheduleEditActivity edit = Robolectric.buildActivity(ScheduleEditActivity.class,
                new Intent(app, ScheduleEditActivity.class).putExtra("schedule", "s1")).setup().get();
        // Opening the editor with an id also fails to load, and the editor ends not busy with the
        // same text.
        assertTrue(until(() -> !edit.busy && down.equals(edit.errorText.getText().toString())));
    }

    // ---- the editor ----

    /** A daily schedule saved in the editor at two times is listed with its next run. */
    @Test
    public void newDailyScheduleAtTwoTimesIsSavedAndListed() throws Exception {
        turnOn();
        ScheduleEditActivity edit = Robolectric.buildActivity(ScheduleEditActivity.class,
                new Intent(app, ScheduleEditActivity.class)).setup().get();
        // A new schedule opens on the task's text input.
        edit.ui.input.setText("Water the plants");
        // The positive button commits the typed text as the task; the test then waits until the
        // text shows on the form.
        edit.ui.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(until(() -> find(edit, "Water the plants") != null));

        // The new form already holds one time, 08:00 as the saved list below shows, so the picked
        // 18:30 is added as the second entry, index 1.
        tap(edit, edit.getString(R.string.phone_sched_add_time));
        pickTime(edit, 18, 30);
        assertTrue(until(() -> edit.times.size() == 2));
        assertEquals("18:30", edit.times.get(1));

        // The preview line: the next times the core computes for this form, the new time among them.
        assertTrue(until(() -> texts(edit.nextGroup).contains(time("18:30"))));
        // Asks the core for the preview of the same form JSON; the first row of nextGroup must
        // show the first "ms" that the core returns.
        JSONObject preview = core("schedule_preview", new Pair("schedule", edit.buildScheduleJson()));
        assertTrue(texts(edit.nextGroup.getChildAt(0)).contains(time(preview.getJSONArray("next").getJSONObject(0).getLong("ms"))));

        edit.saveButton.performClick();
        // Saving closes the editor once the core accepts, so finishing is the signal that the save
        // went through.
        assertTrue(until(edit::isFinishing));
        JSONObject stored = core("schedules").getJSONArray("schedules").getJSONObject(0);
        assertEquals("daily", stored.getString("repeat"));
        // Both times are stored in the order they were added: the default first, then the picked
        // one.
        assertEquals("[\"08:00\",\"18:30\"]", stored.getJSONArray("times").toString());
        // After the save, the alarm is set at the stored schedule's next_ms.
        assertEquals(stored.getLong("next_ms"), alarm().getTriggerAtMs());

        SchedulesActivity list = Robolectric.buildActivity(SchedulesActivity.class).setup().get();
        assertTrue(until(() -> list.scheduleList.getChildCount() == 1));
        assertTrue(texts(list.scheduleList).contains(time(stored.getLong("next_ms"))));
    }

    @Test
    public void editorLoadsByIdAndEditsTimesDaysConditionAndCooldown() throws Exception {
        turnOn();
        String id = save(new JSONObject().put("task", "Check the mail").put("repeat", "daily")
                .put("times", new JSONArray().put("07:00").put("19:00"))).getJSONArray("schedules").getJSONObject(0).getString("id");
        // open returns only after the schedule has loaded, so task can be read at once.
        ScheduleEditActivity edit = open(id);
        assertEquals("Check the mail", edit.task);

        // A time among several: Change (through the time picker) or Remove.
        tap(edit, time("19:00"));
        // In a time's menu, item 0 is Change, which opens the time picker; here 19:00 becomes
        // 20:15.
        shadowOf(edit.ui.dialog).clickOnItem(0);
        pickTime(edit, 20, 15);
        assertTrue(until(() -> edit.times.contains("20:15")));
        tap(edit, time("07:00"));
        // Item 1 is Remove; dropping 07:00 leaves only 20:15, as the saved times check below
        // shows.
        shadowOf(edit.ui.dialog).clickOnItem(1);
        assertTrue(until(() -> edit.times.size() == 1));

        // Repeat: some days of the week, then the days picked in their dialog.
        tap(edit, edit.getString(R.string.phone_sched_repeat));
        // The index is looked up in TimeUtils.scheduleTypes, so the test does not depend on the
        // order of that list.
        shadowOf(edit.ui.dialog).clickOnItem(TimeUtils.scheduleTypes.indexOf("weekly"));
        tap(edit, edit.getString(R.string.phone_sched_days));
        AlertDialog days = edit.ui.dialog;
        // populateItems builds the list rows so that isItemChecked can report which days start
        // checked; the loop then unchecks each of them.
        shadowOf(days.getListView()).populateItems();
        for (int i = 0; i < 7; i++) {
            if (days.getListView().isItemChecked(i)) shadowOf(days).clickOnItem(i);
        }
        // Items 0 and 4 are checked; they are stored as days [1,5], one more than each list index.
        shadowOf(days).clickOnItem(0);
        shadowOf(days).clickOnItem(4);
        days.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(until(() -> edit.days.size() == 2));

        // A condition brings the cooldown row.
        tap(edit, edit.getString(R.string.phone_sched_condition));
        // The padding is typed on purpose: the saved condition below is trimmed.
        edit.ui.input.setText("  a parcel was announced ");
        edit.ui.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(until(() -> find(edit, edit.getString(R.string.phone_sched_cooldown)) != null));
        tap(edit, edit.getString(R.string.phone_sched_cooldown));
        // The cooldown is picked by its position in TimeUtils.validMinutes, so choosing 60 stores
        // a cooldown of 60.
        shadowOf(edit.ui.dialog).clickOnItem(TimeUtils.validMinutes.indexOf(60));

        edit.saveButton.performClick();
        assertTrue(until(edit::isFinishing));
        JSONObject s = core("schedules").getJSONArray("schedules").getJSONObject(0);
        // Saving an opened schedule keeps its id rather than adding a new one.
        assertEquals(id, s.getString("id"));
        assertEquals("weekly", s.getString("repeat"));
        assertEquals("[\"20:15\"]", s.getJSONArray("times").toString());
        assertEquals("[1,5]", s.getJSONArray("days").toString());
        assertEquals("a parcel was announced", s.getString("condition"));
        assertEquals(60, s.getInt("cooldown"));
    }

    @Test
    public void editorSetsIntervalAndOneOffDate() throws Exception {
        turnOn();
        String id = save(new JSONObject().put("task", "Back up photos").put("repeat", "daily")
                .put("times", new JSONArray().put("09:00"))).getJSONArray("schedules").getJSONObject(0).getString("id");
        ScheduleEditActivity edit = open(id);
        tap(edit, edit.getString(R.string.phone_sched_repeat));
        shadowOf(edit.ui.dialog).clickOnItem(TimeUtils.scheduleTypes.indexOf("interval"));
        tap(edit, edit.getString(R.string.phone_sched_every));
        // The position of 6 in TimeUtils.validHours is chosen, which saves every = 6.
        shadowOf(edit.ui.dialog).clickOnItem(TimeUtils.validHours.indexOf(6));
        edit.saveButton.performClick();
        assertTrue(until(edit::isFinishing));
        JSONObject s = core("schedules").getJSONArray("schedules").getJSONObject(0);
        assertEquals("interval", s.getString("repeat"));
        assertEquals(6, s.getInt("every"));

        ScheduleEditActivity once = open(id);
        tap(once, once.getString(R.string.phone_sched_repeat));
        shadowOf(once.ui.dialog).clickOnItem(TimeUtils.scheduleTypes.indexOf("once"));
        // Three days ahead, so the core accepts the date as being in the future.
        LocalDate day = LocalDate.now().plusDays(3);
        tap(once, once.getString(R.string.phone_sched_date));
        DatePickerDialog picker = (DatePickerDialog) once.timeDialog;
        // DatePickerDialog months start at zero, hence getMonthValue() - 1; March, for example, is
        // passed as 2.
        picker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The picked date is held as LocalDate.toString gives it, so it can be compared with
        // day.toString().
        assertTrue(until(() -> once.date.equals(day.toString())));
        once.saveButton.performClick();
        assertTrue(until(once::isFinishing));
        s = core("schedules").getJSONArray("schedules").getJSONObject(0);
        assertEquals("once", s.getString("repeat"));
        assertEquals(day.toString(), s.getString("date"));
    }

    @Test
    public void saveShowsTheCoresRefusalAsText() throws Exception {
        turnOn();
        ScheduleEditActivity edit = Robolectric.buildActivity(ScheduleEditActivity.class,
                new Intent(app, ScheduleEditActivity.class)).setup().get();
        // The task input that a new form opens is closed without an answer, leaving the task empty
        // for the first Save.
        edit.ui.dismissDialog();
        edit.saveButton.performClick();
        // The core refuses the empty task, the refusal is shown as the sched_no_task text, and the
        // editor stays open.
        assertTrue(until(() -> edit.getString(R.string.phone_sched_err_no_task).equals(edit.errorText.getText().toString())));
        assertFalse(edit.isFinishing());

        tap(edit, edit.getString(R.string.phone_sched_task));
        edit.ui.input.setText("Call grandma");
        edit.ui.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        tap(edit, edit.getString(R.string.phone_sched_repeat));
        shadowOf(edit.ui.dialog).clickOnItem(TimeUtils.scheduleTypes.indexOf("once"));
        tap(edit, edit.getString(R.string.phone_sched_date));
        // Two days back, a one-off date the core rejects as past.
        LocalDate past = LocalDate.now().minusDays(2);
        DatePickerDialog picker = (DatePickerDialog) edit.timeDialog;
        picker.updateDate(past.getYear(), past.getMonthValue() - 1, past.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String passed = edit.getString(R.string.phone_sched_err_past);
        // The preview says it first; Save is refused with the same text and keeps the screen.
        assertTrue(until(() -> passed.equals(edit.errorText.getText().toString())));
        edit.saveButton.performClick();
        assertTrue(until(() -> !edit.busy && passed.equals(edit.errorText.getText().toString())));
        assertFalse(edit.isFinishing());
        // Neither refused save stored anything.
        assertEquals(0, core("schedules").getJSONArray("schedules").length());
    }

    @Test
    public void everyRefusalCodeHasItsText() {
        turnOn();
        ScheduleEditActivity edit = Robolectric.buildActivity(ScheduleEditActivity.class,
                new Intent(app, ScheduleEditActivity.class)).setup().get();
        // Each row pairs a refusal code with its expected text. busy and sched_running share one
        // text, sched_zone falls back to the generic text, and sched_too_many is compared with a
        // literal.
        String[][] codes = {
            {"busy", edit.getString(R.string.phone_err_busy)},
            {"sched_running", edit.getString(R.string.phone_err_busy)},
            {"computer", edit.getString(R.string.phone_err_computer)},
            {"no_device", edit.getString(R.string.phone_err_no_device)},
            {"no_key", edit.getString(R.string.phone_no_key)},
            {"no_model", edit.getString(R.string.phone_err_no_model)},
            {"sched_date", edit.getString(R.string.phone_sched_err_date)},
            {"sched_long", edit.getString(R.string.phone_sched_err_long)},
            {"sched_no_days", edit.getString(R.string.phone_sched_err_no_days)},
            {"sched_no_task", edit.getString(R.string.phone_sched_err_no_task)},
            {"sched_no_time", edit.getString(R.string.phone_sched_err_no_time)},
            {"sched_not_found", edit.getString(R.string.phone_sched_err_not_found)},
            {"sched_past", edit.getString(R.string.phone_sched_err_past)},
            {"sched_time", edit.getString(R.string.phone_sched_err_time)},
            {"sched_too_many", "At most 12 times per schedule."},
            {"sched_zone", edit.getString(R.string.phone_sched_err_other)},
        };
        for (String[] c : codes) {
            // The code is the assertion message, so a failure names the code whose text differs.
            assertEquals(c[0], c[1], edit.errorMessage(new CodedException(c[0], "refused")));
        }
        // An error without a code, such as an IOException, is shown as the core-down text.
        assertEquals(edit.getString(R.string.phone_sched_core_down), edit.errorMessage(new java.io.IOException("no socket")));
    }

    @Test
    public void runNowSavesThenRunsAndNeedsTheKey() throws Exception {
        turnOn();
        String id = save(new JSONObject().put("task", "Read the news").put("repeat", "daily")
                .put("times", new JSONArray().put("06:00"))).getJSONArray("schedules").getJSONObject(0).getString("id");
        ScheduleEditActivity edit = open(id);
        edit.runButton.performClick();
        // With no key stored for the active service, Run ends not busy and shows the no-key text.
        assertTrue(until(() -> !edit.busy && edit.getString(R.string.phone_no_key).equals(edit.errorText.getText().toString())));

        TaskPrefs prefs = new TaskPrefs(app);
        // The key is stored under the key name of the active service's config, the same lookup
        // that the run's key check needs.
        new SecretStore(app).put(prefs.getServiceConfig(prefs.getActiveService()).keyName(), "sk-test");
        edit.runButton.performClick();
        // A run that starts sends the app's task to the back, which is what the test waits for.
        assertTrue(until(() -> shadowOf(edit).isTaskMovedToBack()));
        JSONObject run = core("schedules").getJSONArray("schedules").getJSONObject(0).getJSONArray("runs").getJSONObject(0);
        // The run is marked manual and is still going, which makes the save below collide with it.
        assertTrue(run.getBoolean("manual"));
        assertEquals("running", run.getString("end"));

        // While its run goes on, the schedule cannot be saved over.
        edit.saveButton.performClick();
        assertTrue(until(() -> !edit.busy && edit.getString(R.string.phone_err_busy).equals(edit.errorText.getText().toString())));
    }

    @Test
    public void pauseResumeAndDeleteAfterAsking() throws Exception {
        turnOn();
        String id = save(new JSONObject().put("task", "Stretch").put("repeat", "daily")
                .put("times", new JSONArray().put("15:00"))).getJSONArray("schedules").getJSONObject(0).getString("id");
        ScheduleEditActivity edit = open(id);
        AlarmManager am = app.getSystemService(AlarmManager.class);

        edit.pauseButton.performClick();
        // Pause goes through the core; the button then reads Resume and the stored schedule is
        // paused.
        assertTrue(until(() -> !edit.busy && edit.paused));
        assertEquals(edit.getString(R.string.phone_sched_resume), edit.pauseButton.getText().toString());
        assertTrue(core("schedules").getJSONArray("schedules").getJSONObject(0).getBoolean("paused"));
        // Nothing is due any more (next_ms 0): the alarm is cancelled.
        assertNull(shadowOf(am).peekNextScheduledAlarm());
        // The editor's preview of a paused schedule shows Off.
        assertTrue(until(() -> texts(edit.nextGroup).trim().equals(edit.getString(R.string.phone_off))));

        edit.pauseButton.performClick();
        assertTrue(until(() -> !edit.busy && !edit.paused));
        // Resuming sets the alarm again at the core's next_ms.
        assertEquals(core("schedules").getLong("next_ms"), alarm().getTriggerAtMs());

        edit.deleteButton.performClick();
        // Delete only asks at first; the schedule is still stored until item 0 of the question
        // dialog is clicked.
        assertEquals(edit.getString(R.string.phone_sched_delete_q), shadowOf(edit.ui.dialog).getTitle().toString());
        assertEquals(1, core("schedules").getJSONArray("schedules").length());
        shadowOf(edit.ui.dialog).clickOnItem(0);
        assertTrue(until(edit::isFinishing));
        assertEquals(0, core("schedules").getJSONArray("schedules").length());
        // With the only schedule gone, no alarm is left.
        assertNull(shadowOf(am).peekNextScheduledAlarm());
    }

    // ---- the due alarm ----

    @Test
    public void dueAlarmSendsScheduleDueWithLockedInUseOffAndRearms() throws Exception {
        turnOn();
        String id = save(new JSONObject().put("task", "Tidy the downloads").put("repeat", "daily")
                .put("times", new JSONArray().put("10:00"))).getJSONArray("schedules").getJSONObject(0).getString("id");
        // After a boot the receiver arms the alarm from the core's next_ms.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        // The test waits for the boot broadcast to arm an alarm, because fireDue starts by reading
        // the armed alarm.
        assertTrue(until(() -> shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm() != null));

        // Phone mode off: the run is skipped as off.
        assertEquals("off", fireDue(id));
        // Phone mode on, the keyguard locked: skipped as locked. Phone mode starts the service's
        // background work, which sets the alarm again from the core; that lands before the next one fires.
        AlarmManager am = app.getSystemService(AlarmManager.class);
        // Kept so that a re-arm can be seen as a different ScheduledAlarm object, even if its
        // trigger time is unchanged.
        ShadowAlarmManager.ScheduledAlarm before = shadowOf(am).peekNextScheduledAlarm();
        CoreClient.fetchOnPhone();
        // The test compares by reference, because the alarm set again may carry the same trigger
        // time.
        assertTrue(until(() -> shadowOf(am).peekNextScheduledAlarm() != before));
        KeyguardManager km = app.getSystemService(KeyguardManager.class);
        shadowOf(km).setKeyguardLocked(true);
        assertEquals("locked", fireDue(id));
        // Unlocked and just touched: skipped as in use.
        shadowOf(km).setKeyguardLocked(false);
        AccessibilityEvent click = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_CLICKED);
        // The event time is set to the current uptime so that it counts as a fresh touch when the
        // alarm fires right after.
        click.setEventTime(android.os.SystemClock.uptimeMillis());
        service.onAccessibilityEvent(click);
        assertEquals("in_use", fireDue(id));
    }

    @Test
    public void dueAlarmWithTheCoreDownPostsTheNotice() {
        // The service is off, so no core answers.
        HostPhone.install(app);
        // Sent explicitly to ScheduleReceiver, so the receiver runs without any alarm having been
        // set.
        app.sendBroadcast(new Intent(app, ScheduleReceiver.class).setAction(DUE));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The test expects the core-down notice under the notification id 199999.
        assertTrue(until(() -> shadowOf(nm).getNotification(199999) != null));
        Notification n = shadowOf(nm).getNotification(199999);
        assertEquals(app.getString(R.string.phone_sched_down_title), n.extras.getString(Notification.EXTRA_TITLE));
        // With no core to give a next_ms, no alarm is set afterwards.
        assertNull(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
    }

    @Test
    public void parseTimeTakesOnlyTimesOfDay() {
        // A valid time becomes Pair(hour, minute); a leading zero is optional in the hour, so
        // "7:30" is accepted as well.
        assertEquals(new Pair(8, 5), TimeUtils.parseTime("08:05"));
        assertEquals(new Pair(7, 30), TimeUtils.parseTime("7:30"));
        assertEquals(new Pair(23, 59), TimeUtils.parseTime("23:59"));
        // Each of these must give null: hours above 23, minutes above 59, a single-digit minute, a
        // three-digit hour, a missing part, no colon, letters, a sign, and the empty string.
        for (String bad : new String[]{"24:00", "12:60", "12:5", "123:00", ":30", "1230", "ab:cd", "-1:30", ""}) {
            assertNull(bad, TimeUtils.parseTime(bad));
        }
    }

    /** A progression counting down has its elements, and one counting away from its end has none. */
    @Test
    public void progressionCountingDownIsNotEmpty() {
        // Built from 10 to 1 with step -4; the test expects it to be non-empty and not equal to
        // EMPTY.
        IntProgression down = new IntProgression(10, 1, -4);
        assertFalse(down.isEmpty());
        assertFalse(IntProgression.EMPTY.equals(down));
        // With the bounds swapped, 1 to 10 with the same negative step, the test expects it to be
        // empty.
        assertTrue(new IntProgression(1, 10, -4).isEmpty());
    }

    // ---- helpers ----

    /** Fires the armed alarm with the core's clock at its time; the skip reason the core records. */
    String fireDue(String id) throws Exception {
        AlarmManager am = app.getSystemService(AlarmManager.class);
        // The armed alarm must sit at the core's next_ms before firing, which ties the recorded
        // due time to it.
        ShadowAlarmManager.ScheduledAlarm armed = shadowOf(am).peekNextScheduledAlarm();
        assertEquals(core("schedules").getLong("next_ms"), armed.getTriggerAtMs());
        // The core's clock is pinned to the trigger time, so the core handles the run as due at
        // that exact moment and records it with that due_ms.
        StandInCore.clock = armed::getTriggerAtMs;
        // The service may set the same alarm again meanwhile (from the core's state): fire the one set now.
        for (int tries = 0; ; tries++) {
            try {
                shadowOf(am).fireAlarm(shadowOf(am).peekNextScheduledAlarm());
                break;
            } catch (IllegalArgumentException replaced) {
                if (tries == 5) throw replaced;
            }
        }
        // Handling the due run must set a later alarm; for these daily schedules that is the next
        // day's time.
        assertTrue(until(() -> {
            ShadowAlarmManager.ScheduledAlarm next = shadowOf(am).peekNextScheduledAlarm();
            return next != null && next.getTriggerAtMs() > armed.getTriggerAtMs();
        }));
        JSONObject s = core("schedules").getJSONArray("schedules").getJSONObject(0);
        assertEquals(id, s.getString("id"));
        // The new alarm matches the core's new next_ms, so each handled due run re-arms from the
        // core's state.
        assertEquals(s.getLong("next_ms"), shadowOf(am).peekNextScheduledAlarm().getTriggerAtMs());
        // The test reads the first entry of runs as the run just recorded.
        JSONObject run = s.getJSONArray("runs").getJSONObject(0);
        assertEquals(armed.getTriggerAtMs(), run.getLong("due_ms"));
        // Each run in these tests ends skipped; the reason is returned for the caller to check.
        assertEquals("skipped", run.getString("end"));
        return run.getString("reason");
    }

    ScheduleEditActivity open(String id) {
        ScheduleEditActivity edit = Robolectric.buildActivity(ScheduleEditActivity.class,
                new Intent(app, ScheduleEditActivity.class).putExtra("schedule", id)).setup().get();
        // The test waits until the load has finished, the id matches, and the task is non-empty,
        // so callers can read the fields straight away.
        assertTrue(until(() -> !edit.busy && id.equals(edit.scheduleId) && edit.task.length() > 0));
        return edit;
    }

    static void pickTime(ScheduleEditActivity edit, int hour, int minute) {
        // The test expects a preceding tap to have opened the time picker as timeDialog; if it has
        // not, the cast fails.
        TimePickerDialog picker = (TimePickerDialog) edit.timeDialog;
        picker.updateTime(hour, minute);
        // The positive button hands the picked time to the editor, just as a user confirming it
        // would.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    static JSONObject save(JSONObject schedule) {
        // Returns the core's whole reply; callers take the new id from schedules[0].
        return core("schedule_save", new Pair("schedule", schedule));
    }

    static JSONObject core(String cmd, Pair... fields) {
        // Builds the request JSON from the command and its name/value pairs, and returns the
        // core's reply object.
        return CoreClient.request(CompanionUtils.requestJson(cmd, fields));
    }

    ShadowAlarmManager.ScheduledAlarm alarm() {
        ShadowAlarmManager.ScheduledAlarm a = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        // Fails with a message rather than a NullPointerException when no alarm is armed.
        assertNotNull("no alarm is set", a);
        return a;
    }

    /** A moment's time as the phone shows it. */
    String time(long ms) {
        // Uses the device's 12- or 24-hour format, so the text matches how the screens show the
        // same moment.
        return DateFormat.getTimeFormat(app).format(new Date(ms));
    }

    String time(String hhmm) {
        // Expects two-digit "HH:mm": substring(0, 2) is the hour and substring(3) the minute, so
        // "18:30" becomes 18 and 30 on today's date.
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.set(java.util.Calendar.HOUR_OF_DAY, Integer.parseInt(hhmm.substring(0, 2)));
        c.set(java.util.Calendar.MINUTE, Integer.parseInt(hhmm.substring(3)));
        return DateFormat.getTimeFormat(app).format(c.getTime());
    }

    /** Advances past the editor's 250 ms preview delay, then waits for the condition. */
    static boolean until(BooleanSupplier condition) {
        // 300 ms runs 50 ms past the preview delay; idleUntil then polls for up to 5000 ms and
        // returns false instead of throwing, so callers wrap it in assertTrue.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return HostPhone.idleUntil(condition, 5000);
    }

    static TextView find(android.app.Activity a, String text) {
        // The search starts from the content root, so views in dialogs are not searched.
        return find(a.findViewById(android.R.id.content), text);
    }

    static TextView find(View v, String text) {
        // Only a whole-text match on a view that is shown, along with all of its ancestors,
        // counts; the first such view in depth-first order is returned.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && shown(v)) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** The nearest clickable view holding v, or null. */
    static View clickable(View v) {
        while (v != null && !v.isClickable()) v = v.getParent() instanceof View ? (View) v.getParent() : null;
        return v;
    }

    /** Clicks the row or button that shows text. */
    static void tap(android.app.Activity a, String text) {
        // Unlike find, a match also needs a clickable view at or above it, and that clickable view
        // is the one that gets clicked.
        View row = tappable(a.findViewById(android.R.id.content), text);
        assertNotNull("nothing to tap shows " + text, row);
        row.performClick();
        // What the click shows (a dialog's show listener) arrives through the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View tappable(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && shown(v) && clickable(v) != null) {
            // Returns the clickable ancestor, so tapping a row's label clicks the whole row.
            return clickable(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View t = tappable(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    static String texts(View v) {
        StringBuilder b = new StringBuilder();
        // Each TextView's text is followed by a newline, and children are added depth-first.
        // Hidden views are included, so contains checks span a whole row.
        if (v instanceof TextView) b.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return b.toString();
    }

    static boolean shown(View v) {
        for (; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            // Any ancestor that is INVISIBLE or GONE hides the view; the walk stops at the first
            // parent that is not a View and then returns true.
            if (v.getVisibility() != View.VISIBLE) return false;
        }
        return true;
    }
}
