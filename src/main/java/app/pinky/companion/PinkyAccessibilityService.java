package app.pinky.companion;

import android.accessibilityservice.AccessibilityService;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.accessibility.AccessibilityEvent;

import java.io.File;

import unnamed.CompanionUtils;
import unnamed.CoreClient;
import unnamed.CoreSubscriber;
import unnamed.DisplayWindowTracker;
import unnamed.ElapsedClock;
import unnamed.EventDispatcher;
import unnamed.FloatingButton;
import unnamed.IdleShutdownChecker;
import unnamed.JsonBuilder;
import unnamed.LabelScheduler;
import unnamed.LocalControlServer;
import unnamed.ModelCatalog;
import unnamed.PillOverlayManager;
import unnamed.ServiceProvider;
import unnamed.SessionTask;
import unnamed.StartGuard;
import unnamed.StatSnapshot;
import unnamed.Task;
import unnamed.ViewCallbacks;
import unnamed.WindowTouchGuard;
import unnamed.WorkRunnable;

/**
 * The accessibility service. Once the user turns it on it starts the core, serves the control
 * socket "pinky_companion" (the phone's core and computers over adb), streams window events to
 * subscribers and keeps agents off Pinky's own controls. In phone mode it also shows the pill;
 * in computer mode it turns itself off when no computer has been heard from for idleDisableMs.
 */
public final class PinkyAccessibilityService extends AccessibilityService
{
    /** True from onServiceConnected to onDestroy. */
    public static volatile boolean running = false;

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final DisplayWindowTracker windowTracker = new DisplayWindowTracker(this);
    public final EventDispatcher eventDispatcher = new EventDispatcher(new LabelScheduler(this), windowTracker);
    /** The own-UI guard; the pill, the approval card and the floating button report their bounds to it. */
    public final WindowTouchGuard touchGuard = new WindowTouchGuard(this);

    /** The server while the service runs; null once it stopped, which also ends the idle checks. */
    public volatile LocalControlServer acceptServer;
    /** Phone mode (set by on_phone): never turned off for idleness. */
    public volatile boolean onPhone;
    /** How long computer mode may go without a computer before the service turns itself off; 0 never. */
    public long idleDisableMs;

    private StartGuard startGuard;
    /** One StartGuard per service, made on first use. */
    public final Task startGuardTask = () -> {
        synchronized (this) {
            if (startGuard == null) {
                startGuard = (StartGuard) new ServiceProvider(this, 1).run();
            }
            return startGuard;
        }
    };

    private PillOverlayManager overlays;
    private CoreSubscriber subscription;
    private FloatingButton bubble;

