/*
 * Tests what PinkyAccessibilityService shows over other apps (the pill, the approval card, the
 * floating agent window and the floating button), plus its notifications, the schedules' alarm and
 * the adb TLS port search. Each test turns the service on, mostly through phone(). It then changes
 * the core's state with CoreClient commands or directly through StandInCore.current(), and waits
 * with HostPhone.idleUntil for the overlays to follow. Views are found by walking this service's
 * own windows for visible TextViews with an exact text. Timers are reached by advancing the main
 * looper with idleFor. The @After method restores the clock and destroys the service.
 */
package app.pinky.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;
import android.widget.ImageView;
import android.widget.TextView;

import app.pinky.host.HostPhone;
import app.pinky.host.LocalSockets;
import app.pinky.host.StandInCore;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowGradientDrawable;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import unnamed.CoreClient;
import unnamed.ModelCatalog;
import unnamed.Pair;
import unnamed.PillOverlayManager;

/** What the accessibility service shows over other apps, fed by the stand-in core's state. */
@RunWith(RobolectricTestRunner.class)
public class OverlayTest {
    final Context app = RuntimeEnvironment.getApplication();
    PinkyAccessibilityService service;

    @After
    public void turnOff() {
        // Undoes the fixed clock set by the alarm test.
        StandInCore.clock = System::currentTimeMillis;
        // As the system does when the service is turned off: its subscriptions to the core end.
        if (service != null) service.onDestroy();
    }

    // ---- 1. the pill ----

    @Test
    public void pillShowsTheRunningTaskAndItsStopEndsIt() throws Exception {
        // As on the start: the service on, then phone mode asked for the way the app's screens do.
        service = HostPhone.turnOnService(PinkyAccessibilityService.class);
        // Waits until the core reports on_phone true before the task starts, so the pill follows
        // phone-mode state.
        askForPhoneMode();
        start("Open the calendar");
        // The pill's status line is Working, a colon, then the task text.
        assertTrue(HostPhone.idleUntil(() -> find("Working: Open the calendar") != null, 5000));
        find("Stop").performClick();
        assertTrue(HostPhone.idleUntil(() -> find("Stopped") != null, 5000));
        // Stop must reach the core, not just change the pill: the agent is no longer running and
        // its end is stopped.
        JSONObject agent = state().getJSONObject("agent");
        assertFalse(agent.getBoolean("running"));
        assertEquals("stopped", agent.getString("end"));
        assertNotNull(find("Close"));

        // Tapping the ended status opens TaskActivity.
        find("Stopped").performClick();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TaskActivity.class.getName(), opened.getComponent().getClassName());

