/*
 * Drives PinkyAccessibilityService under Robolectric through its local socket "pinky_companion".
 * Each test turns the service on and connects Client objects that write newline-terminated JSON
 * requests. A client reads one JSON line per reply or pushed event, and the test checks those
 * lines against the service's own state. The Client constructor sets
 * ShadowLocalServerSocket.nextPeerUid before connecting, so the server sees the chosen peer uid,
 * then waits until that uid has been taken. Blocking reads run on READERS threads while the test
 * thread keeps the main looper going, and teardown closes every recorded client and screen before
 * the service goes.
 */
package app.pinky.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.IAccessibilityServiceConnection;
import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityInteractionClient;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import app.pinky.host.HostPhone;
import app.pinky.host.ShadowLocalServerSocket;
import app.pinky.host.StandInCore;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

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
import org.robolectric.util.ReflectionHelpers;

import unnamed.CompanionUtils;
import unnamed.LocalControlServer;

/** The accessibility service as the system turns it on, and its control server on "pinky_companion". */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    /**
     * Cached threads for the blocking readLine calls in Client.next; they are daemons so a read
     * that never returns cannot keep the JVM alive.
     */
    private static final ExecutorService READERS = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "test-reader");
        t.setDaemon(true);
        return t;
    });

    /**
     * The instance HostPhone turned on for the current test; Client and several assertions read
     * its acceptServer and dispatcher directly.
     */
    PinkyAccessibilityService service;
    /**
     * Every Client made in the current test, accepted or refused; turnOffService closes each one.
     */
    final List<Client> clients = new ArrayList<>();
    /** Screens opened by a test; closed after it, so their core subscriptions end with it. */
    final List<ActivityController<?>> screens = new ArrayList<>();

    /**
     * Clears a uid an earlier test may have left pending, then waits up to the 5000 limit of
     * HostPhone.idleUntil until the accept server has its socket, so a Client made right after can
     * connect.
     */
    @Before
    public void turnOnService() {
        ShadowLocalServerSocket.nextPeerUid = null;
        // A phone that is not ready: no core subscriber (this test's, or one a screen of an earlier
        // test left running) asks this server for on_phone by itself.
        StandInCore.readyAtStart = false;
        service = HostPhone.turnOnService(PinkyAccessibilityService.class);
        assertTrue(HostPhone.idleUntil(() -> service.acceptServer.serverSocket != null, 5000));
    }

    /**
     * Restores readyAtStart, closes clients and screens first, and calls onDestroy only while the
     * static running flag is set, because some tests have already destroyed the service.
     */
    @After
    public void turnOffService() {
        StandInCore.readyAtStart = true;
        for (Client c : clients) c.close();
        for (ActivityController<?> screen : screens) screen.pause().stop().destroy();
        if (PinkyAccessibilityService.running) service.onDestroy();
    }

    /**
     * A subscribe reply lists the kinds and is followed at once by a claim event. After onDestroy
     * the open connection reads end of stream, acceptServer is null, subscribers drain, and a new
     * connection throws IOException.
     */
    @Test
    public void turningOnStartsCoreAndServerAndTurningOffStopsThem() throws Exception {
        assertTrue(PinkyAccessibilityService.running);
        assertNull(Core.error);
        assertNotNull(StandInCore.current());
        Client computer = new Client(2000);
        assertTrue(computer.ok("{\"cmd\":\"subscribe\"}").has("kinds"));
        assertEquals("claim", new JSONObject(computer.next()).getString("event"));
        assertEquals(1, service.eventDispatcher.subscribers.size());

        service.onDestroy();
        // A null from next means the server closed this connection.
        assertNull(computer.next());
        assertFalse(PinkyAccessibilityService.running);
        assertNull(service.acceptServer);
        assertTrue(HostPhone.idleUntil(() -> service.eventDispatcher.subscribers.isEmpty(), 5000));
        try {
            new Client(null);
            fail("the server still accepts after onDestroy");
        } catch (IOException refused) {
        }
    }

    /**
     * Two windows are exposed: Pinky's own at layer 2 and a notes app at layer 1 holding an
     * editable title node, which set_text finds by its view id.
     */
    @Test
    public void serverAnswersEachRequestInOrderAndRefusesOtherUids() throws Exception {
        AccessibilityNodeInfo title = node("com.example.notes", "com.example.notes:id/title");
        title.setEditable(true);
        shadowOf(service).setWindows(Arrays.asList(
                window("app.pinky.companion", new Rect(0, 0, 1080, 200), 2),
                window("com.example.notes", new Rect(0, 0, 1080, 2400), 1, title)));
        // The app itself (null uid), uid 2000 and uid 0 are all accepted, so no constructor here
        // throws or times out.
        Client phone = new Client(null);
        Client computer = new Client(2000);
        Client root = new Client(0);

        // Two lines at once: two replies, in order.
        computer.send("{\"cmd\":\"status\"}\n{\"cmd\":\"displays\"}");
        JSONObject status = result(computer.next());
        assertEquals(1, status.getInt("protocol"));
        // The whole status object is the failure message, so a wrong count shows every field.
        assertEquals(status.toString(), 2, status.getInt("connections"));
        assertFalse(status.getBoolean("on_phone"));
        // Only display 0 is reported.
        assertEquals("[0]", result(computer.next()).getJSONArray("displays").toString());

        JSONObject claim = computer.ok("{\"cmd\":\"claim\",\"caller\":\"laptop\"}");
        assertEquals("computer", claim.getString("side"));
        assertEquals("laptop", claim.getString("caller"));

        // Both window packages appear, each carrying the display it is on.
        JSONArray apps = computer.ok("{\"cmd\":\"apps\"}").getJSONArray("apps");
        assertEquals(2, apps.length());
        assertEquals("com.example.notes", find(apps, "com.example.notes").getString("package"));
        assertEquals(0, find(apps, "app.pinky.companion").getInt("display"));
        // Labels come from the package manager in the background; the next scan carries them.
        assertTrue(HostPhone.idleUntil(() -> service.eventDispatcher.labels.labelCache.containsKey("app.pinky.companion"), 5000));
        // The expected label is whatever the package manager returns for this app, so the check
        // does not depend on a fixed text.
        String label = service.getPackageManager().getApplicationLabel(service.getApplicationInfo()).toString();
        assertEquals(label, find(computer.ok("{\"cmd\":\"apps\"}").getJSONArray("apps"), "app.pinky.companion").getString("label"));

        assertTrue(computer.ok("{\"cmd\":\"set_text\",\"view_id\":\"com.example.notes:id/title\",\"text\":\"Buy milk\"}").getBoolean("done"));
        // The first action performed on the title node carries the text the server passed as the
        // set-text argument.
        Bundle typed = shadowOf(title).getPerformedActionsWithArgs().get(0).second;
        assertEquals("Buy milk", typed.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE).toString());

        // Sent without reading, because the reply only comes once the dispatched gesture's
        // callback reports completion, which the test then triggers by hand.
        computer.send("{\"cmd\":\"gesture\",\"points\":[[500,1200]]}");
        assertTrue(HostPhone.idleUntil(() -> !shadowOf(service).getGesturesDispatched().isEmpty(), 5000));
        shadowOf(service).getGesturesDispatched().get(0).callback().onCompleted(shadowOf(service).getGesturesDispatched().get(0).description());
        assertTrue(result(computer.next()).getBoolean("completed"));
        assertTrue(computer.ok("{\"cmd\":\"wait_quiet\",\"quiet_ms\":50,\"timeout_ms\":2000}").getBoolean("quiet"));

        // Enabled from the app's own connection; root's status then reports it and the mode shared
        // preferences store it.
        JSONObject onPhone = phone.ok("{\"cmd\":\"on_phone\",\"enabled\":true}");
        assertTrue(onPhone.getBoolean("on_phone"));
        assertEquals("", onPhone.getString("core_error"));
        assertTrue(root.ok("{\"cmd\":\"status\"}").getBoolean("on_phone"));
        assertTrue(service.getSharedPreferences("mode", 0).getBoolean("on_phone", false));

        // A uid other than null, 0 or 2000 gets the reject bytes as one line (trimmed of its
        // newline), then end of stream.
        Client stranger = new Client(10123);
        assertEquals(new String(LocalControlServer.REJECT_BYTES, StandardCharsets.UTF_8).trim(), stranger.next());
        assertNull(stranger.next());
    }

    @Test
    public void windowEventsAndClaimChangesReachSubscribers() throws Exception {
        Client watcher = new Client(2000);
        Client phone = new Client(null);
        Client laptop = new Client(2000);
        // A subscribe without kinds answers with all six kinds, and a claim event comes first.
        assertEquals(6, watcher.ok("{\"cmd\":\"subscribe\"}").getJSONArray("kinds").length());
        assertEquals("claim", new JSONObject(watcher.next()).getString("event"));
        // This connection subscribes to claim only, so the window event below reaches the watcher
        // alone.
        phone.ok("{\"cmd\":\"subscribe\",\"kinds\":[\"claim\"]}");
        assertEquals("claim", new JSONObject(phone.next()).getString("event"));

        // The launcher activity opens.
        Context app = RuntimeEnvironment.getApplication();
        // Builds the app's launcher activity from its launch intent and reports it to the service
        // as an opened window; the event carries package, class and display 0.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = open(Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch));
        HostPhone.windowOpened(service, activity);
        JSONObject window = new JSONObject(watcher.next());
        assertEquals("window", window.getString("event"));
        assertEquals("app.pinky.companion", window.getString("package"));
        assertEquals(launch.getComponent().getClassName(), window.getString("class"));
        assertEquals(0, window.getInt("display"));

        // One client's claim is pushed to every claim subscriber, the app's own connection
        // included.
        laptop.ok("{\"cmd\":\"claim\",\"caller\":\"laptop\"}");
        for (Client subscriber : Arrays.asList(watcher, phone)) {
            JSONObject claim = new JSONObject(subscriber.next());
            assertEquals("claim", claim.getString("event"));
            assertEquals("computer", claim.getString("side"));
            assertEquals("laptop", claim.getString("caller"));
        }

        // Reset to 0 so the assertion proves the click event set lastInteractionMs to the current
        // elapsedRealtime.
        CompanionUtils.lastInteractionMs = 0;
        AccessibilityEvent click = new AccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED);
        click.setEventTime(SystemClock.uptimeMillis());
        service.onAccessibilityEvent(click);
        assertEquals(SystemClock.elapsedRealtime(), CompanionUtils.lastInteractionMs);
    }

    @Test
    public void contentComesInBatchesNoticesAreSplitAndDropsAreCounted() throws Exception {
        Client computer = new Client(2000);
        computer.ok("{\"cmd\":\"subscribe\",\"kinds\":[\"content\",\"toast\",\"notification\"]}");
        // After 300 ms of looper time the three content changes come out as one content event with
        // count 3; the window state change is not among the subscribed kinds.
        for (int i = 0; i < 3; i++) service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, "com.example.notes"));
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.example.notes"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        JSONObject content = new JSONObject(computer.next());
        assertEquals("content", content.getString("event"));
        assertEquals(3, content.getInt("count"));
        assertEquals("com.example.notes", content.getString("package"));

        // A notification-state event without parcelable data arrives as toast, one carrying a
        // Notification as notification, in that order.
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED, "com.example.notes"));
        AccessibilityEvent posted = event(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED, "com.example.notes");
        posted.setParcelableData(new Notification());
        service.onAccessibilityEvent(posted);
        assertEquals("toast", new JSONObject(computer.next()).getString("event"));
        assertEquals("notification", new JSONObject(computer.next()).getString("event"));

        // The client reads nothing while 3000 toasts come: the queue fills and drops the rest.
        for (int i = 0; i < 3000; i++) service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED, "com.example.notes"));
        // Reads at most 3000 lines and passes on the first dropped event with a positive count.
        for (int i = 0; i < 3000; i++) {
            JSONObject line = new JSONObject(computer.next());
            if (line.getString("event").equals("dropped")) {
                assertTrue(line.getInt("count") > 0);
                return;
            }
        }
        fail("no dropped line");
    }

    /**
     * The stub connection under id 4242 makes disableSelf only record the call; it is removed in
     * finally so later tests never see it.
     */
    @Test
    public void idleComputerModeTurnsTheServiceOffButNeverOnThePhone() throws Exception {
        AtomicBoolean disabled = new AtomicBoolean();
        // Points the service at the stub connection registered next.
        ReflectionHelpers.setField(service, "mConnectionId", 4242);
        // The system's side of disableSelf.
        AccessibilityInteractionClient.addConnection(4242, new IAccessibilityServiceConnection.Default() {
            @Override
            public void disableSelf() {
                disabled.set(true);
            }
        }, false);
        try {
            Client laptop = new Client(2000);
            laptop.ok("{\"cmd\":\"status\"}");
            // Eleven idle minutes with a computer client connected must not disable the service.
            idle(Duration.ofMinutes(11));
            assertFalse("turned off with a computer connected", disabled.get());
            laptop.close();
            // Waits until the server counts no remote client, so the next idle period starts with
            // only the app's connection.
            assertTrue(HostPhone.idleUntil(() -> service.acceptServer.countRemote() == 0, 5000));

            // With on_phone enabled, eleven idle minutes also leave the service on.
            Client phone = new Client(null);
            phone.ok("{\"cmd\":\"on_phone\",\"enabled\":true}");
            idle(Duration.ofMinutes(11));
            assertFalse("turned off on the phone", disabled.get());

            phone.ok("{\"cmd\":\"on_phone\",\"enabled\":false}");
            // 590 s then 20 s more: disabling must happen inside that window, after 590 s and by
            // 610 s of idle time once on_phone is off.
            idle(Duration.ofSeconds(590));
            assertFalse("turned off before idleDisableMs", disabled.get());
            idle(Duration.ofSeconds(20));
            assertTrue("still on after idleDisableMs without a computer", disabled.get());
        } finally {
            AccessibilityInteractionClient.removeConnection(4242);
        }
    }

    /**
     * The socket line uses the socket name and format arguments 1 and 0 while the service answers.
     */
    @Test
    public void mainActivityShowsTheServiceAndItsStatusAnswer() {
        MainActivity activity = open(Robolectric.buildActivity(MainActivity.class));
        assertEquals(activity.getString(R.string.status_service_on), activity.serviceView.getText().toString());
        String answering = activity.getString(R.string.status_socket_answering, "pinky_companion", 1, 0);
        // The idleUntil result is ignored; the assertEquals after it shows the actual text if the
        // wait ran out.
        HostPhone.idleUntil(() -> activity.socketView.getText().toString().equals(answering), 5000);
        assertEquals(answering, activity.socketView.getText().toString());

        // After onDestroy and 3 s of looper time the socket line switches to the closed text.
        service.onDestroy();
        idle(Duration.ofSeconds(3));
        String closed = activity.getString(R.string.status_socket_closed, "pinky_companion");
        HostPhone.idleUntil(() -> activity.socketView.getText().toString().equals(closed), 5000);
        assertEquals(closed, activity.socketView.getText().toString());
    }

    @Test
    public void errorsAreAnsweredWithTheirCodes() throws Exception {
        // Pinky's window spans y 2000 to 2400 at the top layer; the pill overlay covers x 800 to
        // 1000, y 100 to 200.
        shadowOf(service).setWindows(Arrays.asList(
                window("app.pinky.companion", new Rect(0, 2000, 1080, 2400), 2),
                window("com.example.notes", new Rect(0, 0, 1080, 2400), 1)));
        service.touchGuard.setOverlayBounds(Arrays.asList(new Rect(800, 100, 1000, 200)));
        Client computer = new Client(2000);
        Client laptop = new Client(2000);

        assertEquals("unknown_command", errorCode(computer.ask("{\"cmd\":\"fly\"}")));
        assertEquals("bad_request", errorCode(computer.ask("not json")));
        // On the pill's bounds, and on a window of Pinky's own.
        assertEquals("own_ui", errorCode(computer.ask("{\"cmd\":\"gesture\",\"points\":[[100,500],[900,150]]}")));
        assertEquals("own_ui", errorCode(computer.ask("{\"cmd\":\"gesture\",\"points\":[[500,2200]]}")));
        // Neither refused gesture was dispatched.
        assertTrue(shadowOf(service).getGesturesDispatched().isEmpty());

        // Once laptop holds the claim, another uid-2000 client's gesture is refused with code
        // claimed and the holder's caller name.
        laptop.ok("{\"cmd\":\"claim\",\"caller\":\"laptop\"}");
        JSONObject claimed = computer.ask("{\"cmd\":\"gesture\",\"points\":[[500,500]]}").getJSONObject("error");
        assertEquals("claimed", claimed.getString("code"));
        assertEquals("laptop", claimed.getString("caller"));
    }

    // --- helpers ---

    private <A extends Activity> A open(ActivityController<A> screen) {
        // Recorded before setup so turnOffService tears the screen down even when a later
        // assertion fails.
        screens.add(screen);
        return screen.setup().get();
    }

    /**
     * Advances the main looper clock by d, running every task that falls due.
     */
    private static void idle(Duration d) {
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }

    /**
     * Fails with the raw line as message when ok is false, else returns the result object.
     */
    private static JSONObject result(String line) throws Exception {
        JSONObject reply = new JSONObject(line);
        assertTrue(line, reply.getBoolean("ok"));
        return reply.getJSONObject("result");
    }

    private static String errorCode(JSONObject reply) throws Exception {
        assertFalse(reply.getBoolean("ok"));
        return reply.getJSONObject("error").getString("code");
    }

    /**
     * Throws an AssertionError naming the package and the whole array when no entry matches.
     */
    private static JSONObject find(JSONArray apps, String pkg) throws Exception {
        for (int i = 0; i < apps.length(); i++) {
            if (apps.getJSONObject(i).getString("package").equals(pkg)) return apps.getJSONObject(i);
        }
        throw new AssertionError(pkg + " not in " + apps);
    }

    /**
     * Stamped with uptimeMillis, the clock the service's events use here.
     */
    private static AccessibilityEvent event(int type, String pkg) {
        AccessibilityEvent e = new AccessibilityEvent(type);
        e.setPackageName(pkg);
        e.setEventTime(SystemClock.uptimeMillis());
        return e;
    }

    private static AccessibilityNodeInfo node(String pkg, String viewId) {
        AccessibilityNodeInfo n = AccessibilityNodeInfo.obtain();
        n.setPackageName(pkg);
        n.setViewIdResourceName(viewId);
        return n;
    }

    /**
     * The root node carries the package and the given children; the window is typed as an
     * application window with the given bounds and layer.
     */
    private static AccessibilityWindowInfo window(String pkg, Rect bounds, int layer, AccessibilityNodeInfo... children) {
        AccessibilityNodeInfo root = node(pkg, null);
        for (AccessibilityNodeInfo child : children) shadowOf(root).addChild(child);
        AccessibilityWindowInfo w = AccessibilityWindowInfo.obtain();
        shadowOf(w).setRoot(root);
        shadowOf(w).setType(AccessibilityWindowInfo.TYPE_APPLICATION);
        shadowOf(w).setBoundsInScreen(bounds);
        shadowOf(w).setLayer(layer);
        return w;
    }

    /** A client on "pinky_companion": uid null is the app itself, else the uid the server sees. */
    final class Client implements Closeable {
        /**
         * One socket per client; out and in wrap its streams as UTF-8.
         */
        final LocalSocket socket = new LocalSocket();
        final Writer out;
        final BufferedReader in;

        Client(Integer uid) throws IOException {
            LocalControlServer server = service.acceptServer;
            // Read before connecting so the wait can see this connection added; 0 when the server
            // is gone, where connect then throws.
            int before = server == null ? 0 : server.clients.size();
            // The shadow server socket reports this uid for the next accepted peer, and the wait
            // below needs it back to null, meaning it was taken.
            ShadowLocalServerSocket.nextPeerUid = uid;
            socket.connect(new LocalSocketAddress("pinky_companion"));
            out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            clients.add(this);
            // Accepted (or refused) before the next client connects.
            boolean refused = uid != null && uid != 0 && uid != 2000;
            assertTrue("not accepted: uid " + uid + ", " + before + " clients before",
                    HostPhone.idleUntil(() -> ShadowLocalServerSocket.nextPeerUid == null
                    && (refused || server.clients.size() > before), 5000));
        }

        /**
         * Appends the newline that ends each request and flushes so the server sees it at once.
         */
        void send(String lines) throws IOException {
            out.write(lines + "\n");
            out.flush();
        }

        /** The next line, running the main looper meanwhile; null at the end. */
        String next() throws Exception {
            // A buffered line is read directly; otherwise readLine runs on a READERS thread while
            // idleUntil keeps the looper moving, failing after 8000 if nothing arrives.
            if (in.ready()) return in.readLine();
            Future<String> line = READERS.submit(in::readLine);
            assertTrue("no line came", HostPhone.idleUntil(line::isDone, 8000));
            return line.get();
        }

        /**
         * Returns the whole reply, error or not; ok instead unwraps the result and asserts
         * success.
         */
        JSONObject ask(String request) throws Exception {
            send(request);
            return new JSONObject(next());
        }

        JSONObject ok(String request) throws Exception {
            send(request);
            return result(next());
        }

        /**
         * IOException is ignored, since teardown closes every client, including refused and
         * already closed ones.
         */
        @Override
        public void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
