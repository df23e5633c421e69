package app.pinky.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.pinky.host.HostPhone;
import app.pinky.host.StandInCore;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import unnamed.CodedException;
import unnamed.CompanionUtils;
import unnamed.CoreClient;
import unnamed.Pair;
import unnamed.SecretStore;
import unnamed.UiActionRunnable;

/** The main phone screen, the launcher, as Robolectric starts it, against the stand-in core. */
@RunWith(RobolectricTestRunner.class)
public class TaskActivityTest {
    /** Without the service the setup card leads to the system screens; then the core card follows the device. */
    @Test
    public void followsTheServiceAndTheCoreState() throws Exception {
        // The key is saved while the service is still off, so the setup card has only the service
        // left to ask for.
        saveKey();
        ActivityController<TaskActivity> c = launch();
        TaskActivity a = c.get();
        assertShown(a.setupCard);
        assertHidden(a.askBox);
        // Matched by shown text; click climbs from the label to the nearest ancestor with a click
        // listener.
        click(a, "Open settings");
        assertEquals("android.settings.ACCESSIBILITY_SETTINGS", shadowOf(a).getNextStartedActivity().getAction());
        click(a, "App info");
        Intent info = shadowOf(a).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", info.getAction());
        // The data is a package: URI, whose scheme-specific part is the bare package name.
        assertEquals(a.getPackageName(), info.getData().getSchemeSpecificPart());
        // The setup card's main button leads to the app's own Settings screen, not to a system
        // screen.
        a.setupButton.performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // The user turns the service on and comes back; the core's device is not ready yet.
        turnOn();
        // The device is marked not ready before the resume, so the first state the screen gets
        // afterwards already has ready false.
        StandInCore.current().setDevice(false, "Waiting for the phone");
        // Pausing and resuming makes the screen look again at the service, which swaps the setup
        // card for the core card.
        c.pause().resume();
        assertTrue(HostPhone.idleUntil(() -> a.state != null && !a.state.optJSONObject("device").optBoolean("ready"), 5000));
        assertHidden(a.setupCard);
        assertShown(a.coreCard);
        // While the device is not ready the core card first says it is starting.
        assertEquals("Pinky is starting…", a.coreTitle.getText().toString());
        // idleFor moves the main looper's clock three seconds ahead and runs what was posted for
        // that time, which turns the title into the failure text with the core's detail.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("Pinky could not start", a.coreTitle.getText().toString());
        assertEquals("Waiting for the phone", a.coreDetail.getText().toString());

        // A ready device pushed by the core alone hides the core card and shows the ask box, with
        // no resume needed.
        StandInCore.current().setDevice(true, "ready");
        assertTrue(HostPhone.idleUntil(() -> a.askBox.getVisibility() == View.VISIBLE, 5000));
        assertHidden(a.coreCard);
    }

    /** Without a core for this phone only the no-core card shows, and nothing subscribes. */
    @Test
    public void withoutTheCoreShowsOnlyTheNoCoreCard() throws Exception {
        // With x86_64 as the only supported ABI, the screen finds no core for this phone.
        ShadowBuild.setSupportedAbis(new String[] {"x86_64"});
        saveKey();
        TaskActivity a = launch().get();
        assertShown(a.noCoreCard);
        assertTrue(shown(a).contains("Pinky can't run here"));
        // Every other card and the history group must stay hidden.
        for (View v : new View[] {a.setupCard, a.coreCard, a.askBox, a.runCard, a.batteryCard, a.endCard.container,
                a.historyGroup}) {
            assertHidden(v);
        }
        // No subscription is made at all when the core cannot run here.
        assertNull(a.subscription);
    }

