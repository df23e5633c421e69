/*
 * Drives the companion's on-screen overlays from state snapshots: a draggable pill that shows the
 * agent session's status, a bottom card that asks the user to answer a pending need, and a
 * floating agent window for background mode. applyState is the entry point; it picks a pill mode,
 * shows or drops the card, builds or removes the floating window, and starts or stops network
 * discovery for the shell setting. Every overlay is added as an accessibility overlay whose title
 * is this app's package name. Each visible overlay's screen rectangle is published to the
 * service's touch guard through updateTouchRegions after every show, hide or move. Timed work
 * (auto-collapse, end-status hide, layout publish, shell retry) is posted as SessionTask runnables
 * on one main-thread handler, so callers are expected to run on the main thread.
 */
package unnamed;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.pinky.companion.PinkyAccessibilityService;
import app.pinky.companion.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds at most one pill and one approval card at a time. A null field means that overlay is down,
 * and each show method builds its view lazily on first use.
 */
public final class PillOverlayManager {
    /**
     * Supplies the context, the window list for foreground and window checks, and the touch guard
     * that receives overlay bounds.
     */
    public final PinkyAccessibilityService service;
    public final ServiceProvider controller;
    public final WindowManager windowManager;
    /**
     * Bound to the main looper, so every delayed task and every view update runs on the UI thread.
     */
    public final Handler handler;
    /**
     * Display density, read once at construction and used by dp and roundedBackground to scale
     * sizes.
     */
    public final float density;

    /** The pill; null while it is down. */
    public OverlayHolder pill;
    /** The card for the first pending need. */
    public OverlayHolder approvalCard;
    /**
     * Id of the need whose buttons the card currently shows; showApproval rebuilds the buttons
     * only when a need arrives with a different id.
     */
    public String lastApprovalId;

    /** Key of the ended session last shown on the pill. */
    public String lastTaskKey;

    /** Delayed hide of the end status. */
    public SessionTask hideTask;

    /** This app is in the foreground, so the pill is hidden. */
    public boolean obscured;

    /** Set once the pill has been moved, so the touch regions also cover its placed bounds. */
    public boolean repositioning;

    /** Collapse-to-a-dot after idle. */
    public final SessionTask idleHideTask = new SessionTask(this, 1);

    /** Publish the pill's position the moment a move settles. */
    public final SessionTask layoutTask = new SessionTask(this, 2);

    /**
     * The "pill" preferences file. computePlacement reads the x and y screen fractions from it.
     */
    public final SharedPreferences prefs;

    public final SessionTask refreshTask = new SessionTask(this, 3);

    /** Floating agent window for background mode. */
    public final PinkyOverlay floatingWindow;

    /** Discovery of the adb daemon's TLS connect service while the shell setting is on. */
    public NsdDiscovery adbDiscovery;

    /**
     * Last shell port taken from state; setShellPort compares against it, so it reports only real
     * changes.
     */
    public int shellPort;
    /**
     * -1 means no port has been discovered for the current discovery run; it is reset whenever
     * discovery stops or restarts.
     */
    public int discoveredPort = -1;

    /** Retries for a daemon that is not up when the setting turns on. */
    public final SessionTask shellRetryTask = new SessionTask(this, 4);

    public boolean closed; // never shows another overlay once shut down

    /**
     * Only captures services and builds the floating window object; no overlay is shown until
     * applyState or a show method runs.
     */
    public PillOverlayManager(PinkyAccessibilityService service, ServiceProvider controller) {
        this.service = service;
        this.controller = controller;
        windowManager = service.getSystemService(WindowManager.class);
        handler = new Handler(Looper.getMainLooper());
        density = service.getResources().getDisplayMetrics().density;
        prefs = service.getSharedPreferences("pill", Context.MODE_PRIVATE);
        floatingWindow = new PinkyOverlay(service, this, new ViewCallbacks(this, 4));
    }

    /**
     * Reports whether this app's own window is on top. The pill checks this so it can stay hidden
     * behind the app. Any failure, including getWindows throwing, counts as not in the foreground.
     */
    public boolean isAppForeground() {
        List<AccessibilityWindowInfo> windows;
        try {
            windows = service.getWindows();
        } catch (Exception ignored) {
            return false;
        }
        try {
            // The highest-layer application window is the foreground app.
            List<AccessibilityWindowInfo> appWindows = new ArrayList<>();
            // Only application windows are considered, so system bars and overlays, this app's own
            // pill included, never win the top-layer check.
            for (AccessibilityWindowInfo w : windows) {
                if (w.getType() == AccessibilityWindowInfo.TYPE_APPLICATION) {
                    appWindows.add(w);
                }
            }
            AccessibilityWindowInfo top = null;
            Iterator<AccessibilityWindowInfo> it = appWindows.iterator();
            // Picks the window with the largest layer. On a tie the first one in list order is
            // kept, because the comparison is strict.
            if (it.hasNext()) {
                top = it.next();
                int topLayer = top.getLayer();
                while (it.hasNext()) {
                    AccessibilityWindowInfo w = it.next();
                    int layer = w.getLayer();
                    if (topLayer < layer) {
                        top = w;
                        topLayer = layer;
                    }
                }
            }
            String pkg = null;
            if (top != null) {
                AccessibilityNodeInfo root = top.getRoot();
                if (root != null) {
                    CharSequence pkgName = root.getPackageName();
                    pkg = pkgName != null ? pkgName.toString() : null;
                }
            }
            // Matches by package name only. If there are no application windows or the root is
            // unavailable, pkg stays null and the result is false.
            return CompanionUtils.equalsNullSafe(pkg, service.getPackageName());
        } catch (Exception ignored) {
            return false;
        } finally {
            // Below API 33 the window infos are pooled objects and must be recycled. This runs in
            // finally, so it happens on both the return and the exception path.
            if (Build.VERSION.SDK_INT < 33) {
                for (AccessibilityWindowInfo w : windows) w.recycle();
            }
        }
    }

