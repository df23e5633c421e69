package unnamed;

import android.accessibilityservice.GestureDescription;
import android.content.SharedPreferences;
import android.graphics.Path;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import app.pinky.companion.Core;
import app.pinky.companion.PinkyAccessibilityService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers the control server's request lines: {"cmd": name, ...} gives {"ok":true,"result":{...}}
 * or {"ok":false,"error":{"code","message"}}. Window walks run on the "pinky-a11y" threads.
 */
public final class RequestHandler {
    public static final int PROTOCOL = 1;
    /** The PinkyAccessibilityService. */
    public final Object target;
    public final LocalControlServer server;
    public final ExecutorService pool = Executors.newCachedThreadPool(new NamedThreadFactory(1));
    /** Uptime until which clicks and typing come from Pinky's own gesture or text, not the user. */
    public volatile long busyUntil;

    public RequestHandler(PinkyAccessibilityService target, LocalControlServer server) {
        this.target = target;
        this.server = server;
    }

    /** Returns the reply line and a Task to run once it is sent, or null. */
    public final Pair dispatch(String line, ClientConnection connection) {
        PinkyAccessibilityService service = (PinkyAccessibilityService) target;
        Task after = null;
        try {
            JSONObject request = new JSONObject(line);
            JSONObject result = new JSONObject();
            String cmd = request.optString("cmd");
            switch (cmd) {
                case "status":
                    // Connections other than the asking one.
                    result.put("protocol", PROTOCOL).put("connections", server.clients.size() - 1).put("on_phone", service.onPhone);
                    break;
                case "on_phone": {
                    boolean enabled = request.getBoolean("enabled");
                    service.onPhone = enabled;
                    ((SharedPreferences) new ServiceProvider(service, 3).run()).edit().putBoolean("on_phone", enabled).apply();
                    if (!enabled) {
                        // Computer mode's idle time starts now.
                        ElapsedClock.lastActivityRealtime = SystemClock.elapsedRealtime();
                    }
                    service.mainHandler.post(new UiTask(enabled, service));
                    result.put("on_phone", enabled).put("core_error", Core.error == null ? "" : Core.error);
                    break;
                }
                case "subscribe": {
                    Set<String> kinds = new HashSet<>();
                    JSONArray names = request.optJSONArray("kinds");
                    if (names == null) {
                        kinds.addAll(EventDispatcher.ALL_KINDS);
                    }
                    for (int i = 0; names != null && i < names.length(); i++) {
                        String kind = names.getString(i);
                        if (!EventDispatcher.ALL_KINDS.contains(kind)) {
                            throw new ApiException("bad_request", "unknown event kind: " + kind);
                        }
                        kinds.add(kind);
                    }
                    EventDispatcher events = service.eventDispatcher;
                    EventQueue queue = new EventQueue(events, connection, kinds, request.optInt("display", -1));
                    synchronized (server.lock) {
                        EventQueue previous = connection.subscriber;
                        if (previous != null) {
                            previous.stopped = true;
                            events.subscribers.remove(previous);
                        }
                        connection.subscriber = queue;
                        events.subscribers.add(queue);
                        // The new subscriber hears who drives now.
                        LocalControlServer.updateOrigin(server, connection, null, 2);
                    }
                    result.put("kinds", new JSONArray(kinds)).put("display", queue.display);
                    after = new MultiTask(5, queue);
                    break;
                }
                case "claim": {
                    Origin origin;
                    synchronized (server.lock) {
                        ClientConnection previous = server.activeClient;
                        server.activeClient = connection;
                        server.caller = request.optString("caller");
                        // A client that held the claim before hears it was stopped.
                        LocalControlServer.updateOrigin(server, null, previous == connection ? null : previous, 1);
                        origin = server.computeOrigin(null);
                    }
                    result.put("side", origin.side).put("caller", origin.caller);
                    break;
                }
                case "displays":
                    result.put("displays", new JSONArray((List) onPool(new MultiTask(7, this))));
                    break;
                case "gesture": {
                    int display = request.optInt("display", 0);
                    JSONArray path = request.getJSONArray("points");
                    ArrayList<Point> points = new ArrayList<>();
                    Path stroke = new Path();
                    for (int i = 0; i < path.length(); i++) {
                        JSONArray xy = path.getJSONArray(i);
                        Point point = new Point(xy.getInt(0), xy.getInt(1));
                        points.add(point);
                        if (i == 0) {
                            stroke.moveTo(point.x, point.y);
                        } else {
                            stroke.lineTo(point.x, point.y);
                        }
                    }
                    if (points.isEmpty()) {
                        throw new ApiException("bad_request", "a gesture needs points");
                    }
                    checkDisplay(display);
                    checkClaim(connection);
                    service.touchGuard.assertNotOwnUi(points, display);
                    long duration = request.optLong("duration_ms", points.size() == 1 ? 50L : 300L);
                    GestureDescription.Builder builder = new GestureDescription.Builder()
                            .addStroke(new GestureDescription.StrokeDescription(stroke, 0L, duration));
                    if (display != 0) {
                        DisplayCompat.applyGestureDisplayId(builder, display);
                    }
                    BooleanHolder completed = new BooleanHolder();
                    CountDownLatch done = new CountDownLatch(1);
                    busyUntil = SystemClock.uptimeMillis() + duration + 1000L;
                    if (!service.dispatchGesture(builder.build(), new GestureCallback(completed, done), null)) {
                        throw new ApiException("gesture_failed", "the system refused the gesture");
                    }
                    done.await(duration + 5000L, TimeUnit.MILLISECONDS);
                    result.put("completed", completed.value);
                    break;
                }
                case "apps": {
                    // Scans the windows again (ServiceProvider 0 fills counts on the main thread),
                    // then waits for that post.
                    EventDispatcher events = service.eventDispatcher;
                    events.displayByPackage.clear();
                    pool.submit(new WorkRunnable(8, new ServiceProvider(service, 0))).get();
                    CountDownLatch posted = new CountDownLatch(1);
                    service.mainHandler.post(posted::countDown);
                    posted.await(2L, TimeUnit.SECONDS);
                    JSONArray apps = new JSONArray();
                    for (Map.Entry<String, Integer> app : events.displayByPackage.entrySet()) {
                        events.labels.enqueue(app.getKey());
                        Object label = events.labels.labelCache.get(app.getKey());
                        apps.put(new JSONObject().put("package", app.getKey()).put("display", app.getValue()).put("label", label == null ? "" : label));
                    }
                    result.put("apps", apps);
                    break;
                }
                case "set_text": {
                    String viewId = request.getString("view_id");
                    Bundle arguments = new Bundle();
                    arguments.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, request.getString("text"));
                    int display = request.optInt("display", 0);
                    checkDisplay(display);
                    checkClaim(connection);
                    AccessibilityNodeInfo field = (AccessibilityNodeInfo) onPool(() -> findNode(service, display, new MultiTask(10, viewId)));
                    if (field == null) {
                        throw new ApiException("not_found", "no editable field with the view id " + viewId);
                    }
                    busyUntil = SystemClock.uptimeMillis() + 1000L;
                    result.put("done", field.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, arguments));
                    break;
                }
                case "wait_quiet": {
                    // Waits until no event came for quiet_ms on the display (any display without
                    // one), at most timeout_ms.
                    Integer display = request.has("display") ? Integer.valueOf(request.getInt("display")) : null;
                    long quiet = request.optLong("quiet_ms", 500L);
                    long deadline = SystemClock.uptimeMillis() + request.optLong("timeout_ms", 5000L);
                    long idle;
                    while ((idle = SystemClock.uptimeMillis() - service.eventDispatcher.lastEventTime(display)) < quiet
                            && SystemClock.uptimeMillis() < deadline) {
                        Thread.sleep(Math.min(quiet - idle, 50L));
                    }
                    result.put("quiet", idle >= quiet).put("idle_ms", idle);
                    break;
                }
                default:
                    throw new ApiException("unknown_command", "unknown command: " + cmd);
            }
            return new Pair(new JSONObject().put("ok", true).put("result", result).toString(), after);
        } catch (ApiException e) {
            return new Pair(errorLine(e.code, e.getMessage(), e.fallback), null);
        } catch (JSONException e) {
            return new Pair(errorLine("bad_request", e.getMessage(), null), null);
        } catch (Exception e) {
            return new Pair(errorLine("failed", String.valueOf(e.getMessage() != null ? e.getMessage() : e), null), null);
        }
    }

    /** The fallback adds fields to the error object, such as the origin that holds the claim. */
    public static String errorLine(String code, String message, Callback fallback) {
        JsonBuilder json = new JsonBuilder();
        json.open();
        json.booleanField("ok", false);
        json.name("error");
        json.open();
        json.field("code", code);
        json.field("message", message);
        if (fallback != null) {
            fallback.handle(json);
        }
        json.close();
        json.close();
        return json.out.toString();
    }

    public static void checkDisplay(int display) throws ApiException {
        if (display != 0 && !DisplayWindowTracker.supportsAllDisplays()) {
            throw new ApiException("bad_display", "this phone has only display 0");
        }
    }

    /** Gestures and text are refused while another client holds the claim. */
    public final void checkClaim(ClientConnection connection) throws ApiException {
        Origin holder = server.computeOrigin(connection);
        if (holder != null && !holder.anonymous) {
            throw new ApiException("claimed", "the " + holder.side + " holds the claim", new MultiTask(6, holder));
        }
    }

    /** Runs the task on the pool's big-stack threads and waits for it. */
    public final Object onPool(Task task) throws Exception {
        try {
            return pool.submit((Callable<Object>) task::run).get();
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            throw cause instanceof Exception ? (Exception) cause : new RuntimeException(cause);
        }
    }

    /** The first node in the display's windows, topmost first, that the test accepts. */
    public static AccessibilityNodeInfo findNode(PinkyAccessibilityService service, int display, Callback test) {
        List<AccessibilityWindowInfo> windows = display == 0 ? service.getWindows() : service.getWindowsOnAllDisplays().get(display);
        for (int i = 0; windows != null && i < windows.size(); i++) {
            AccessibilityNodeInfo found = findNode(windows.get(i).getRoot(), test);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public static AccessibilityNodeInfo findNode(AccessibilityNodeInfo node, Callback test) {
        if (node == null) {
            return null;
        }
        if ((Boolean) test.handle(node)) {
            return node;
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            AccessibilityNodeInfo found = findNode(node.getChild(i), test);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