    /** The setup card asks for the key while none is saved, and for a model when the service has none. */
    @Test
    public void setupAsksForTheKeyOrTheModel() throws Exception {
        // Service on, but no key saved for the default service.
        turnOn();
        ActivityController<TaskActivity> c = launch();
        TaskActivity a = c.get();
        // Waits for the first state so the card reflects the core's view, not the screen's first
        // draw.
        assertTrue(HostPhone.idleUntil(() -> a.state != null, 5000));
        assertShown(a.setupCard);
        assertHidden(a.askBox);
        // With no key the button offers to add one.
        assertEquals("Add key", a.setupButton.getText().toString());

        // A service whose key is optional and which offers no model of its own.
        a.settings.prefs.edit().putString("service", "openai-compatible").apply();
        // The resume makes the screen read the service preference again.
        c.pause().resume();
        assertShown(a.setupCard);
        assertHidden(a.askBox);
        // That service's key is optional and it has no model of its own, so the card asks for a
        // model instead.
        assertEquals("Pick model", a.setupButton.getText().toString());

        // The model is kept under svc_model_ plus the service id; once set, setup is done and the
        // model line shows the id as saved.
        a.settings.prefs.edit().putString("svc_model_openai-compatible", "local-model").apply();
        c.pause().resume();
        assertHidden(a.setupCard);
        assertShown(a.askBox);
        assertEquals("local-model", a.modelLine.getText().toString());
    }

    /** The mic's text and Ctrl+Enter start the task with the saved settings; the run card and steps follow. */
    @Test
    public void askStartsTheTaskWithTheSavedSettings() throws Exception {
        turnOn();
        saveKey();
        // A recognizer activity is registered for the speech intent so that Speak has an activity
        // to start.
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.activityInfo = new ActivityInfo();
        recognizer.activityInfo.packageName = "speech.recognizer";
        recognizer.activityInfo.name = "speech.recognizer.Listen";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent("android.speech.action.RECOGNIZE_SPEECH"), recognizer);
        TaskActivity a = ready();
        // Only max_steps is saved, so the 20 minutes and 2.0 cost checked below are what the
        // screen sends with no saved value for them.
        a.settings.prefs.edit().putInt("max_steps", 50).apply();