    /** Window gravity for a screen side, anchored to the top. */
    public static int gravityFor(Alignment side) {
        // Only the horizontal part varies; vertical is always TOP, and placement y is measured
        // down from the top edge. Any other Alignment value throws CoreException.
        int horizontal;
        switch (side) {
            case CENTER:
                horizontal = Gravity.CENTER_HORIZONTAL;
                break;
            case RIGHT:
                horizontal = Gravity.RIGHT;
                break;
            case LEFT:
                horizontal = Gravity.LEFT;
                break;
            default:
                throw new CoreException();
        }
        return Gravity.TOP | horizontal;
    }

    /** Filter touches that arrive while obscured, on the view and its whole subtree. */
    public static void hardenTouches(View view) {
        // Recurses over the children present at call time only. Views added to a group later are
        // not covered, which is why createActionButton hardens each button it makes.
        view.setFilterTouchesWhenObscured(true);
        if (Build.VERSION.SDK_INT >= 34) {
            ViewUtils.setDataSensitive(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            int count = group.getChildCount();
            for (int i = 0; i < count; i++) {
                View child = group.getChildAt(i);
                hardenTouches(child);
            }
        }
    }

    /** Add `holder`'s root as an accessibility overlay at the given gravity and offsets. */
    public WindowManager.LayoutParams addOverlay(OverlayHolder holder, int gravity, int width, int y, int x) {
        View root = holder.root;
        hardenTouches(root);
        // Height always wraps content, while the width is passed in (-2 for the pill, screen width
        // minus 24dp for the card). NOT_FOCUSABLE keeps the key focus with the app underneath, and
        // LAYOUT_IN_SCREEN lets y be measured from the physical top.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(width, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
        params.gravity = gravity;
        params.x = x;
        params.y = y;
        // The title is the package name; countOwnWindows identifies this app's overlays by that
        // title.
        params.setTitle(service.getPackageName());
        // The listener is attached before addView, so the first layout pass after attaching is
        // also observed.
        root.addOnLayoutChangeListener(new LayoutChangeListener(1, this));
        // A failed add is only logged, and the params are still returned. Callers store them, so a
        // later updateViewLayout or removal on that root will also fail and be swallowed.
        try {
            windowManager.addView(root, params);
        } catch (Exception e) {
            Log.e("PinkyOverlays", "could not show an overlay", e);
        }
        return params;
    }

    /** Collapse the pill after a moment of quiet, if it can be collapsed. */
    public void scheduleAutoHide() {
        // Any pending collapse is dropped first, so every call restarts the 4-second timer rather
        // than stacking timers.
        handler.removeCallbacks(idleHideTask);
        OverlayHolder p = pill;
        // A collapse is scheduled only for an expanded, visible pill that is not being dragged;
        // collapsed means the dot shows.
        if (p != null && !obscured && !p.collapsed && !p.isDragging) {
            AgentKind st = p.state;
            // The ENDED state is left alone because it has its own 8-second hideTask, posted by
            // applyState.
            if (st != null && st != AgentKind.ENDED) handler.postDelayed(idleHideTask, 4000);
        }
    }

    /**
     * Looks up a framework dimension by name and returns 0 when the platform has no such resource,
     * so callers fall back to their dp margins alone.
     */
    public int getSystemDimen(String name) {
        Context ctx = service;
        int id = ctx.getResources().getIdentifier(name, "dimen", "android");
        if (id == 0) return 0;
        return ctx.getResources().getDimensionPixelSize(id);
    }

    /** Take the pill down. */
    public void hideAll() {
        // Cancels the pending end-status hide and the collapse timer before removing the view, so
        // neither fires on a pill that is gone.
        if (hideTask != null) handler.removeCallbacks(hideTask);
        hideTask = null;
        handler.removeCallbacks(idleHideTask);
        OverlayHolder p = pill;
        if (p != null) {
            // The pulse repeats forever, so it must be cancelled here or it would keep animating a
            // detached dot.
            ValueAnimator pulse = p.pulseAnimator;
            if (pulse != null) pulse.cancel();
        }
        // removeOverlay ignores null, so calling hideAll with no pill only republishes the touch
        // regions.
        removeOverlay(pill);
        pill = null;
        updateTouchRegions();
    }

    /** Move the window and republish the touch regions. */
    public void applyPlacement(OverlayHolder holder, Spot placement) {
        WindowManager.LayoutParams params = holder.layoutParams;
        if (params == null) return;
        // Gravity and offsets are applied together, because the meaning of x depends on the side
        // (see getBounds).
        params.gravity = gravityFor(placement.side);
        params.x = placement.x;
        params.y = placement.y;
        try {
            windowManager.updateViewLayout(holder.root, params);
        } catch (Exception ignored) {
        }
        // From here on, updateTouchRegions also reports the params-based bounds, to cover the
        // period while the window moves to its new spot.
        repositioning = true;
        updateTouchRegions();
        // Debounced: each call removes the pending task, so a run of moves within 150 ms posts
        // layoutTask only once, 150 ms after the last move.
        handler.removeCallbacks(layoutTask);
        handler.postDelayed(layoutTask, 150);
    }

    /** Count this app's accessibility overlay windows. */
    public int countOwnWindows() {
        PinkyAccessibilityService svc = service;
        try {
            List<AccessibilityWindowInfo> list = svc.getWindows();
            if (list == null || list.isEmpty()) return 0;
            int count = 0;
            for (AccessibilityWindowInfo w : list) {
                if (w.getType() == AccessibilityWindowInfo.TYPE_ACCESSIBILITY_OVERLAY) {
                    CharSequence title = w.getTitle();
                    if (CompanionUtils.equalsNullSafe(title != null ? title.toString() : null, svc.getPackageName())) {
                        ++count;
                    }
                }
            }
            return count;
        } catch (Exception ignored) {
            return 0;
        }
    }

    /** The screen bounds the holder's layout params place it at, clamped to the screen. */
    public Rect getBounds(OverlayHolder holder) {
        WindowManager.LayoutParams params = holder.layoutParams;
        View root = holder.root;
        if (params == null) return null;
        // Any horizontal gravity other than CENTER_HORIZONTAL or RIGHT is treated as LEFT, where x
        // is already the distance from the left edge.
        int horiz = params.gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        Alignment side;
        switch (horiz) {
            case Gravity.CENTER_HORIZONTAL:
                side = Alignment.CENTER;
                break;
            case Gravity.RIGHT:
                side = Alignment.RIGHT;
                break;
            default:
                side = Alignment.LEFT;
                break;
        }
        Point realSize = getScreenSize();
        int x = params.x;
        int y = params.y;
        int width = root.getWidth();
        int height = root.getHeight();
        int screenWidth = realSize.x;
        int screenHeight = realSize.y;
        // Converts x to a left edge. On a 1080-wide screen with a 200-wide pill, CENTER x=100
        // gives 100+(880/2)=540, and RIGHT x=16 gives 1080-16-200=864.
        switch (side) {
            case CENTER:
                x = x + (screenWidth - width) / 2;
                break;
            case RIGHT:
                x = screenWidth - x - width;
        }
        // Both axes are clamped to [0, screen minus size], with max(0, ...) guarding views larger
        // than the screen; e.g. an x of 950 with width 200 on 1080 becomes 880, giving a right
        // edge of 1080.
        return new Rect(CompanionUtils.coerceIntIn(x, 0, Math.max(0, screenWidth - width)),
                CompanionUtils.coerceIntIn(y, 0, Math.max(0, screenHeight - height)),
                CompanionUtils.coerceIntIn(x, 0, Math.max(0, screenWidth - width)) + width,
                CompanionUtils.coerceIntIn(y, 0, Math.max(0, screenHeight - height)) + height);
    }

    /** Convert dp to pixels. */
    public int dp(int dp) {
        // Truncates toward zero; at density 2.75, dp(6) is 16.5 and becomes 16.
        return (int) (dp * density);
    }

    /** Remove the holder's view from the window manager, if there is one. */
    public void removeOverlay(OverlayHolder holder) {
        if (holder == null) return;
        try {
            // Removes the view synchronously. Errors, such as a view that was never attached, are
            // swallowed, so removal is idempotent.
            windowManager.removeViewImmediate(holder.root);
        } catch (Exception ignored) {
        }
    }

    /**
     * Called with each full state snapshot. Each section reacts only to what the snapshot holds,
     * so missing keys turn the related overlay off. Once closed is set, every later snapshot is
     * ignored.
     */
    public void applyState(JSONObject state) {
        try {
            if (closed) return;
            String agentKey = "agent";
            JSONObject agent = state.optJSONObject(agentKey);
            JSONObject computer = state.optJSONObject("computer");
            JSONArray needs = state.optJSONArray("needs");
            JSONObject need = null;
            // Only the first need is shown; any further needs wait until it leaves the array.
            if (needs != null && needs.length() > 0) need = needs.getJSONObject(0);

            // A running agent takes priority over a computer session. Clearing lastTaskKey lets
            // the end status show again when this run finishes.
            if (agent != null && agent.optBoolean("running")) {
                lastTaskKey = null;
                JSONObject latest = state.optJSONObject("task");
                String action = null;
                if (latest != null) {
                    JSONArray steps = latest.optJSONArray("steps");
                    if (steps != null) {
                        // optJSONObject returns null for index -1, so an empty steps array yields
                        // no action rather than an exception.
                        JSONObject lastStep = steps.optJSONObject(steps.length() - 1);
                        if (lastStep != null) {
                            Resources resources = service.getResources();
                            String taskState = latest.optString("state");
                            action = (String) DurationFormat.describeStep(resources, lastStep, true, taskState).first;
                            // An empty description is treated like a missing one, so the pill
                            // falls back to the starting text.
                            if (action.length() == 0) action = null;
                        }
                    }
                }
                String text = null;
                // Priority of the pill text: waiting on a need, then the last step's action, then
                // a generic starting line.
                if (need != null) text = service.getString(R.string.phone_pill_waiting);
                else if (action != null)
                    text = service.getString(R.string.phone_pill_working, action);
                else text = service.getString(R.string.phone_pill_starting);
                boolean waiting = need != null;
                showPill(text, AgentKind.TASK, waiting);
            } else if (computer != null) {
                if (agent != null)
                    lastTaskKey = agent.optString("task") + agent.optLong("seconds");
                String detail = service.getString(R.string.phone_pill_computer);
                boolean waiting = need != null;
                showPill(detail, computer.optBoolean("stoppable") ? AgentKind.COMPUTER : AgentKind.COMPUTER_UNSTOPPABLE, waiting);
            } else if (agent == null) {
                lastTaskKey = null;
                hideAll();
            } else {
                // The session key is the task string followed by the seconds count, e.g. task "t1"
                // with 42 seconds gives "t142"; a new key means a session ended that has not been
                // shown yet.
                String key = agent.optString("task") + agent.optLong("seconds");
                if (!CompanionUtils.equalsNullSafe(lastTaskKey, key)) {
                    Resources resources = service.getResources();
                    Pair outcome = DurationFormat.endStatus(resources, agent);
                    String text = (String) outcome.first;
                    String detail = (String) outcome.second;
                    // With a non-empty detail, the status and detail are joined through the
                    // phone_end_line format; otherwise the status stands alone.
                    if (detail.length() != 0)
                        text = resources.getString(R.string.phone_end_line, text, detail);
                    String endText = text;
                    boolean waiting = false;
                    showPill(endText, AgentKind.ENDED, waiting);
                    lastTaskKey = key;
                    // Replaces any earlier hideTask reference (showPill has already removed its
                    // callback) and hides the end status after 8 seconds.
                    hideTask = new SessionTask(this, 0);
                    handler.postDelayed(hideTask, 8000L);
                } else {
                    OverlayHolder p = pill;
                    // The end status for this key was already shown. A pill still showing an
                    // active mode is dropped, while an ENDED pill is left for its timer.
                    if (p != null && p.state != AgentKind.ENDED)
                        hideAll();
                }
            }

            // showApproval refreshes the card in place when it already exists. With no need, the
            // card is removed and lastApprovalId cleared, so a later need with the same id
            // rebuilds its buttons.
            if (need != null) {
                showApproval(null, need);
            } else {
                removeOverlay(approvalCard);
                approvalCard = null;
                lastApprovalId = null;
                updateTouchRegions();
            }

            String backgroundKey = "background";
            JSONObject task = state.optJSONObject("task");
            String pausedState = "paused";
            // The floating window is wanted only when background mode is on and the agent is
            // actually running.
            boolean bgOn = state.optBoolean(backgroundKey) && agent != null && agent.optBoolean("running");
            String taskId = null;
            // A non-empty task id wins; otherwise the agent's task string is used. optString never
            // returns null here, so only the empty-string check matters.
            if (task != null) {
                String id = task.optString("id");
                if (id != null) {
                    if (id.length() == 0) id = null;
                    if (id != null) taskId = id;
                }
            }
            if (taskId == null && agent != null) taskId = agent.optString("task");
            boolean paused = CompanionUtils.equalsNullSafe(task != null ? task.optString("state") : null, pausedState);
            PinkyOverlay fw = floatingWindow;
            Context ctx = fw.service;
            PillOverlayManager owner = fw.pill;
            // A new task clears shownTaskId, which allows the window to appear again for that
            // task.
            if (!CompanionUtils.equalsNullSafe(taskId, fw.taskId)) {
                fw.taskId = taskId;
                fw.shownTaskId = null;
            }
            // The window is removed when background mode is off, and also when the current task
            // equals shownTaskId; after that it reappears only for a different task.
            if (!bgOn || (taskId != null && taskId.equals(fw.shownTaskId))) {
                fw.removeOverlay();
            } else {
                View view = fw.root;
                // The window views are built once and kept in fw. Later snapshots only update the
                // pause state, the labels and the visibility.
                if (view == null) {
                    LinearLayout root = new LinearLayout(ctx);
                    root.setOrientation(LinearLayout.VERTICAL);
                    root.setBackground(owner.roundedBackground(colorSurface, 16.0f));
                    int pad = owner.dp(6);
                    root.setPadding(pad, pad, pad, pad);
                    TextView status = new TextView(ctx);
                    status.setTextColor(colorTextSecondary);
                    status.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
                    status.setMaxLines(2);
                    status.setEllipsize(TextUtils.TruncateAt.END);
                    status.setPadding(owner.dp(6), 0, owner.dp(6), owner.dp(4));
                    SurfaceView preview = new SurfaceView(ctx);
                    preview.getHolder().addCallback(new OverlaySurfaceCallback(fw));
                    preview.setOnTouchListener(new TouchHandler(fw));
                    LinearLayout taskbar = new LinearLayout(ctx);
                    taskbar.setOrientation(LinearLayout.HORIZONTAL);
                    taskbar.setGravity(Gravity.END);
                    taskbar.setPadding(0, owner.dp(6), 0, 0);
                    String growLabel = ctx.getString(R.string.phone_bg_window_larger);
                    // Button flags: 6 gives the neutral style for the grow and take-over buttons,
                    // and 2 gives the red style for stop (see createActionButton).
                    TextView growBtn = createActionButton(owner, growLabel, new ControlClickHandler(fw, 0), 6);
                    String takeOverLabel = ctx.getString(R.string.phone_bg_take_over);
                    TextView takeOverBtn = createActionButton(owner, takeOverLabel, new ControlClickHandler(fw, 1), 6);
                    String stopLabel = ctx.getString(R.string.phone_stop);
                    TextView stopBtn = createActionButton(owner, stopLabel, new ControlClickHandler(fw, 2), 2);
                    taskbar.addView(growBtn);
                    taskbar.addView(takeOverBtn);
                    taskbar.addView(stopBtn);
                    root.addView(status);
                    root.addView(preview);
                    root.addView(taskbar);
                    hardenTouches(root);
                    // Same window type, flags and package-name title as addOverlay, so
                    // countOwnWindows and the touch guard treat it like the other overlays.
                    WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
                    params.setTitle(ctx.getPackageName());
                    fw.root = root;
                    fw.surfaceView = preview;
                    fw.takeOverButton = takeOverBtn;
                    fw.toggleView = growBtn;
                    fw.statusView = status;
                    fw.params = params;
                    // Called after all fields are set, so the layout logic sees the complete set
                    // of views and params.
                    fw.updateLayout();
                    root.addOnLayoutChangeListener(new LayoutChangeListener(0, fw));
                    try {
                        fw.windowManager.addView(root, params);
                    } catch (Exception e) {
                        Log.e("PinkyAgentWindow", "could not show the floating window", e);
                    }
                    view = root;
                }
                // Entering pause saves the current control flag and forces control to the user.
                // Leaving pause restores the saved flag, so a take-over made before the pause
                // survives it.
                if (paused != fw.paused) {
                    fw.paused = paused;
                    if (paused) {
                        fw.previousControl = fw.controlTaken;
                        fw.controlTaken = true;
                    } else {
                        fw.controlTaken = fw.previousControl;
                    }
                    fw.updateLayout();
                }
                TextView takeOverView = fw.takeOverButton;
                // Labels follow the pause state: hand-back and yours-now while paused, take-over
                // and working otherwise.
                if (takeOverView != null)
                    takeOverView.setText(ctx.getString(fw.paused ? R.string.phone_bg_hand_back : R.string.phone_bg_take_over));
                TextView statusView = fw.statusView;
                if (statusView != null)
                    statusView.setText(ctx.getString(fw.paused ? R.string.phone_bg_window_yours : R.string.phone_bg_window_working));
                view.setVisibility(View.VISIBLE);
            }
            JSONObject shell = state.optJSONObject("shell");
            String serviceType = "_adb-tls-connect._tcp";
            SessionTask retryTask = shellRetryTask;
            // When the shell setting is off or absent, the retry and discovery are torn down and
            // the discovered port is forgotten.
            if (shell == null || !shell.optBoolean("on")) {
                handler.removeCallbacks(retryTask);
                NsdDiscovery discovery = adbDiscovery;
                if (discovery != null) discovery.stop();
                adbDiscovery = null;
                discoveredPort = -1;
            } else {
                // The port from state is stored without sending anything; setShellPort is the path
                // that reports changes.
                shellPort = shell.optInt("port");
                NsdDiscovery discovery = adbDiscovery;
                // A new discovery starts only when none exists or the old one has no listener
                // (taken here as no longer running); a live discovery is left alone on repeated
                // snapshots.
                if (discovery == null || discovery.listener == null) {
                    if (discovery != null) discovery.stop();
                    discoveredPort = -1;
                    NsdDiscovery fresh = new NsdDiscovery(service, serviceType, new ViewCallbacks(this, 1));
                    fresh.start();
                    adbDiscovery = fresh;
                    handler.removeCallbacks(retryTask);
                    // Schedules a retry 5 seconds out, for a daemon that was not up yet; any
                    // earlier retry is dropped first.
                    handler.postDelayed(retryTask, 5000L);
                }
            }
        } catch (Throwable throwable) {
            // Rethrows the original throwable unchanged, including checked exceptions from
            // org.json, without declaring them.
            throw rethrow(throwable);
        }
    }

    /** Send the shell port once it changes while discovery is running. */
    public void setShellPort(int port) {
        // Sends nothing when the port is unchanged or discovery is not running; otherwise records
        // the port and sends a shell command with op "port" and the new port, without waiting for
        // the reply.
        if (port == shellPort || adbDiscovery == null) return;
        shellPort = port;
        String op = "port";
        Pair pair = new Pair("port", port);
        Pair[] entries = new Pair[]{new Pair("op", op), pair};
        CoreClient.requestAsync(CoreClient.command("shell", entries), new OverlayCallback(3));
    }

    /** Show or refresh the card for a pending need. `override`, when non-null, replaces the countdown text. */
    public void showApproval(String override, JSONObject approval) {
        // optString turns a missing id into an empty string, so needs without ids all compare
        // equal for the button rebuild check below.
        String idKey = "id";
        String id = approval.optString(idKey);
        OverlayHolder holder = approvalCard;
        Context ctx = service;
        if (holder == null) {
            LinearLayout container = new LinearLayout(ctx);
            container.setOrientation(LinearLayout.VERTICAL);
            container.setBackground(roundedBackground(colorSurface, 20.0f));
            container.setPadding(dp(18), dp(16), dp(18), dp(12));

            TextView heading = new TextView(ctx);
            heading.setText(ctx.getString(R.string.phone_asks));
            heading.setTextColor(colorTextSecondary);
            heading.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);

            TextView ask = new TextView(ctx);
            ask.setTextColor(-1);
            ask.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17.0f);
            ask.setTypeface(ask.getTypeface(), Typeface.BOLD);
            int padH = dp(4);
            ask.setPadding(0, padH, 0, padH);

            TextView detail = new TextView(ctx);
            detail.setTextColor(colorTextSecondary);
            detail.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.0f);