    /** The floating button's tile and setting send BUBBLE after they change its file. */
    private final BroadcastReceiver bubbleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            applyBubble();
        }
    };

    @Override
    protected void onServiceConnected()
    {
        super.onServiceConnected();
        running = true;
        Core.instance.start(this);
        onPhone = ((SharedPreferences) new ServiceProvider(this, 3).run()).getBoolean("on_phone", false);
        idleDisableMs = ((SharedPreferences) new ServiceProvider(this, 2).run()).getLong("idle_disable_ms", 600000L);
        // The idle time counts from now, not from when the process started.
        ElapsedClock.lastActivityRealtime = SystemClock.elapsedRealtime();
        LocalControlServer server = new LocalControlServer(this);
        server.running = true;
        acceptServer = server;
        Thread thread = new Thread(new WorkRunnable(4, server), "pinky-server");
        thread.setDaemon(true);
        thread.start();
        mainHandler.postDelayed(new IdleShutdownChecker(this), 10000L);
        if (onPhone) {
            startBackgroundWork();
        }
        IntentFilter filter = new IntentFilter("app.pinky.companion.action.BUBBLE");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(bubbleReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(bubbleReceiver, filter);
        }
        applyBubble();
    }

    /** Shows the floating button while its file exists, and removes it otherwise. */
    private void applyBubble()
    {
        boolean on = new File(getFilesDir(), "floating_button").exists();
        if (on && bubble == null) {
            bubble = new FloatingButton(this);
            bubble.show();
        } else if (!on && bubble != null) {
            bubble.remove();
            bubble = null;
        }
    }

    /** The pill and the core's state (notifications, the schedules' alarm); runs on the main thread. */
    public void startBackgroundWork()
    {
        if (overlays != null || !(Boolean) new ServiceProvider(this, 4).run()) {
            return;
        }
        overlays = new PillOverlayManager(this, new ServiceProvider(this, 1));
        subscription = CoreClient.startSocket(this, new ViewCallbacks(overlays, 0), new ViewCallbacks(overlays, 3));
    }

    public void stopWorkers()
    {
        PillOverlayManager stopped = overlays;
        if (stopped == null) {
            return;
        }
        overlays = null;
        subscription.close();
        stopped.closed = true;
        stopped.handler.post(new SessionTask(stopped, 5));
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event)
    {
        int type = event.getEventType();
        LocalControlServer server = acceptServer;
        // A click or typing counts as the user's own unless Pinky's gesture or text caused it.
        if ((type & (AccessibilityEvent.TYPE_VIEW_CLICKED | AccessibilityEvent.TYPE_VIEW_LONG_CLICKED
                | AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED | AccessibilityEvent.TYPE_TOUCH_INTERACTION_START)) != 0
                && (server == null || event.getEventTime() > server.requestHandler.busyUntil)) {
            CompanionUtils.lastInteractionMs = SystemClock.elapsedRealtime();
        }
        EventDispatcher events = eventDispatcher;
        int display = events.displayIdOf(event);
        events.recordDisplayActivity(display);
        CharSequence source = event.getPackageName();
        String pkg = source == null ? "" : source.toString();
        String kind;
        switch (type) {
            case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED:
                kind = "window";
                break;
            case AccessibilityEvent.TYPE_WINDOWS_CHANGED:
                kind = "windows";
                break;
            case AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED:
                kind = "content";
                break;
            case AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED:
                kind = event.getParcelableData() instanceof Notification ? "notification" : "toast";
                break;
            default:
                return;
        }
        if (type != AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED) {
            PillOverlayManager shown = overlays;
            // The pill hides while Pinky's own screens are in front.
            if (shown != null && type != AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED) {
                shown.handler.post(shown.refreshTask);
            }
            if (EventDispatcher.WINDOW_KINDS.contains(kind)) {
                events.labels.enqueue(pkg);
            }
        }
        if (!events.hasWaiterFor(kind)) {
            return;
        }
        if (type == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED) {
            // Content changes come in bursts: one "content" line per package and display every 250 ms.
            StatSnapshot batch = (StatSnapshot) events.pendingByDisplay.get(display);
            if (batch == null) {
                batch = new StatSnapshot();
                events.pendingByDisplay.put(display, batch);
            }
            if (batch.count > 0 && !pkg.equals(batch.packageName)) {
                events.flushContentEvents(display, batch);
            }
            if (batch.count++ == 0) {
                batch.startMs = System.currentTimeMillis() - (SystemClock.uptimeMillis() - event.getEventTime());
                batch.packageName = pkg;
                StatSnapshot flushed = batch;
                mainHandler.postDelayed(() -> events.flushContentEvents(display, flushed), 250L);
            }
            return;
        }
        JsonBuilder record = EventDispatcher.buildEventRecord(kind, event, display);
        if (type != AccessibilityEvent.TYPE_WINDOWS_CHANGED) {
            record.field("class", event.getClassName());
            record.field("text", ModelCatalog.describeEvent(event));
        }
        events.broadcastEvent(kind, display, record);
    }

    @Override
    public void onInterrupt()
    {
    }

    @Override
    public void onDestroy()
    {
        running = false;
        LocalControlServer server = acceptServer;
        acceptServer = null;
        if (server != null) {
            server.stop();
        }
        // Drops the idle check, pending content batches and mode switches.
        mainHandler.removeCallbacksAndMessages(null);
        eventDispatcher.labels.executor.shutdownNow();
        stopWorkers();
        if (bubble != null) {
            bubble.remove();
            bubble = null;
        }
        try {
            unregisterReceiver(bubbleReceiver);
        } catch (IllegalArgumentException notRegistered) {
        }
        super.onDestroy();
    }
}
