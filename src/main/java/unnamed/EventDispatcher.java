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

/**
 * Fans event records out to subscriber queues and keeps per-display activity times.
 */
public final class EventDispatcher {
    public final DisplayWindowTracker windows;
    /**
     * Event kinds known here; WINDOW_KINDS is a subset of them.
     */
    public static final Set<String> ALL_KINDS = CompanionUtils.setOf(new String[]{"window", "windows", "content", "toast", "notification", "claim"});
    public static final Set<String> WINDOW_KINDS = CompanionUtils.setOf(new String[]{"window", "toast", "notification"});
    public final LabelScheduler labels;
    public final ConcurrentHashMap<Integer, Long> lastEventByDisplay = new ConcurrentHashMap<>();
    public final CopyOnWriteArrayList<EventQueue> subscribers = new CopyOnWriteArrayList<>();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final HashMap contentStats = new HashMap<>();
    public final HashMap displayActivity = new HashMap<>();
    public final HashMap pendingByDisplay = new HashMap<>();
    /** Package to the display of its app window, as the last window scan found it. */
    public final ConcurrentHashMap<String, Integer> counts = new ConcurrentHashMap<>();
    public volatile long lastAnyEventMs = 0;

    public EventDispatcher(LabelScheduler labelScheduler, DisplayWindowTracker displayWindowTracker) {
        this.labels = labelScheduler;
        this.windows = displayWindowTracker;
    }

    /**
     * Returns the builder still open, so callers can add fields before broadcastEvent closes it.
     */
    public static JsonBuilder buildEventRecord(String str, AccessibilityEvent accessibilityEvent, int i) {
        JsonBuilder jsonBuilder = new JsonBuilder();
        jsonBuilder.open();
        jsonBuilder.name("event");
        jsonBuilder.stringValue(str);
        // Converts the event's uptime stamp into wall-clock time.
        long time = System.currentTimeMillis() - (SystemClock.uptimeMillis() - accessibilityEvent.getEventTime());
        // Example: wall clock 10,000 ms, uptime 5,000 ms and event at uptime 4,800 ms give 9,800.
        jsonBuilder.name("time");
        jsonBuilder.longValue(time);
        jsonBuilder.field("package", accessibilityEvent.getPackageName());
        jsonBuilder.name("display");
        jsonBuilder.longValue(i);
        return jsonBuilder;
    }

    /**
     * Bit 2 of i drops the single target, so every subscriber gets the claim; bit 4 drops the
     * queue marked as stopped.
     */
    public static void deliverClaim(EventDispatcher eventDispatcher, Origin taskOrigin, EventQueue eventQueue, EventQueue eventQueue2, int i) {
        if ((i & 2) != 0) {
            eventQueue = null;
        }
        if ((i & 4) != 0) {
            eventQueue2 = null;
        }
        String buildClaimRecord = buildClaimRecord(taskOrigin, false);
        // With a target, only that queue is considered.
        for (EventQueue eventQueue3 : (Iterable<EventQueue>) (eventQueue != null ? CompanionUtils.singletonListOf(eventQueue) : eventDispatcher.subscribers)) {
            if (eventQueue3.allowsAction("claim", -1)) {
                // Only the queue equal to eventQueue2 gets a record with "stopped": true; the
                // others share one string.
                String buildClaimRecord2 = eventQueue3 == eventQueue2 ? buildClaimRecord(taskOrigin, true) : buildClaimRecord;
                // Stopped queues are skipped; a full queue drops the record and counts the drop in
                // its sequence.
                if (!eventQueue3.stopped && !eventQueue3.pending.offer(buildClaimRecord2)) {
                    eventQueue3.sequence.incrementAndGet();
                }
            }
        }
    }

    public static String buildClaimRecord(Origin taskOrigin, boolean z) {
        JsonBuilder jsonBuilder = new JsonBuilder();
        jsonBuilder.open();
        jsonBuilder.name("event");
        jsonBuilder.stringValue("claim");
        long currentTimeMillis = System.currentTimeMillis();
        jsonBuilder.name("time");
        jsonBuilder.longValue(currentTimeMillis);
        jsonBuilder.name("display");
        // Claims belong to no display, so -1 is written.
        jsonBuilder.longValue(-1L);
        if (taskOrigin != null) {
            taskOrigin.writeTo(jsonBuilder);
        }
        if (z) {
            jsonBuilder.booleanField("stopped", true);
        }
        jsonBuilder.close();
        return jsonBuilder.out.toString();
    }