            TextView countdown = new TextView(ctx);
            countdown.setTextColor(colorTextSecondary);
            countdown.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
            countdown.setPadding(0, dp(6), 0, 0);

            LinearLayout buttons = new LinearLayout(ctx);
            buttons.setOrientation(LinearLayout.HORIZONTAL);
            buttons.setGravity(Gravity.END);
            buttons.setPadding(0, dp(10), 0, 0);

            container.addView(heading);
            container.addView(ask);
            container.addView(detail);
            container.addView(countdown);
            container.addView(buttons);

            OverlayHolder fresh = new OverlayHolder(container, ask, buttons);
            fresh.detailView = detail;
            fresh.countdownView = countdown;
            approvalCard = fresh;
            // The card spans the screen width minus 12dp per side and sits 12dp above the
            // navigation bar, or 12dp above the bottom when that dimension is absent.
            int width = ctx.getResources().getDisplayMetrics().widthPixels - dp(24);
            addOverlay(fresh, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, width, getSystemDimen("navigation_bar_height") + dp(12), 0);
        }
        OverlayHolder card = approvalCard;
        ViewGroup container = card.container;
        // The texts below are refreshed on every call, including repeated calls for the same need.
        card.label.setText(DurationFormat.optShown("title", approval));
        String detail = DurationFormat.optShown("detail", approval);
        String app = approval.optString("app");
        String rule = DurationFormat.optShown("rule", approval);
        String empty = "";
        String ruleText = (rule.length() != 0) ? ctx.getString(R.string.phone_rule, rule) : empty;
        // Empty parts are dropped before joining, so detail "Send", no app and rule "r" give "Send
        // · Rule text", without stray separators.
        Iterable parts = Arrays.asList(new String[]{detail, app, ruleText});
        ArrayList<String> description = new ArrayList<>();
        for (Object element : parts) {
            String part = (String) element;
            if (part.length() > 0) description.add(part);
        }
        String text = CompanionUtils.joinToString(description, " \u00b7 ", null);
        TextView detailView = card.detailView;
        if (detailView != null) detailView.setText(text);
        TextView label = card.detailView;
        // The detail line is hidden entirely when nothing is left to show, so the card does not
        // keep an empty row.
        if (label != null) label.setVisibility(text.length() == 0 ? View.GONE : View.VISIBLE);
        String deadlineKey = "deadline_ms";
        String kindKey = "kind";
        long deadlineMs = approval.optLong(deadlineKey);
        // Seconds left are truncated toward zero and floored at 0; a deadline 30.9 s ahead shows
        // 30, and a past deadline shows 0. A missing or non-positive deadline hides the line.
        if (deadlineMs > 0) {
            long seconds = (deadlineMs - System.currentTimeMillis()) / 1000;
            if (seconds < 0) seconds = 0L;
            TextView countdownLabel = card.countdownView;
            if (countdownLabel != null)
                countdownLabel.setText(ctx.getString(R.string.phone_deadline, seconds));
            TextView countdownView = card.countdownView;
            if (countdownView != null) countdownView.setVisibility(View.VISIBLE);
        } else {
            TextView view = card.countdownView;
            if (view != null) view.setVisibility(View.GONE);
        }

        // An override replaces the countdown text and forces the line visible even when there is
        // no deadline.
        if (override != null) {
            TextView tv = card.countdownView;
            if (tv != null) tv.setText(override);
            TextView tv2 = card.countdownView;
            if (tv2 != null) tv2.setVisibility(View.VISIBLE);
        }

        // Buttons are rebuilt only for a new need id, so refreshes of the same need keep their
        // listeners.
        if (CompanionUtils.equalsNullSafe(lastApprovalId, id)) return;
        lastApprovalId = id;
        container.removeAllViews();
        // An approval gets deny (red), an optional allow-for-task (neutral) and allow-once
        // (amber). Any other kind gets decline and hand-back, which answer with the same deny and
        // allow_once values.
        if (CompanionUtils.equalsNullSafe(approval.optString(kindKey), "approval")) {
            String denyLabel = ctx.getString(R.string.phone_deny);
            String approvalId = id;
            container.addView(createActionButton(this, denyLabel, new ApprovalAnswer(this, card, id, "deny", approval), 2));

            if (approval.optBoolean("allow_task")) {
                String allowTaskLabel = ctx.getString(R.string.phone_allow_task);
                container.addView(createActionButton(this, allowTaskLabel, new ApprovalAnswer(this, card, approvalId, "allow_task", approval), 6));
            }

            String allowOnce = ctx.getString(R.string.phone_allow_once);
            container.addView(createActionButton(this, allowOnce, new ApprovalAnswer(this, card, approvalId, "allow_once", approval), 4));
        } else {
            String declineLabel = ctx.getString(R.string.phone_decline);
            container.addView(createActionButton(this, declineLabel, new ApprovalAnswer(this, card, id, "deny", approval), 2));

            String handBackLabel = ctx.getString(R.string.phone_hand_back);
            container.addView(createActionButton(this, handBackLabel, new ApprovalAnswer(this, card, id, "allow_once", approval), 4));
        }
    }

    /** Show or refresh the pill for an agent session. `needsYou` says whether the session is waiting on a decision. */
    public void showPill(String text, AgentKind state, boolean needsYou) {
        // Any new pill content cancels a pending end-status hide; applyState posts a fresh one
        // only after showing ENDED.
        if (hideTask != null) handler.removeCallbacks(hideTask);
        hideTask = null;
        OverlayHolder holder = pill;
        Context ctx = service;
        if (holder == null) {
            FloatingBubbleView root = new FloatingBubbleView(this);
            View overlayView = null;
            View dot = new View(ctx);
            GradientDrawable dotBg = new GradientDrawable();
            dotBg.setShape(GradientDrawable.OVAL);
            dotBg.setColor(colorAmber);
            dot.setBackground(dotBg);
            TextView label = new TextView(ctx);
            label.setTextColor(-1);
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
            label.setMaxLines(1);
            label.setEllipsize(TextUtils.TruncateAt.END);
            // The label is capped at 55% of the real screen width and truncated with an ellipsis
            // on one line.
            label.setMaxWidth((int) (getScreenSize().x * 0.55));
            label.setPadding(dp(8), 0, dp(10), 0);
            label.setOnClickListener(new NavigationClickListener(1, this));
            LinearLayout container = new LinearLayout(ctx);
            root.addView(dot, new LinearLayout.LayoutParams(dp(10), dp(10)));
            root.addView(label, new LinearLayout.LayoutParams(0, -2, 1.0F));
            root.addView(container);
            OverlayHolder fresh = new OverlayHolder(root, label, container);
            overlayView = dot;
            fresh.overlayView = overlayView;
            root.item = fresh;
            pill = fresh;
            // Checked only when the pill is first built; while this app is in the foreground, the
            // new root starts GONE.
            obscured = isAppForeground();
            if (obscured) {
                root.setVisibility(View.GONE);
            }
            // The root has not been laid out yet, so its height is 0 and the y clamp allows up to
            // the full screen height.
            Spot placement = computePlacement(fresh);
            int gravity = gravityFor(placement.side);
            fresh.layoutParams = addOverlay(fresh, gravity, -2, placement.y, placement.x);
        }
        AgentKind st = state;
        OverlayHolder current = pill;
        View root = current.root;
        TextView tv = current.label;
        ViewGroup container = current.container;
        boolean needed = needsYou;
        tv.setText(text);
        // A collapsed pill shows only the dot, so the new text is carried through the content
        // description instead.
        if (current.collapsed)
            root.setContentDescription(service.getString(R.string.phone_pill_dot, tv.getText()));
        // Only a switch from not-waiting to waiting counts; staying in the waiting state does not
        // re-expand the pill.
        boolean newNeed = needed && !current.needsYou;
        current.needsYou = needsYou;
        AgentKind oldState = current.state;
        // With the same state and no new need, only the text changes; the buttons, the collapse
        // state and the auto-hide timer are left as they are.
        if (oldState == st && !newNeed) return;
        if (oldState != st) {
            current.state = st;
            // The screen is kept on only while a task runs.
            root.setKeepScreenOn(st == AgentKind.TASK);
            container.removeAllViews();
            String computerKey = "computer";
            // Each mode rebuilds its buttons. TASK and COMPUTER get red stop buttons (COMPUTER
            // sends stop with computer=true), ENDED gets a neutral close button, and
            // COMPUTER_UNSTOPPABLE gets none.
            switch (st) {
                case TASK:
                    String stopLabel = ctx.getString(R.string.phone_stop);
                    JSONObject command = CoreClient.command("stop");
                    container.addView(createActionButton(this, stopLabel, new AnswerCallback(command, this), 2));
                    break;
                case ENDED:
                    String closeLabel = ctx.getString(R.string.phone_close);
                    container.addView(createActionButton(this, closeLabel, new ViewCallbacks(this, 2), 6));
                    break;
                case COMPUTER:
                    String computerStopLabel = ctx.getString(R.string.phone_stop);
                    JSONObject computerStop = CoreClient.command("stop", new Pair[]{new Pair(computerKey, Boolean.TRUE)});
                    container.addView(createActionButton(this, computerStopLabel, new AnswerCallback(computerStop, this), 2));
                    break;
                case COMPUTER_UNSTOPPABLE:
                    break;
                default:
                    throw new CoreException();
            }
        }

        // A state change or a new need expands a collapsed pill, so the change is visible.
        if (current.collapsed) {
            setCollapsed(current, false);
        }

        scheduleAutoHide();
    }

    /** Where the pill goes: the saved screen fractions, clamped, else top-center below the status bar. */
    public Spot computePlacement(OverlayHolder holder) {
        Point realSize = getScreenSize();
        SharedPreferences saved = prefs;
        // A missing y gives null, which leaves the default of status bar height plus 8dp.
        Float frac = saved.contains("y") ? saved.getFloat("y", 0.0f) : null;
        int defaultY = getSystemDimen("status_bar_height") + dp(8);
        int height = holder.root.getHeight();
        int screenHeight = realSize.y;
        if (frac != null) {
            float scaledY = frac * screenHeight;
            // Math.round of a float cannot signal NaN, so NaN is rejected here explicitly.
            if (Float.isNaN(scaledY)) throw new IllegalArgumentException("Cannot round NaN value.");
            defaultY = Math.round(scaledY);
        }
        int clampMax = Math.max(0, screenHeight - height);
        // y is clamped to [0, screen height minus pill height]; a saved fraction of 0.25 on a
        // 2400-tall screen gives 600.
        int y = CompanionUtils.coerceIntIn(defaultY, 0, clampMax);
        float relX = saved.getFloat("x", 0.5f);
        int screenWidth = realSize.x;
        boolean collapsed = holder.collapsed;
        int margin = dp(6);
        // Collapsed pills snap to an edge: LEFT when x is below 0.5, otherwise RIGHT. Expanded
        // pills go LEFT only at x <= 0, and RIGHT only at x >= 1.
        if (collapsed && relX < 0.5f || relX <= 0.0f) {
            return new Spot(Alignment.LEFT, margin, y);
        }
        // An expanded pill is centered with an offset; saved x 0.7 on a 1080-wide screen gives
        // round(0.2 * 1080) = 216 pixels right of center.
        if (!collapsed && !(relX >= 1.0f)) {
            float offset = (relX - 0.5f) * screenWidth;
            if (Float.isNaN(offset)) throw new IllegalArgumentException("Cannot round NaN value.");
            return new Spot(Alignment.CENTER, Math.round(offset), y);
        }
        return new Spot(Alignment.RIGHT, margin, y);
    }

    /**
     * Does nothing when the pill is already in the requested state; collapsed holds the collapsed
     * flag.
     */
    public void setCollapsed(OverlayHolder holder, boolean collapsed) {
        View root = holder.root;
        TextView label = holder.label;
        if (holder.collapsed == collapsed) return;
        holder.collapsed = collapsed;
        // Collapsing hides the label and the buttons and pads the root evenly to 13dp around the
        // dot; expanding restores 14/6/6/6.
        int visibility = collapsed ? View.GONE : View.VISIBLE;
        label.setVisibility(visibility);
        holder.container.setVisibility(visibility);
        root.setPadding(collapsed ? dp(13) : dp(14), collapsed ? dp(13) : dp(6), collapsed ? dp(13) : dp(6), collapsed ? dp(13) : dp(6));
        root.setContentDescription(collapsed ? service.getString(R.string.phone_pill_dot, label.getText()) : null);
        // Only the collapsed dot is clickable as a whole; expanded, the clicks go to the label and
        // buttons.
        root.setClickable(collapsed);
        // Any pulse is stopped and the dot reset to full alpha and scale, so no animation state is
        // left over from the old mode.
        ValueAnimator animator = holder.pulseAnimator;
        if (animator != null) {
            animator.cancel();
        }
        holder.pulseAnimator = null;
        View overlayView = holder.overlayView;
        if (overlayView != null) {
            overlayView.setAlpha(1.0f);
            overlayView.setScaleX(1.0f);
            overlayView.setScaleY(1.0f);
            // The pulse runs only when collapsed and system animations are enabled; it fades and
            // shrinks the dot to 35% alpha and 70% scale and back, every 900 ms, indefinitely.
            if (collapsed && ValueAnimator.areAnimatorsEnabled()) {
                ObjectAnimator pulse = ObjectAnimator.ofPropertyValuesHolder(overlayView,
                        PropertyValuesHolder.ofFloat(View.ALPHA, 1.0f, 0.35f),
                        PropertyValuesHolder.ofFloat(View.SCALE_X, 1.0f, 0.7f),
                        PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.0f, 0.7f));
                pulse.setDuration(900);
                pulse.setRepeatCount(ValueAnimator.INFINITE);
                pulse.setRepeatMode(ValueAnimator.REVERSE);
                pulse.start();
                holder.pulseAnimator = pulse;
            }
        }
        // Collapsing and expanding use different placement rules, so the window is moved and the
        // touch regions republished.
        applyPlacement(holder, computePlacement(holder));
    }

    /**
     * Amber fills the primary buttons and the pill's dot, red marks danger text, and the surface
     * colors fill the cards and secondary buttons.
     */
    public static final int colorAmber = Color.rgb(255, 196, 0);
    public static final int colorRed = Color.rgb(255, 105, 97);
    public static final int colorSurface = Color.rgb(28, 28, 30);
    public static final int colorSurfaceRaised = Color.argb(255, 58, 58, 62);
    public static final int colorTextSecondary = Color.argb(255, 174, 174, 178);

    /** A filled, rounded rectangle; the radius is in dp. */
    public GradientDrawable roundedBackground(int color, float radiusDp) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        // The radius is scaled by density without rounding, so a 16dp radius at density 2.75 is 44
        // pixels.
        shape.setCornerRadius(radiusDp * density);
        return shape;
    }

    public Point getScreenSize() {
        // Uses the real display size, which includes the system bars; this matches overlays laid
        // out with LAYOUT_IN_SCREEN.
        Point point = new Point();
        windowManager.getDefaultDisplay().getRealSize(point);
        return point;
    }

    /** Publish the screen rectangles of the visible overlays through the service. */
    public void updateTouchRegions() {
        ArrayList regions = new ArrayList();
        OverlayHolder holder = pill;
        LinearLayout pillRoot = holder != null ? holder.root : null;
        OverlayHolder card = approvalCard;
        // Null overlays are dropped here, so the pill, the card and the floating window contribute
        // only when they exist.
        ArrayList views = CompanionUtils.nonNullListOf(new View[]{pillRoot, card != null ? card.root : null, floatingWindow.root});
        int size = views.size();
        for (int i = 0; i < size; i++) {
            View view = (View) views.get(i);
            // Detached, not-yet-measured and hidden views are skipped, so an obscured pill blocks
            // no touches.
            if (!view.isAttachedToWindow() || view.getWidth() == 0 || view.getVisibility() != View.VISIBLE) {
                continue;
            }
            int[] loc = new int[2];
            view.getLocationOnScreen(loc);

            Rect visibleRegion = new Rect(loc[0], loc[1], loc[0] + view.getWidth(), loc[1] + view.getHeight());
            regions.add(visibleRegion);
            // Once moved, the pill also reports where its layout params place it.
            OverlayHolder current = pill;
            if (current != null && repositioning && view == current.root) {
                Rect placedRegion = getBounds(current);
                // Adds the params-based rectangle only when it differs from where the view
                // actually is on screen, which avoids duplicate entries.
                if (placedRegion != null && !placedRegion.equals(visibleRegion)) {
                    regions.add(placedRegion);
                }
            }
        }

        // Skips publishing when the list equals the last one published, so repeated layout passes
        // do not resend the same regions.
        if (regions.equals(service.touchGuard.overlayBounds)) return;
        service.touchGuard.setOverlayBounds(regions);
        OverlayHolder latest = this.pill;
        // Logging is suppressed while the pill is being dragged, because every move publishes new
        // regions.
        if (latest == null || !latest.isDragging) {
            Log.i("PinkyOverlays", "overlays at " + regions);
        }
    }

    /**
     * The unchecked cast to T lets any throwable, checked ones included, be thrown from a method
     * that declares no checked exceptions.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    public static TextView createActionButton(PillOverlayManager owner, String label, Callback action, int flags) {
        // Bit 2 clear makes a primary amber button. Otherwise bit 4 clear makes a red danger
        // button, and with both bits set the button is neutral white. So 4 gives amber, 2 gives
        // red and 6 gives neutral.
        boolean primary = (flags & 2) == 0;
        boolean danger = (flags & 4) == 0;
        Context context = owner.service;
        TextView button = new TextView(context);
        button.setText(label);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
        button.setTypeface(button.getTypeface(), Typeface.BOLD);
        button.setGravity(Gravity.CENTER);
        button.setMinWidth(owner.dp(64));
        button.setPadding(owner.dp(14), owner.dp(8), owner.dp(14), owner.dp(8));
        if (primary) {
            button.setTextColor(Color.BLACK);
            button.setBackground(owner.roundedBackground(colorAmber, 18.0F));
        } else if (danger) {
            button.setTextColor(colorRed);
            button.setBackground(owner.roundedBackground(colorSurfaceRaised, 18.0F));
        } else {
            button.setTextColor(-1);
            button.setBackground(owner.roundedBackground(colorSurfaceRaised, 18.0F));
        }
        // Wrap-content size with an 8dp start margin, so buttons in a row are spaced from each
        // other and from the preceding content.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
        params.setMarginStart(owner.dp(8));
        button.setLayoutParams(params);
        button.setOnClickListener(new ActionClickListener(action, button));
        // The button is hardened itself because it is often added to a group that was hardened
        // earlier.
        hardenTouches(button);
        return button;
    }
}