        // Typed text ends in two spaces and the heard text in one; the result is "Open the" plus
        // one space plus "calendar", with the ends trimmed.
        a.input.setText("Open the  ");
        clickDescribed(a, "Speak");
        // getNextStartedActivityForResult gives the exact intent, so receiveResult is matched to
        // that request.
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("android.speech.action.RECOGNIZE_SPEECH", asked.getAction());
        ArrayList<String> heard = new ArrayList<>();
        heard.add("calendar ");
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, new Intent().putStringArrayListExtra("android.speech.extra.RESULTS", heard));
        assertEquals("Open the calendar", a.input.getText().toString());
        // Enter with META_CTRL_ON starts the task, as the Start button does.
        a.input.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 0, KeyEvent.META_CTRL_ON));

        assertTrue(HostPhone.idleUntil(() -> a.runCard.getVisibility() == View.VISIBLE, 5000));
        // The core's agent shows what the screen sent: the task, the key's name and the three
        // limits.
        JSONObject agent = coreState().getJSONObject("agent");
        assertEquals("Open the calendar", agent.getString("task"));
        assertEquals("anthropic", agent.getString("key_name"));
        assertEquals(50, agent.getInt("max_steps"));
        assertEquals(20, agent.getInt("max_minutes"));
        assertEquals(2.0, agent.getDouble("max_cost"), 0);
        // Once started, the field is cleared, the run card repeats the task and usage starts at
        // zero steps and zero seconds.
        assertEquals("", a.input.getText().toString());
        assertEquals("Open the calendar", a.runTask.getText().toString());
        assertEquals("0 steps · 0 s", a.runUsage.getText().toString());
        assertHidden(a.askBox);

        StandInCore.current().ask("approval", "Send the invite", "", "Calendar", false);
        assertTrue(HostPhone.idleUntil(() -> a.runWaiting.getVisibility() == View.VISIBLE, 5000));
        assertEquals("Waiting for you: Send the invite", a.runWaiting.getText().toString());
        assertShown(a.runHint);
        assertShown(a.steps.container);
        assertEquals(2, a.steps.rows.size());
        assertTrue(shown(a.steps.container).contains("…\nWaiting for you to send the invite"));
    }

    /** Start shows the run with Stop; Stop ends it; the computer's task stops too, a refused stop gives the button back. */
    @Test
    public void startThenStopEndsTheRunAndStopsTheComputer() throws Exception {
        turnOn();
        saveKey();
        TaskActivity a = ready();
        assertShown(a.askBox);
        // Start stays disabled while the field is empty.
        assertFalse(a.startButton.isEnabled());
        a.input.setText("Open the calendar");
        assertTrue(a.startButton.isEnabled());
        a.startButton.performClick();
        assertTrue(HostPhone.idleUntil(() -> a.runCard.getVisibility() == View.VISIBLE, 5000));
        assertEquals("Stop", a.stopButton.getText().toString());
        assertShown(a.stopButton);

        a.stopButton.performClick();
        // Stop ends the run: the end card replaces the run card, and the newest history entry, at
        // index 0, is this run with outcome stopped.
        assertTrue(HostPhone.idleUntil(() -> a.endCard.container.getVisibility() == View.VISIBLE, 5000));
        assertHidden(a.runCard);
        assertEquals("Stopped", a.endCard.title.getText().toString());
        JSONObject run = history().getJSONObject(0);
        assertEquals("Open the calendar", run.getString("title"));
        assertEquals("stopped", run.getString("outcome"));
        // The end card shows the last run; once the next one ends, the list of runs holds it.
        start(a, "Open the clock");
        // Stopping a second run moves the first into the history list, while the newest stays on
        // the end card and not in the list.
        a.stopButton.performClick();
        assertTrue(HostPhone.idleUntil(() -> shown(a.historyGroup).contains("Open the calendar"), 5000));
        assertShown(a.historyGroup);
        assertFalse(shown(a.historyGroup).contains("Open the clock"));

        // A task from the computer shows its own card and disables Start, since the phone is in
        // use.
        StandInCore.current().setComputer("Copy the photos", true);
        assertTrue(HostPhone.idleUntil(() -> a.computerCard.getVisibility() == View.VISIBLE, 5000));
        assertEquals("Copy the photos", a.computerTask.getText().toString());
        assertFalse(a.startButton.isEnabled());
        // The core stops taking the stop while the screen still offers it.
        StandInCore.current().setComputer("Copy the photos", false);
        // The core now refuses the computer stop; the button is disabled while the request is out
        // and comes back once the refusal arrives.
        a.computerStop.performClick();
        assertFalse(a.computerStop.isEnabled());
        assertTrue(HostPhone.idleUntil(() -> a.computerStop.isEnabled(), 5000));
        // With the stop allowed again, a click removes the computer from the core's state and
        // hides the card.
        StandInCore.current().setComputer("Copy the photos", true);
        assertTrue(HostPhone.idleUntil(() -> a.computerStop.getVisibility() == View.VISIBLE, 5000));
        a.computerStop.performClick();
        assertTrue(HostPhone.idleUntil(() -> a.computerCard.getVisibility() != View.VISIBLE, 5000));
        assertFalse(coreState().has("computer"));
    }

    /** Each start refusal shows its own text under the ask box. */
    @Test
    public void startRefusalsShowTheirText() throws Exception {
        turnOn();
        saveKey();
        TaskActivity a = ready();
        StandInCore core = StandInCore.current();
        a.input.setText("Open the calendar");

        // The core changes before the screen hears of it, as when the state is still on its way.
        core.request(CoreClient.command("start", new Pair("task", "Other task"), new Pair("key", "k"), new Pair("model", "m")));
        // The core already runs another task; the refusal shows its text and, as
        // assertStartRefused checks, leaves the typed task in place.
        assertStartRefused(a, "Pinky is busy with another task.");
        // The other task is stopped and the ask box must return before the next case.
        core.request(CoreClient.command("stop"));
        assertTrue(HostPhone.idleUntil(() -> a.askBox.getVisibility() == View.VISIBLE, 5000));

        core.setComputer("Copy the photos", true);
        assertStartRefused(a, "Your computer is using the phone.");
        // Clearing the computer and waiting until the state lacks it keeps the next refusal from
        // having this cause.
        core.setComputer(null, false);
        assertTrue(HostPhone.idleUntil(() -> !a.state.has("computer"), 5000));

        core.setDevice(false, "not ready");
        // A device that is not ready is reported as the accessibility service being off.
        assertStartRefused(a, "The accessibility service is off.");

        // Codes the screen does not let the core meet: the screen's own mapping.
        assertEquals("Add a key for the service first.", a.startErrorText(new CodedException("no_key", "")));
        assertEquals("Pick a model first.", a.startErrorText(new CodedException("no_model", "")));
        assertEquals("", a.startErrorText(new CodedException("no_task", "")));
        assertEquals("Could not start the task.", a.startErrorText(new CodedException("bad_request", "")));
    }

    /** Send steers the running task; a pending message can be edited and withdrawn. */
    @Test
    public void steerSendsAndPendingMessagesCanBeEditedAndWithdrawn() throws Exception {
        turnOn();
        saveKey();
        TaskActivity a = ready();
        start(a, "Open the calendar");
        assertShown(a.steerBox);
        // Send stays disabled until the steer field has text.
        assertFalse(a.steerSend.isEnabled());
        a.steerInput.setText("Use the work calendar");
        a.steerSend.performClick();
        // A sent message joins the core's pending list, the field empties and the message is
        // marked not read yet.
        assertTrue(HostPhone.idleUntil(() -> a.steerPending.getVisibility() == View.VISIBLE, 5000));
        assertEquals("Use the work calendar", pending().getJSONObject(0).getString("text"));
        assertEquals("", a.steerInput.getText().toString());
        assertTrue(shown(a.steerPending).contains("Not read yet"));

        click(a, "Edit");
        // Idling the main looper lets the edit dialog show before it is fetched as the latest
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        EditText field = firstEditText(dialog.getWindow().getDecorView());
        assertEquals("Use the work calendar", field.getText().toString());
        field.setText("Use the home calendar");
        // Saving the dialog replaces the pending message's text in the core.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(HostPhone.idleUntil(() -> shown(a.steerPending).contains("Use the home calendar"), 5000));
        assertEquals("Use the home calendar", pending().getJSONObject(0).getString("text"));

        click(a, "Take back");
        // Take back empties the core's pending list and hides the pending view.
        assertTrue(HostPhone.idleUntil(() -> a.steerPending.getVisibility() != View.VISIBLE, 5000));
        assertEquals(0, pending().length());
    }

    /** Refusals of a steer: an ended task moves the text to the continue box; a read message says so under the box. */
    @Test
    public void steerRefusalsMoveTheTextOrShowUnderTheBox() throws Exception {
        turnOn();
        saveKey();
        TaskActivity a = ready();
        StandInCore core = StandInCore.current();
        start(a, "Open the calendar");
        a.steerInput.setText("Use the work calendar");
        a.steerSend.performClick();
        assertTrue(HostPhone.idleUntil(() -> a.steerPending.getVisibility() == View.VISIBLE, 5000));

        // The core reads the message (stop, then continue) while the screen still offers it.
        core.request(CoreClient.command("stop"));
        core.request(CoreClient.command("continue", new Pair("text", ""), new Pair("key", "k")));
        // Both states must be on their way to the screen first, or the stopped one could land
        // after the refusal and clear it.
        assertTrue(stoppedThenRunningQueued(5000));
        // The message is already read, so taking it back is refused and the reason shows under the
        // box.
        click(a, "Take back");
        assertTrue(HostPhone.idleUntil(() -> a.steerError.getVisibility() == View.VISIBLE, 5000));
        assertEquals("Pinky has already read this message.", a.steerError.getText().toString());

        // The task ends before the next message arrives.
        core.request(CoreClient.command("stop"));
        // The task was stopped before this send, so the refusal moves the text into the continue
        // box and empties the steer field.
        a.steerInput.setText("and invite Sam");
        a.steerSend.performClick();
        assertTrue(HostPhone.idleUntil(() -> a.continueBox.getVisibility() == View.VISIBLE
                && a.continueInput.getText().length() > 0, 5000));
        assertEquals("and invite Sam", a.continueInput.getText().toString());
        assertEquals("", a.steerInput.getText().toString());
    }

    /** After a run, the continue box shows the unread message and sends the follow-up with the key, then clears the field. */
    @Test
    public void continueSendsTheFollowUp() throws Exception {
        turnOn();
        saveKey();
        TaskActivity a = ready();
        start(a, "Open the calendar");
        // A message the agent does not read before the run ends.
        CoreClient.request(CoreClient.command("steer", new Pair("text", "Use the work calendar")));
        // The run stops before the agent reads the message, so it stays unread.
        a.stopButton.performClick();
        assertTrue(HostPhone.idleUntil(() -> a.continueBox.getVisibility() == View.VISIBLE, 5000));
        // The continue box shows the unread message and allows sending.
        assertShown(a.continueUnread);
        assertShown(a.continuePending);
        assertTrue(shown(a.continuePending).contains("Use the work calendar"));
        assertTrue(a.continueButton.isEnabled());

        a.continueInput.setText("Now add a reminder");
        // The follow-up becomes the task's last step, the unread message and the new text joined
        // by a newline: "Use the work calendar\nNow add a reminder".
        a.continueButton.performClick();
        assertTrue(HostPhone.idleUntil(() -> a.runCard.getVisibility() == View.VISIBLE, 5000));
        JSONArray steps = coreState().getJSONObject("task").getJSONArray("steps");
        assertEquals("Use the work calendar\nNow add a reminder", steps.getJSONObject(steps.length() - 1).getString("text"));
        assertEquals("", a.continueInput.getText().toString());
        assertHidden(a.continueBox);
    }

    /** The end card shows the verdict and the suggested memories, whose keep and drop reach the core. */
    @Test
    public void endCardKeepsAndDropsSuggestedMemories() throws Exception {
        turnOn();
        saveKey();
        TaskActivity a = ready();
        start(a, "Book a table for two\nremember that I like window seats\nremember: I am vegetarian");
        a.stopButton.performClick();
        assertTrue(HostPhone.idleUntil(() -> shown(a.endCard.container).contains("Remember this?"), 5000));
        assertEquals("Stopped", a.endCard.title.getText().toString());
        assertTrue(shown(a.endCard.container).contains("I like window seats"));

        // Keep stores the first suggestion as the only memory.
        click(a, "Keep");
        assertTrue(HostPhone.idleUntil(() -> shown(a.endCard.container).contains("Kept"), 5000));
        JSONArray memories = CoreClient.request(CoreClient.command("memories")).getJSONArray("memories");
        assertEquals(1, memories.length());
        assertEquals("I like window seats", memories.getJSONObject(0).getString("text"));
        // The kept suggestion no longer shows Forget, so the first shown Forget belongs to the
        // second suggestion; it is marked dropped and the memory count stays at one.
        click(a, "Forget");
        assertTrue(HostPhone.idleUntil(() -> shown(a.endCard.container).contains("Forgotten"), 5000));
        JSONArray suggested = coreState().getJSONObject("agent").getJSONArray("suggested");
        assertTrue(suggested.getJSONObject(1).getBoolean("dropped"));
        assertEquals(1, CoreClient.request(CoreClient.command("memories")).getJSONArray("memories").length());

        // The verdict opens the finished run.
        ((View) a.endCard.title.getParent()).performClick();
        // Clicking the verdict's row opens the past task page with the newest run's id as extra.
        Intent past = shadowOf(a).getNextStartedActivity();
        assertEquals(PastTaskActivity.class.getName(), past.getComponent().getClassName());
        assertEquals(history().getJSONObject(0).getString("id"), past.getStringExtra("app.pinky.companion.extra.TASK"));
    }

    /** Today's usage and the last runs; a run opens its page, 'all' and the header open their screens. */
    @Test
    public void usageAndLastRunsOpenTheirScreens() throws Exception {
        // The usage file is written before the service starts, so the core can read today's
        // numbers from its first state.
        File core = new File(RuntimeEnvironment.getApplication().getFilesDir(), "core");
        core.mkdirs();
        JSONObject today = new JSONObject().put("day", CompanionUtils.dateOffsetText(0)).put("service", "anthropic")
                .put("host", "").put("model", "m").put("requests", 3).put("input", 1200).put("output", 300)
                .put("cache_read", 0).put("cache_write", 0).put("cost", 0.5).put("unpriced", 0);
        Files.write(new File(core, "usage.json").toPath(), new JSONArray().put(today).toString().getBytes(StandardCharsets.UTF_8));
        turnOn();
        saveKey();
        // Seven runs are started and stopped straight through the core before the screen opens.
        for (int i = 1; i <= 7; i++) {
            CoreClient.request(CoreClient.command("start", new Pair("task", "Task " + i), new Pair("key", "k"), new Pair("model", "m")));
            CoreClient.request(CoreClient.command("stop"));
        }
        TaskActivity a = ready();
        assertTrue(HostPhone.idleUntil(() -> a.historyGroup.getVisibility() == View.VISIBLE
                && a.todayLine.getVisibility() == View.VISIBLE, 5000));
        assertTrue(a.todayLine.getText().toString().startsWith("Today: "));
        String rows = shown(a.historyGroup);
        // The newest run is on the end card, so the list starts with the one before it.
        assertTrue(rows.contains("Task 6") && rows.contains("Task 2") && !rows.contains("Task 7") && !rows.contains("Task 1"));

        // History is newest first, so index 1 is Task 6, the first run in the list.
        click(a, "Task 6");
        Intent past = shadowOf(a).getNextStartedActivity();
        assertEquals(PastTaskActivity.class.getName(), past.getComponent().getClassName());
        assertEquals(history().getJSONObject(1).getString("id"), past.getStringExtra("app.pinky.companion.extra.TASK"));
        // "All activity" is found by text; the header's controls below are found by content
        // description.
        click(a, "All activity");
        assertEquals(HistoryActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        clickDescribed(a, "Activity");
        assertEquals(HistoryActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        clickDescribed(a, "Schedules");
        assertEquals(SchedulesActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        clickDescribed(a, "Settings");
        assertEquals(SettingsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /** The saved update's Later and Download, and the battery card's Autostart, Allow and Later. */
    @Test
    public void updateAndBatteryCards() throws Exception {
        // The manufacturer is set so the battery card offers its autostart button.
        ShadowBuild.setManufacturer("Xiaomi");
        // The update preferences are written as a finished check would leave them, with a newer
        // version and its notes.
        RuntimeEnvironment.getApplication().getSharedPreferences("update", 0).edit()
                .putString("version", "2027.1.1").putInt("version_code", 2000)
                .putString("url", "https://github.com/author/pinky/releases/download/v2027.1.1/pinky-android.apk")
                .putString("sha256", "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef")
                .putLong("size", 1000).putString("notes", "Faster steps").putLong("checked", System.currentTimeMillis()).commit();
        turnOn();
        saveKey();
        TaskActivity a = ready();
        assertShown(a.updateCard);
        assertEquals("Version 2027.1.1 is available", a.updateTitle.getText().toString());
        assertEquals("Faster steps", a.updateNotes.getText().toString());
        // Download shows a toast at once; the download itself goes on in the background.
        click(a, "Download");
        assertEquals("Downloading the update…", ShadowToast.getTextOfLatestToast());
        // Later hides the card and keeps the version it put off.
        click(a, "Later");
        assertHidden(a.updateCard);
        assertEquals("2027.1.1", a.getSharedPreferences("update", 0).getString("put_off", null));

        // The update card is hidden, so the next "Later" found is the battery card's.
        assertShown(a.batteryCard);
        click(a, "Open autostart");
        assertEquals("com.miui.securitycenter", shadowOf(a).getNextStartedActivity().getComponent().getPackageName());
        click(a, "Allow");
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", shadowOf(a).getNextStartedActivity().getAction());
        click(a, "Later");
        assertHidden(a.batteryCard);
        // Putting the battery card off is kept in the settings preferences.
        assertTrue(a.settings.prefs.getBoolean("battery_put_off", false));
        // The download ends, whatever its outcome, and gives the flag it shares with Settings back.
        assertTrue(HostPhone.idleUntil(() -> !CompanionUtils.busy, 40000));
    }

    // ---- helpers ----

    private PinkyAccessibilityService service;
    private ActivityController<TaskActivity> screen;

    /** Closes what the test opened, so no subscriber of it reconnects while the next test starts. */
    @After
    public void closeScreenAndService() {
        // Only the last launched screen's subscription is closed here.
        if (screen != null && screen.get().subscription != null) screen.get().subscription.close();
        // onDestroy is called directly, as nothing else in the test stops the service.
        if (service != null) service.onDestroy();
    }

    private void turnOn() {
        // Kept in the service field so the @After method can destroy it.
        service = HostPhone.turnOnService(PinkyAccessibilityService.class);
    }

    private ActivityController<TaskActivity> launch() {
        // Also stores the controller in screen, for the @After method.
        return screen = Robolectric.buildActivity(TaskActivity.class).setup();
    }

    /** Saves the default service's key the way the Settings screen does. */
    private static void saveKey() throws Exception {
        // Stored under the default service's id, the same name the task later sends as key_name.
        new SecretStore(RuntimeEnvironment.getApplication()).put("anthropic", "sk-test-key");
    }

    /** The launcher screen once the core's first state has arrived. */
    private TaskActivity ready() {
        TaskActivity a = launch().get();
        // Both a state and a history request are awaited, so the views built from history can
        // follow.
        assertTrue(HostPhone.idleUntil(() -> a.state != null && a.historyRequest > 0, 5000));
        return a;
    }

    private static void start(TaskActivity a, String task) {
        a.input.setText(task);
        a.startButton.performClick();
        assertTrue(HostPhone.idleUntil(() -> a.runCard.getVisibility() == View.VISIBLE, 5000));
    }

    private static void assertStartRefused(TaskActivity a, String text) {
        // Start must still be enabled, as the screen has not yet heard of the change that makes
        // the core refuse.
        assertTrue(a.startButton.isEnabled());
        a.startButton.performClick();
        // Waits until the error shows and the start attempt has ended.
        assertTrue(HostPhone.idleUntil(() -> a.error.getVisibility() == View.VISIBLE && !a.startingTask, 5000));
        assertEquals(text, a.error.getText().toString());
        assertEquals("Open the calendar", a.input.getText().toString());
    }

    private static JSONObject coreState() throws Exception {
        // Asks the core directly, not through the screen's copy of the state.
        return CoreClient.request(CoreClient.command("state")).getJSONObject("state");
    }

    private static JSONArray pending() throws Exception {
        return coreState().getJSONObject("agent").getJSONArray("pending");
    }

    private static JSONArray history() throws Exception {
        // Up to ten runs, newest first, as the tests read index 0 as the last run.
        return CoreClient.request(CoreClient.command("history", new Pair("limit", 10))).getJSONArray("history");
    }

    private static void assertShown(View v) {
        // Requires VISIBLE exactly.
        assertEquals(View.VISIBLE, v.getVisibility());
    }

    private static void assertHidden(View v) {
        // Either INVISIBLE or GONE counts as hidden.
        assertTrue(v.getVisibility() != View.VISIBLE);
    }

    /** The texts of the shown TextViews under v, one a line. */
    private static String shown(Activity a) {
        // Covers the whole window, dialogs excluded.
        return shown(a.getWindow().getDecorView());
    }

    private static String shown(View v) {
        StringBuilder out = new StringBuilder();
        // Each shown TextView's text is followed by a newline, so two labels in a row read as
        // "first\nsecond\n".
        collect(v, out);
        return out.toString();
    }

    private static void collect(View v, StringBuilder out) {
        // A hidden view stops the walk, so nothing under a hidden parent is collected even if
        // itself visible.
        if (v.getVisibility() != View.VISIBLE) return;
        // EditText is a TextView, so typed text is collected too.
        if (v instanceof TextView) out.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** Clicks the first shown view whose text is text, or whose row holds it. */
    /** Waits, without running them, until the screen's queue holds a stopped state and then a running one. */
    private static boolean stoppedThenRunningQueued(long timeoutMs) throws Exception {
        // Reads MessageQueue's private message list through reflection, which holds the messages
        // posted to the main looper but not yet run.
        Field head = MessageQueue.class.getDeclaredField("mMessages");
        Field next = Message.class.getDeclaredField("next");
        head.setAccessible(true);
        next.setAccessible(true);
        MessageQueue queue = Looper.getMainLooper().getQueue();
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            boolean stopped = false;
            // Locks the queue while walking it, since the core's thread can post to it at the same
            // time.
            synchronized (queue) {
                for (Message m = (Message) head.get(queue); m != null; m = (Message) next.get(m)) {
                    // Only messages whose callback is a UiActionRunnable carry a state; others are
                    // skipped.
                    if (!(m.getCallback() instanceof UiActionRunnable)) continue;
                    JSONObject agent = ((JSONObject) ((UiActionRunnable) m.getCallback()).payload).optJSONObject("agent");
                    // A state with no agent counts as not running.
                    boolean running = agent != null && agent.optBoolean("running");
                    // A running state after any earlier stopped one means both are queued in that
                    // order.
                    if (stopped && running) return true;
                    // Once a stopped state is seen the flag stays set; a running one before it
                    // does not count.
                    stopped |= !running;
                }
            }
            // Rescans every 20 ms until the time runs out, then reports false.
            Thread.sleep(20);
        }
        return false;
    }

    private static void click(Activity a, String text) {
        // The search skips EditText, so typed text cannot be mistaken for a label.
        View v = find(a.getWindow().getDecorView(), text, false);
        assertNotNull("no shown view says " + text, v);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        // performClick returns true only if a listener ran.
        assertTrue(v.performClick());
    }

    private static void clickDescribed(Activity a, String description) {
        // No climbing here: the described view must be the one that takes the click.
        View v = find(a.getWindow().getDecorView(), description, true);
        assertNotNull("no shown view is described as " + description, v);
        assertTrue(v.performClick());
    }

    /**
     * Depth-first in child order, returning the first shown match; hidden subtrees are skipped.
     */
    private static View find(View v, String text, boolean described) {
        if (v.getVisibility() != View.VISIBLE) return null;
        // A view without a description gives "null" through String.valueOf, so it never matches a
        // real label.
        if (described ? text.contentEquals(String.valueOf(v.getContentDescription()))
                : v instanceof TextView && !(v instanceof EditText) && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text, described);
                if (f != null) return f;
            }
        }
        return null;
    }

    /**
     * Depth-first and without a visibility check, returning the first EditText found or null.
     */
    private static EditText firstEditText(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = firstEditText(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }
}
