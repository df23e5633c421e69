/*
 * Manages a floating overlay window with a video surface on the accessibility service's screen.
 * Its view tree and WindowManager params live in fields. updateLayout sizes and places the window
 * for the collapsed or expanded state, stopCapture ends the decode thread started by
 * OverlaySurfaceCallback, and removeOverlay tears the window down and resets state. The view
 * fields are null whenever no overlay is attached, and each method checks them before use.
 */
package unnamed;

import android.content.Context;
import android.net.LocalSocket;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.pinky.companion.PinkyAccessibilityService;
import app.pinky.companion.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class PinkyOverlay {
    public final ViewCallbacks callbacks;
    public boolean dismissed;
    public VideoDecodeThread decodeThread;
    public boolean expanded;
    public TextView hintView;
    public WindowManager.LayoutParams params;
    public final PillOverlayManager pill;
    public LinearLayout root;
    public final AtomicInteger sequence;
    public final PinkyAccessibilityService service;
    public TextView statusView;
    public String streamToken;
    public String streamUrl;
    public SurfaceView surfaceView;
    public boolean surfaceReady;
    public TextView toggleView;
    public boolean visible;
    /** The task shown, and the task whose window was dismissed. */
    public String taskId, shownTaskId;
    public TextView takeOverButton;
    public boolean paused, controlTaken, previousControl;
    public volatile LocalSocket socket;
    /**
     * Size of the incoming video; if either is zero or less, updateLayout falls back to a 16:9
     * portrait shape.
     */
    public int videoHeight;
    public int videoWidth;
    public final WindowManager windowManager;
    /**
     * Main-thread handler and a single background worker that runs submitted jobs one at a time,
     * in order.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ExecutorService worker = Executors.newSingleThreadExecutor();

    public PinkyOverlay(PinkyAccessibilityService service, PillOverlayManager pill, ViewCallbacks callbacks) {
        this.service = service;
        this.pill = pill;
        this.callbacks = callbacks;
        this.windowManager = service.getSystemService(WindowManager.class);
        this.sequence = new AtomicInteger();
    }

    /**
     * Does nothing when no overlay is shown. Decoding stops before the view is removed; then every
     * view reference and state flag is cleared and the touch regions are republished.
     */
    public final void removeOverlay() {
        LinearLayout root = this.root;
        if (root == null) {
            return;
        }
        stopCapture();
        try {
            // Removal failures are ignored so the state below is still reset.
            this.windowManager.removeViewImmediate(root);
        } catch (Exception unused) {
        }
        this.root = null;
        this.surfaceView = null;
        this.statusView = null;
        this.toggleView = null;
        this.hintView = null;
        this.params = null;
        this.surfaceReady = false;
        this.expanded = false;
        this.visible = false;
        this.callbacks.run();
    }

    /**
     * Does nothing until both the surface view and the layout params exist. Collapsed, a 1080×2400
     * screen with no video size gives width 367 and height 652, under the 864 cap. Expanded, width
     * 928 gives height 1649, over the 1632 cap, so width shrinks to 918 to keep the ratio.
     */
    public final void updateLayout() {
        SurfaceView surfaceView = this.surfaceView;
        if (surfaceView != null) {
            WindowManager.LayoutParams layoutParams = this.params;
            if (layoutParams != null) {
                Context context = this.service;
                DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
                double screenWidth = displayMetrics.widthPixels;
                boolean expanded = this.expanded;
                // Fits the video to a share of the screen, keeping its aspect ratio.
                int width = (int) (screenWidth * (expanded ? 0.86d : 0.34d));
                int videoWidth = this.videoWidth;
                int videoHeight = this.videoHeight;
                int height;
                if (videoWidth > 0 && videoHeight > 0) {
                    // The long product keeps width times video height from overflowing int.
                    height = (int) ((long) width * videoHeight / videoWidth);
                } else {
                    height = (width * 16) / 9;
                }
                int maxHeight = (int) (displayMetrics.heightPixels * (expanded ? 0.68d : 0.36d));
                if (height > maxHeight) {
                    width = (width * maxHeight) / height;
                    height = maxHeight;
                }
                surfaceView.setLayoutParams(new LinearLayout.LayoutParams(width, height));
                TextView hint = this.hintView;
                if (hint != null) {
                    hint.setLayoutParams(new LinearLayout.LayoutParams(width, -2));
                }
                TextView status = this.statusView;
                if (status != null) {
                    status.setVisibility(this.expanded ? View.VISIBLE : View.GONE);
                }
                TextView toggle = this.toggleView;
                if (toggle != null) {
                    toggle.setText(context.getString(this.expanded ? R.string.phone_bg_window_smaller : R.string.phone_bg_window_larger));
                }
                boolean expandedNow = this.expanded;
                // Expanded windows sit centred at the top; collapsed ones hug the top end edge,
                // inset 8 dp.
                layoutParams.gravity = expandedNow ? Gravity.TOP | Gravity.CENTER_HORIZONTAL : Gravity.TOP | Gravity.END;
                PillOverlayManager pill = this.pill;
                layoutParams.x = !expandedNow ? pill.dp(8) : 0;
                int statusBarHeight = pill.getSystemDimen("status_bar_height");
                // Both states sit 56 dp below the status bar.
                layoutParams.y = pill.dp(56) + statusBarHeight;
                LinearLayout root = this.root;
                // The window manager is updated only for an attached root, and errors are ignored;
                // the child layout params above are set either way.
                if (root != null && root.isAttachedToWindow()) {
                    try {
                        this.windowManager.updateViewLayout(root, layoutParams);
                    } catch (Exception unused) {
                    }
                }
            }
        }
    }

    /**
     * Marks the thread stopped, closes its socket and interrupts it; socket errors are ignored so
     * the interrupt still happens. The field is cleared even when no thread ran, so repeated calls
     * are harmless.
     */
    public final void stopCapture() {
        VideoDecodeThread thread = this.decodeThread;
        if (thread != null) {
            thread.stopped = true;
            try {
                LocalSocket localSocket = thread.socket;
                if (localSocket != null) {
                    localSocket.close();
                }
            } catch (Exception unused) {
            }
            thread.interrupt();
        }
        this.decodeThread = null;
    }
}