        // The end status goes by itself after 8 s.
        idleFor(7900);
        // At 7.9 s the ended status is still shown; 0.2 s later, past 8 s, the service has no
        // overlay windows left.
        assertNotNull(find("Stopped"));
        idleFor(200);
        assertTrue(windows().isEmpty());
    }

    @Test
    public void pillShowsWaitingComputerAndEndedStates() throws Exception {
        phone();
        start("Book a table");
        // The third and fourth arguments show as one line joined by a middle dot, and the last
        // flag decides whether Allow for this task is offered, as the approval-card tests show.
        StandInCore.current().ask("approval", "Send the booking", "", "", false);
        // An open need replaces the working status with Waiting for you.
        assertTrue(HostPhone.idleUntil(() -> find("Waiting for you") != null, 5000));
        CoreClient.request(CoreClient.command("stop"));
        assertTrue(HostPhone.idleUntil(() -> find("Stopped") != null, 5000));
        // Close takes the ended pill down at once.
        find("Close").performClick();
        assertNull(find("Stopped"));

        // A computer that cannot be stopped from here: no button.
        StandInCore.current().setComputer("Sort photos", false);
        assertTrue(HostPhone.idleUntil(() -> find("Computer in control") != null, 5000));
        assertNull(find("Stop"));
        // Making the computer stoppable brings the Stop button back; pressing it must remove
        // computer from the core's state.
        StandInCore.current().setComputer("Sort photos", true);
        assertTrue(HostPhone.idleUntil(() -> find("Stop") != null, 5000));
        find("Stop").performClick();
        assertTrue(HostPhone.idleUntil(() -> find("Computer in control") == null, 5000));
        assertFalse(state().has("computer"));
        // The task that ended before the computer came is not shown again.
        assertNull(find("Stopped"));
    }

    @Test
    public void pillCollapsesWhenIdleAndHidesOverTheAppsOwnScreen() throws Exception {
        phone();
        start("Check the weather");
        assertTrue(HostPhone.idleUntil(() -> find("Working: Check the weather") != null, 5000));
        // The pill is the first of the service's windows; the same View is reused below to check
        // collapse and visibility.
        View pill = windows().get(0);
        // After 4 s with no change the pill collapses. Its status text is no longer shown, but the
        // content description still carries the full status.
        idleFor(4000);
        assertNull(find("Working: Check the weather"));
        assertEquals("Pinky: Working: Check the weather", pill.getContentDescription());
        // A click expands the pill again.
        pill.performClick();
        assertNotNull(find("Working: Check the weather"));

        // Collapsed again, a need expands it.
        idleFor(4000);
        assertNull(find("Stop"));
        StandInCore.current().ask("approval", "Share the location", "", "", false);
        assertTrue(HostPhone.idleUntil(() -> find("Waiting for you") != null, 5000));

        // The app's own screen in front hides the pill; another app brings it back.
        front(app.getPackageName());
        assertEquals(View.GONE, pill.getVisibility());
        front("com.example.maps");
        assertEquals(View.VISIBLE, pill.getVisibility());
    }

    @Test
    public void pillDragMovesItAndTheSpotIsKept() throws Exception {
        phone();
        start("Play some music");
        assertTrue(HostPhone.idleUntil(() -> find("Stop") != null, 5000));
        View pill = windows().get(0);
        // Starting y of the pill window's layout params; the drag below moves the finger down 200
        // px in two steps.
        int y0 = ((WindowManager.LayoutParams) pill.getLayoutParams()).y;
        long t = SystemClock.uptimeMillis();
        touch(pill, t, t, MotionEvent.ACTION_DOWN, 100, y0 + 5);
        touch(pill, t, t + 50, MotionEvent.ACTION_MOVE, 100, y0 + 105);
        touch(pill, t, t + 100, MotionEvent.ACTION_MOVE, 100, y0 + 205);
        touch(pill, t, t + 150, MotionEvent.ACTION_UP, 100, y0 + 205);
        int moved = ((WindowManager.LayoutParams) pill.getLayoutParams()).y;
        // The window moves by the finger's travel, not to the finger's position: (y0 + 205) − (y0
        // + 5) = 200.
        assertEquals(y0 + 200, moved);
        // The new spot is stored under x and y in the pill preferences.
        SharedPreferences spot = app.getSharedPreferences("pill", Context.MODE_PRIVATE);
        assertTrue(spot.contains("x") && spot.contains("y"));
        CoreClient.request(CoreClient.command("stop"));
        assertTrue(HostPhone.idleUntil(() -> find("Close") != null, 5000));
        find("Close").performClick();

        // The next pill comes up where this one was left.
        start("Play the radio");
        assertTrue(HostPhone.idleUntil(() -> find("Working: Play the radio") != null, 5000));
        // The next pill's window starts at the saved y.
        assertEquals(moved, ((WindowManager.LayoutParams) windows().get(0).getLayoutParams()).y);
    }

    // ---- 2. the approval card ----

    @Test
    public void approvalCardShowsTheNeedAndSendsTheDecision() throws Exception {
        phone();
        start("Pay the bill");
        StandInCore.current().ask("approval", "Pay 12 euros", "to the power company", "Bank", true);
        assertTrue(HostPhone.idleUntil(() -> find("Pay 12 euros") != null, 5000));
        assertNotNull(find("Pinky asks"));
        assertNotNull(find("to the power company \u00b7 Bank"));
        assertNotNull(find("Deny"));
        assertNotNull(find("Allow once"));
        // Once the decision is sent, the card goes away, the core lists no needs and the step's
        // status is settled.
        find("Allow for this task").performClick();
        assertTrue(HostPhone.idleUntil(() -> find("Pay 12 euros") == null, 5000));
        assertEquals(0, state().getJSONArray("needs").length());
        assertEquals("settled", lastStepWith("Pay 12 euros").getString("status"));
    }

    @Test
    public void approvalCardOffersTheButtonsOfEachKindAndShowsAFailedSend() throws Exception {
        phone();
        start("Tidy the inbox");
        StandInCore.current().ask("approval", "Delete 40 mails", "", "", false);
        assertTrue(HostPhone.idleUntil(() -> find("Delete 40 mails") != null, 5000));
        // Without the last flag, only Deny and Allow once are offered.
        assertNull(find("Allow for this task"));
        find("Deny").performClick();
        assertTrue(HostPhone.idleUntil(() -> find("Delete 40 mails") == null, 5000));
        assertEquals("approval_denied", lastStepWith("Delete 40 mails").getString("status"));

        // A take-over request: Decline or Hand back, sent as deny and allow_once.
        StandInCore.current().ask("takeover", "Type the password", "", "", false);
        // A take-over need shows Decline, not Deny.
        assertTrue(HostPhone.idleUntil(() -> find("Type the password") != null, 5000));
        assertNotNull(find("Decline"));
        assertNull(find("Deny"));

        // The core cannot be reached: the card says so and stays.
        Path socket = LocalSockets.pathFor("pinky_core");
        Path away = socket.resolveSibling("pinky_core.away");
        Files.move(socket, away);
        try {
            find("Hand back").performClick();
            assertTrue(HostPhone.idleUntil(() -> find("Could not send your answer.") != null, 5000));
        } finally {
            // Moved back in finally, so later steps and the @After can reach the core again.
            Files.move(away, socket);
        }
        // Pressing the same button again succeeds once the socket is back.
        find("Hand back").performClick();
        assertTrue(HostPhone.idleUntil(() -> find("Type the password") == null, 5000));
        assertEquals("settled", lastStepWith("Type the password").getString("status"));
    }

    // ---- 3. the floating agent window ----

    @Test
    public void floatingWindowWhileInTheBackground() throws Exception {
        phone();
        // Turning shell on, pairing and sending a port leaves background true in the core's state;
        // the started task then gets the floating window with Take over.
        shell("on");
        CoreClient.request(CoreClient.command("shell", new Pair("op", "pair"), new Pair("port", 37000), new Pair("code", "123456")));
        CoreClient.request(CoreClient.command("shell", new Pair("op", "port"), new Pair("port", 5555)));
        assertTrue(state().getBoolean("background"));
        start("Order a pizza");
        assertTrue(HostPhone.idleUntil(() -> find("Take over") != null, 5000));
        assertNotNull(find("Larger"));
        // The window starts small; its explanation line appears only after Larger is pressed.
        assertNull(find("Pinky is working here."));

        find("Larger").performClick();
        assertNotNull(find("Smaller"));
        assertNotNull(find("Pinky is working here."));

        // Take over pauses the task in the core, and Hand back returns it to working.
        find("Take over").performClick();
        assertTrue(HostPhone.idleUntil(() -> find("Hand back") != null, 5000));
        assertEquals("paused", state().getJSONObject("task").getString("state"));
        assertNotNull(find("You have control."));
        find("Hand back").performClick();
        assertTrue(HostPhone.idleUntil(() -> find("Take over") != null, 5000));
        assertEquals("working", state().getJSONObject("task").getString("state"));

        // The window's own Stop, beside Smaller (the pill has one too).
        find((View) find("Smaller").getParent(), "Stop").performClick();
        // Stopping removes the floating window and leaves the agent not running.
        assertTrue(HostPhone.idleUntil(() -> find("Smaller") == null, 5000));
        assertFalse(state().getJSONObject("agent").getBoolean("running"));
    }

    // ---- 4. the floating button ----

    @Test
    public void floatingButtonOpensTheScreensAndSnapsToTheNearerEdge() throws Exception {
        // An empty floating_button file in the files dir is what makes the service show the
        // floating button when it turns on.
        new File(app.getFilesDir(), "floating_button").createNewFile();
        service = HostPhone.turnOnService(PinkyAccessibilityService.class);
        ImageView bubble = bubble();
        assertNotNull(bubble);

        long t = SystemClock.uptimeMillis();
        // A single tap, followed by 400 ms with no second tap, opens TaskActivity.
        touch(bubble, t, t, MotionEvent.ACTION_DOWN, 10, 10);
        touch(bubble, t, t + 50, MotionEvent.ACTION_UP, 10, 10);
        idleFor(400);
        assertEquals(TaskActivity.class.getName(), nextStarted().getComponent().getClassName());

        // Two taps 150 ms apart open AskActivity for typing, with the screen extra set and voice
        // off.
        t = SystemClock.uptimeMillis();
        touch(bubble, t, t, MotionEvent.ACTION_DOWN, 10, 10);
        touch(bubble, t, t + 50, MotionEvent.ACTION_UP, 10, 10);
        touch(bubble, t + 150, t + 150, MotionEvent.ACTION_DOWN, 10, 10);
        touch(bubble, t + 150, t + 200, MotionEvent.ACTION_UP, 10, 10);
        Intent typed = nextStarted();
        assertEquals(AskActivity.class.getName(), typed.getComponent().getClassName());
        assertTrue(typed.getBooleanExtra("app.pinky.companion.extra.SCREEN", false));
        assertFalse(typed.getBooleanExtra("app.pinky.companion.extra.VOICE", true));
        idleFor(400);

        // Holding for one second opens AskActivity with voice on.
        t = SystemClock.uptimeMillis();
        touch(bubble, t, t, MotionEvent.ACTION_DOWN, 10, 10);
        idleFor(1000);
        touch(bubble, t, t + 1000, MotionEvent.ACTION_UP, 10, 10);
        Intent voice = nextStarted();
        assertEquals(AskActivity.class.getName(), voice.getComponent().getClassName());
        assertTrue(voice.getBooleanExtra("app.pinky.companion.extra.VOICE", false));

        // Dragged towards the left, it snaps to the left edge, and stays there when shown again.
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) bubble.getLayoutParams();
        int screen = app.getResources().getDisplayMetrics().widthPixels;
        // The button starts on the right half of the screen.
        assertTrue(lp.x > screen / 2);
        t = SystemClock.uptimeMillis();
        touch(bubble, t, t, MotionEvent.ACTION_DOWN, lp.x + 10, lp.y + 10);
        // Released at x 60, left of the middle, so it snaps into the left quarter.
        touch(bubble, t, t + 50, MotionEvent.ACTION_MOVE, 60, lp.y + 60);
        touch(bubble, t, t + 100, MotionEvent.ACTION_UP, 60, lp.y + 60);
        int y = lp.y;
        assertTrue(lp.x < screen / 4);
        // A drag starts no activity.
        assertNull(nextStarted());
        // Turning the button off and on recreates its window, which must come back at the snapped
        // x and the same y.
        ModelCatalog.setFloatingButtonEnabled(app, false);
        assertTrue(HostPhone.idleUntil(() -> bubble() == null, 5000));
        ModelCatalog.setFloatingButtonEnabled(app, true);
        assertTrue(HostPhone.idleUntil(() -> bubble() != null, 5000));
        WindowManager.LayoutParams again = (WindowManager.LayoutParams) bubble().getLayoutParams();
        assertEquals(lp.x, again.x);
        assertEquals(y, again.y);
    }

    @Test
    public void floatingButtonRingFollowsTheCoresState() throws Exception {
        new File(app.getFilesDir(), "floating_button").createNewFile();
        service = HostPhone.turnOnService(PinkyAccessibilityService.class);
        // With nothing running the ring has no stroke width. A working task turns it amber, an
        // open need turns it red, and stop removes the stroke again.
        assertTrue(HostPhone.idleUntil(() -> ring() != null && ring().getStrokeWidth() <= 0, 5000));
        start("Call mum");
        assertTrue(HostPhone.idleUntil(() -> ring().getStrokeColor() == PillOverlayManager.colorAmber, 5000));
        StandInCore.current().ask("approval", "Call now", "", "", false);
        assertTrue(HostPhone.idleUntil(() -> ring().getStrokeColor() == PillOverlayManager.colorRed, 5000));
        CoreClient.request(CoreClient.command("stop"));
        assertTrue(HostPhone.idleUntil(() -> ring().getStrokeWidth() <= 0, 5000));
    }

    // ---- 5. notifications and the schedules' alarm ----

    @Test
    public void noticesAndWaitingNotificationsAndTheAlarm() throws Exception {
        // Computer mode first, so the schedules exist when the phone's first state arrives.
        service = HostPhone.turnOnService(PinkyAccessibilityService.class);
        // Both schedules run daily at 08:00 UTC; the first reply's next_ms is the time the alarm
        // is expected to be set for.
        JSONObject saved = saveDaily("Water the plants");
        saveDaily("Feed the cat");
        long due = saved.getLong("next_ms");
        askForPhoneMode();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // The service sets the next alarm at that due time from the phone state.
        assertTrue(HostPhone.idleUntil(() -> alarms.peekNextScheduledAlarm() != null, 5000));
        assertEquals(due, alarms.peekNextScheduledAlarm().triggerAtTime);

        // At the due time one schedule runs unattended and the other is skipped as busy.
        StandInCore.clock = () -> due + 60_000;
        CoreClient.request(CoreClient.command("schedule_due", new Pair("service", "anthropic"), new Pair("key", "k"), new Pair("model", "m")));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The run that goes ahead raises a Scheduled notification, and the core's notices list
        // must then be empty.
        assertTrue(HostPhone.idleUntil(() -> notification("Scheduled: Feed the cat") != null, 5000));
        assertTrue(HostPhone.idleUntil(() -> noticeCount() == 0, 5000));

        StandInCore.current().ask("approval", "Open the garden app", "", "", false);
        // A need during the unattended run raises Pinky needs you, with text made of the
        // schedule's task and the need, joined by a colon.
        assertTrue(HostPhone.idleUntil(() -> notification("Pinky needs you") != null, 5000));
        assertEquals("Water the plants: Open the garden app",
                notification("Pinky needs you").extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        String need = state().getJSONArray("needs").getJSONObject(0).getString("id");
        // Deciding through the core clears that notification; the Scheduled one stays, leaving one
        // active notification.
        CoreClient.request(CoreClient.command("decide", new Pair("need", need), new Pair("decision", "allow_once")));
        assertTrue(HostPhone.idleUntil(() -> notification("Pinky needs you") == null, 5000));
        assertNotNull(notification("Scheduled: Feed the cat"));
        assertEquals(1, nm.getActiveNotifications().length);
    }

    // ---- 6. the adb TLS port relay ----

    @Test
    public void shellPortIsLookedForAndSentToTheCore() throws Exception {
        phone();
        // A port left from before, then the setting on.
        CoreClient.request(CoreClient.command("shell", new Pair("op", "port"), new Pair("port", 5555)));
        shell("on");
        NsdManager nsd = app.getSystemService(NsdManager.class);
        // Turning shell on registers one discovery listener for the adb TLS service type.
        assertTrue(HostPhone.idleUntil(() -> adbSearches(nsd) == 1, 5000));
        // Nothing found in 5 s: port 0.
        idleFor(5000);
        // After 5 s with nothing found, the core's port becomes 0 in place of 5555.
        assertTrue(HostPhone.idleUntil(() -> shellState().optInt("port", -1) == 0, 5000));

        // The phone's adb daemon appears: its port goes to the core.
        try (ServerSocket adbd = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            NsdServiceInfo found = new NsdServiceInfo();
            found.setServiceName("adb-phone");
            found.setServiceType("_adb-tls-connect._tcp");
            // Found and resolved are fed in by hand through the listeners the shadow recorded. The
            // service must have asked to resolve before the resolved answer is delivered.
            shadowOf(nsd).getDiscoveryListeners("_adb-tls-connect._tcp").get(0).onServiceFound(found);
            assertTrue(HostPhone.idleUntil(() -> !shadowOf(nsd).getResolveListeners(found).isEmpty(), 5000));
            NsdServiceInfo resolved = new NsdServiceInfo();
            resolved.setServiceName("adb-phone");
            resolved.setHost(InetAddress.getLoopbackAddress());
            resolved.setPort(adbd.getLocalPort());
            shadowOf(nsd).getResolveListeners(found).get(0).onServiceResolved(resolved);
            // The resolved port must reach the core's shell state.
            assertTrue(HostPhone.idleUntil(() -> shellState().optInt("port") == adbd.getLocalPort(), 5000));
        }

        // The setting off: the search stops.
        shell("off");
        // Turning shell off unregisters the discovery listener.
        assertTrue(HostPhone.idleUntil(() -> adbSearches(nsd) == 0, 5000));
    }

    // ---- helpers ----

    /** The service turned on in phone mode, as an earlier on_phone left it (prefs "mode"). */
    void phone() {
        // commit is synchronous, so the preference is written before the service starts and reads
        // it.
        app.getSharedPreferences("mode", Context.MODE_PRIVATE).edit().putBoolean("on_phone", true).commit();
        service = HostPhone.turnOnService(PinkyAccessibilityService.class);
    }

    /** on_phone on the control socket, as the app's screens send it once the core is ready. */
    static void askForPhoneMode() {
        // Polls because the control socket may not be listening yet; a failed request counts as
        // false and is retried until the 5 s are up.
        assertTrue(HostPhone.idleUntil(() -> {
            try {
                return CoreClient.fetchOnPhone().getBoolean("on_phone");
            } catch (Exception notListeningYet) {
                return false;
            }
        }, 5000));
    }

    static void start(String task) throws Exception {
        CoreClient.request(CoreClient.command("start", new Pair("task", task), new Pair("service", "anthropic"),
                new Pair("key", "k"), new Pair("model", "m")));
    }

    static void shell(String op) throws Exception {
        CoreClient.request(CoreClient.command("shell", new Pair("op", op)));
    }

    /**
     * Asks StandInCore.current() directly rather than going through the socket, so it still works
     * while the socket file is moved away.
     */
    static JSONObject state() throws Exception {
        return StandInCore.current().request(new JSONObject().put("cmd", "state")).getJSONObject("state");
    }

    /**
     * Rethrows as unchecked so it can be called inside idleUntil conditions.
     */
    static JSONObject shellState() {
        try {
            return state().getJSONObject("shell");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static int noticeCount() {
        try {
            return state().getJSONArray("notices").length();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Searches from the newest step back, so a repeated text yields its latest step; fails the
     * test if no step contains the text.
     */
    static JSONObject lastStepWith(String text) throws Exception {
        JSONArray steps = state().getJSONObject("task").getJSONArray("steps");
        for (int i = steps.length() - 1; i >= 0; i--) {
            if (steps.getJSONObject(i).getString("text").contains(text)) return steps.getJSONObject(i);
        }
        throw new AssertionError("no step " + text + " in " + steps);
    }

    static JSONObject saveDaily(String task) throws Exception {
        // The whole reply is returned so the caller can read next_ms from it.
        JSONObject s = new JSONObject().put("task", task).put("repeat", "daily").put("times", new JSONArray().put("08:00")).put("zone", "UTC");
        return CoreClient.request(new JSONObject().put("cmd", "schedule_save").put("schedule", s));
    }

    Notification notification(String title) {
        // The title must match exactly; String.valueOf turns a missing title into text rather than
        // throwing.
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) return n;
        }
        return null;
    }

    static int adbSearches(NsdManager nsd) {
        // A null list from the shadow counts as no search.
        List<NsdManager.DiscoveryListener> l = shadowOf(nsd).getDiscoveryListeners("_adb-tls-connect._tcp");
        return l == null ? 0 : l.size();
    }

    static void idleFor(long ms) {
        // Advances the main looper's clock by ms and runs whatever falls due; this is how the 4 s,
        // 5 s and 8 s timers are reached.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static void touch(View v, long down, long at, int action, float x, float y) {
        // The first argument is the gesture's down time and the second the event time; passing the
        // same down time ties the events into one gesture.
        v.dispatchTouchEvent(MotionEvent.obtain(down, at, action, x, y, 0));
    }

    /** What the system reports when an app's window comes to the front: the window list and the event. */
    void front(String pkg) {
        // One application window on layer 1 whose root node carries the package, shaped as the
        // service's window list would report it.
        AccessibilityWindowInfo w = AccessibilityWindowInfo.obtain();
        shadowOf(w).setType(AccessibilityWindowInfo.TYPE_APPLICATION);
        shadowOf(w).setLayer(1);
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        root.setPackageName(pkg);
        shadowOf(w).setRoot(root);
        shadowOf(service).setWindows(Collections.singletonList(w));
        AccessibilityEvent e = new AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        e.setPackageName(pkg);
        service.onAccessibilityEvent(e);
        // Runs the main-looper work the event posted, so visibility can be checked right after.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** This service's overlay windows (Robolectric's list is shared with services other tests left on). */
    List<View> windows() {
        WindowManager wm = service.getSystemService(WindowManager.class);
        List<View> own = new ArrayList<>();
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (v.getContext() == service) own.add(v);
        }
        return own;
    }

    /**
     * The first ImageView window is taken as the floating button.
     */
    ImageView bubble() {
        for (View w : windows()) {
            if (w instanceof ImageView) return (ImageView) w;
        }
        return null;
    }

    ShadowGradientDrawable ring() {
        ImageView b = bubble();
        // Null when there is no button or its background is not a GradientDrawable, so idleUntil
        // conditions can wait for the ring to appear.
        return b == null || !(b.getBackground() instanceof GradientDrawable) ? null : shadowOf((GradientDrawable) b.getBackground());
    }

    /** The shown TextView with this text in any overlay window, or null. */
    TextView find(String text) {
        for (View w : windows()) {
            TextView t = find(w, text);
            if (t != null) return t;
        }
        return null;
    }

    static TextView find(View v, String text) {
        // A view that is not VISIBLE ends the search of its whole subtree, unlike texts() in
        // HistoryMemoryTest; the text must match exactly.
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }
}