    /**
     * From API 33 the event names its display; below that, or when it reports -1, the display is
     * looked up from the window id.
     */
    public final int displayIdOf(AccessibilityEvent accessibilityEvent) {
        if (Build.VERSION.SDK_INT >= 33) {
            int displayId = accessibilityEvent.getDisplayId();
            if (displayId != -1) {
                return displayId;
            }
        }
        DisplayWindowTracker displayWindowTracker = this.windows;
        return displayWindowTracker.displayOfWindow(accessibilityEvent.getWindowId());
    }

    /**
     * Closes the builder, so nothing may be written to it afterwards. Every non-stopped subscriber
     * that allows the kind and display is offered the same string.
     */
    public final void broadcastEvent(String str, int i, JsonBuilder jsonBuilder) {
        jsonBuilder.close();
        String jsonBuilder2 = jsonBuilder.out.toString();
        Iterator<EventQueue> it = this.subscribers.iterator();
        while (it.hasNext()) {
            EventQueue next = it.next();
            if (next.allowsAction(str, i) && !next.stopped) {
                if (!next.pending.offer(jsonBuilder2)) {
                    next.sequence.incrementAndGet();
                }
            }
        }
    }

    /**
     * Emits one combined "content" record for the snapshot and resets its count; a snapshot with
     * count 0 emits nothing.
     */
    public final void flushContentEvents(int i, StatSnapshot statSnapshot) {
        if (statSnapshot.index == 0) {
            return;
        }
        JsonBuilder jsonBuilder = new JsonBuilder();
        jsonBuilder.open();
        jsonBuilder.name("event");
        jsonBuilder.stringValue("content");
        long startMs = statSnapshot.startMs;
        jsonBuilder.name("time");
        jsonBuilder.longValue(startMs);
        jsonBuilder.field("package", statSnapshot.label);
        jsonBuilder.name("display");
        jsonBuilder.longValue(i);
        int count = statSnapshot.index;
        jsonBuilder.name("count");
        jsonBuilder.longValue(count);
        // The count is reset before broadcasting; endMs records when this batch was flushed.
        statSnapshot.index = 0;
        statSnapshot.endMs = SystemClock.uptimeMillis();
        broadcastEvent("content", i, jsonBuilder);
    }

    /**
     * With null, returns the latest event time on any display. Otherwise returns the later of that
     * display's time and the time stored for -1, with 0 when absent; display 3 at 500 and -1 at
     * 700 give 700.
     */
    public final long lastEventTime(Integer num) {
        if (num == null) {
            return this.lastAnyEventMs;
        }
        ConcurrentHashMap<Integer, Long> concurrentHashMap = this.lastEventByDisplay;
        Long l = concurrentHashMap.get(num);
        long longValue = l != null ? l.longValue() : 0L;
        long j = 0;
        Long l2 = concurrentHashMap.get(-1);
        if (l2 != null) {
            j = l2.longValue();
        }
        return Math.max(longValue, j);
    }

    public final void recordDisplayActivity(int i) {
        // Uptime, not wall time, so values only compare with SystemClock.uptimeMillis().
        long uptimeMillis = SystemClock.uptimeMillis();
        this.lastAnyEventMs = uptimeMillis;
        this.lastEventByDisplay.put(Integer.valueOf(i), Long.valueOf(uptimeMillis));
    }

    /**
     * True when any subscriber lists the command; false when there are no subscribers.
     */
    public final boolean hasWaiterFor(String str) {
        CopyOnWriteArrayList<EventQueue> copyOnWriteArrayList = this.subscribers;
        if (!(copyOnWriteArrayList == null || copyOnWriteArrayList.isEmpty())) {
            Iterator<EventQueue> it = copyOnWriteArrayList.iterator();
            while (it.hasNext()) {
                if (it.next().allowedCommands.contains(str)) {
                    return true;
                }
            }
        }
        return false;
    }
}
