/*
 * Fans accessibility-derived events out to subscriber queues as JSON strings. The record builders
 * produce a JsonBuilder or a string. broadcastEvent and deliverClaim then filter each EventQueue
 * by kind and display, skip stopped queues and offer the record, advancing the queue's sequence
 * when the offer fails. Separately, recordDisplayActivity and lastEventTime keep uptime stamps per
 * display, and key -1 acts as a stamp shared by every display. The subscriber list is
 * copy-on-write, so delivery loops iterate a snapshot while queues are added or removed.
 */
package unnamed;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.accessibility.AccessibilityEvent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class EventDispatcher {
    public final DisplayWindowTracker windows;
    /**
     * Event kind names; the window set below holds three of these same six names.
     */
    public static final Set<String> ALL_KINDS = CompanionUtils.setOf(new String[]{"window", "windows", "content", "toast", "notification", "claim"});
    public static final Set<String> WINDOW_KINDS = CompanionUtils.setOf(new String[]{"window", "toast", "notification"});
    public final LabelScheduler labels;
    /**
     * Uptime in ms of the last event for each display id; in lastEventTime the entry under -1
     * counts for every display.
     */
    public final ConcurrentHashMap<Integer, Long> lastEventByDisplay = new ConcurrentHashMap<>();
    public final CopyOnWriteArrayList<EventQueue> subscribers = new CopyOnWriteArrayList<>();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final HashMap contentStats = new HashMap<>();
    public final HashMap displayActivity = new HashMap<>();
    public final HashMap pendingByDisplay = new HashMap<>();
    /** Package to the display of its app window, as the last window scan found it. */
    public final ConcurrentHashMap<String, Integer> displayByPackage = new ConcurrentHashMap<>();
    /**
     * Uptime in ms of the most recent event on any display; it stays 0 until recordDisplayActivity
     * first runs.
     */
    public volatile long lastAnyEventMs = 0;

    public EventDispatcher(LabelScheduler labels, DisplayWindowTracker windows) {
        this.labels = labels;
        this.windows = windows;
    }

    /**
     * Leaves the builder open so callers can append fields, and broadcastEvent closes it. Worked
     * time conversion: wall clock 1,000,000, uptime 50,000 and an event at uptime 49,800 give time
     * 999,800.
     */
    public static JsonBuilder buildEventRecord(String kind, AccessibilityEvent event, int display) {
        JsonBuilder json = new JsonBuilder();
        json.open();
        json.name("event");
        json.stringValue(kind);
        // Converts the event's uptime stamp into wall-clock time.
        long time = System.currentTimeMillis() - (SystemClock.uptimeMillis() - event.getEventTime());
        json.name("time");
        json.longValue(time);
        json.field("package", event.getPackageName());
        json.name("display");
        json.longValue(display);
        return json;
    }

    /**
     * Bit 2 of flags drops the single target, so every subscriber gets the claim; bit 4 drops the
     * queue marked as stopped.
     */
    public static void deliverClaim(EventDispatcher dispatcher, Origin origin, EventQueue target, EventQueue stoppedQueue, int flags) {
        if ((flags & 2) != 0) {
            target = null;
        }
        if ((flags & 4) != 0) {
            stoppedQueue = null;
        }
        // Built once and reused for every queue that doesn't need the stopped flag.
        String shared = buildClaimRecord(origin, false);
        // With a target, only that queue is considered; otherwise every subscriber is, each
        // filtered by whether it allows "claim" on display -1.
        for (EventQueue queue : (Iterable<EventQueue>) (target != null ? CompanionUtils.singletonListOf(target) : dispatcher.subscribers)) {
            if (queue.allowsAction("claim", -1)) {
                // Only the queue equal to stoppedQueue gets a record with "stopped": true; the
                // others share one string.
                String record = queue == stoppedQueue ? buildClaimRecord(origin, true) : shared;
                // Stopped queues are skipped; a full queue drops the record and counts the drop in
                // its sequence.
                if (!queue.stopped && !queue.pending.offer(record)) {
                    queue.sequence.incrementAndGet();
                }
            }
        }
    }

    /**
     * Stamps the current wall-clock time and display -1 (no single display), then lets the origin
     * add its own fields when one is given.
     */
    public static String buildClaimRecord(Origin origin, boolean stopped) {
        JsonBuilder json = new JsonBuilder();
        json.open();
        json.name("event");
        json.stringValue("claim");
        long now = System.currentTimeMillis();
        json.name("time");
        json.longValue(now);
        json.name("display");
        json.longValue(-1L);
        if (origin != null) {
            origin.writeTo(json);
        }
        if (stopped) {
            json.booleanField("stopped", true);
        }
        json.close();
        return json.out.toString();
    }

    /**
     * On API 33 and later the event's own display id is used unless it is -1; otherwise, and on
     * older releases, the window tracker maps the event's window id to a display.
     */
    public final int displayIdOf(AccessibilityEvent event) {
        if (Build.VERSION.SDK_INT >= 33) {
            int displayId = event.getDisplayId();
            if (displayId != -1) {
                return displayId;
            }
        }
        DisplayWindowTracker windows = this.windows;
        return windows.displayOfWindow(event.getWindowId());
    }

    /**
     * Closes the builder, so nothing may be written to it afterwards. Every non-stopped subscriber
     * that allows the kind and display is offered the same string.
     */
    public final void broadcastEvent(String kind, int display, JsonBuilder jsonBuilder) {
        jsonBuilder.close();
        String record = jsonBuilder.out.toString();
        Iterator<EventQueue> it = this.subscribers.iterator();
        while (it.hasNext()) {
            EventQueue queue = it.next();
            if (queue.allowsAction(kind, display) && !queue.stopped) {
                if (!queue.pending.offer(record)) {
                    queue.sequence.incrementAndGet();
                }
            }
        }
    }

    /**
     * Turns a batch of content changes into one record whose time is the batch start and whose
     * count is the number gathered, so 5 changes since startMs give count 5. An empty batch sends
     * nothing.
     */
    public final void flushContentEvents(int display, StatSnapshot snapshot) {
        if (snapshot.count == 0) {
            return;
        }
        JsonBuilder json = new JsonBuilder();
        json.open();
        json.name("event");
        json.stringValue("content");
        long startMs = snapshot.startMs;
        json.name("time");
        json.longValue(startMs);
        json.field("package", snapshot.packageName);
        json.name("display");
        json.longValue(display);
        int count = snapshot.count;
        json.name("count");
        json.longValue(count);
        // The count is reset and endMs set before broadcasting, so the snapshot begins a fresh
        // batch.
        snapshot.count = 0;
        snapshot.endMs = SystemClock.uptimeMillis();
        broadcastEvent("content", display, json);
    }

    /**
     * Null asks for the newest stamp on any display. Otherwise the larger of the display's own
     * stamp and the shared -1 stamp wins, each 0 when absent: display 2 at 1000 and -1 at 1500
     * give 1500.
     */
    public final long lastEventTime(Integer display) {
        if (display == null) {
            return this.lastAnyEventMs;
        }
        ConcurrentHashMap<Integer, Long> times = this.lastEventByDisplay;
        Long time = times.get(display);
        long displayMs = time != null ? time.longValue() : 0L;
        long anyMs = 0;
        Long anyTime = times.get(-1);
        if (anyTime != null) {
            anyMs = anyTime.longValue();
        }
        return Math.max(displayMs, anyMs);
    }

    /**
     * Stamps with uptime, the same clock lastEventTime returns; passing -1 updates the shared
     * stamp that every display sees.
     */
    public final void recordDisplayActivity(int display) {
        long now = SystemClock.uptimeMillis();
        this.lastAnyEventMs = now;
        this.lastEventByDisplay.put(Integer.valueOf(display), Long.valueOf(now));
    }

    /**
     * True as soon as one subscriber lists the command among its allowed commands; no subscribers
     * gives false.
     */
    public final boolean hasWaiterFor(String command) {
        CopyOnWriteArrayList<EventQueue> queues = this.subscribers;
        if (!(queues == null || queues.isEmpty())) {
            Iterator<EventQueue> it = queues.iterator();
            while (it.hasNext()) {
                if (it.next().allowedCommands.contains(command)) {
                    return true;
                }
            }
        }
        return false;
    }
}
