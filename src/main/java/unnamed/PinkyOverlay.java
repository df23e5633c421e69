package unnamed;

import android.content.Context;
import android.net.LocalSocket;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.pinky.companion.PinkyAccessibilityService;
import app.pinky.companion.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Overlay window holding a SurfaceView that a VideoDecodeThread draws into, plus status, hint and
 * size-toggle views.
 */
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
    public int videoHeight;
    public int videoWidth;
    public final WindowManager windowManager;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ExecutorService worker = Executors.newSingleThreadExecutor();

    public PinkyOverlay(PinkyAccessibilityService pinkyAccessibilityService, PillOverlayManager pillOverlayManager, ViewCallbacks viewCallbacks) {
        this.service = pinkyAccessibilityService;
        this.pill = pillOverlayManager;
        this.callbacks = viewCallbacks;
        this.windowManager = (WindowManager) pinkyAccessibilityService.getSystemService(WindowManager.class);
        this.sequence = new AtomicInteger();
    }

    /**
     * Does nothing when no overlay is shown. Decoding stops before the view is removed; then every
     * view reference and state flag is cleared and the touch regions are republished.
     */
    public final void removeOverlay() {
        LinearLayout linearLayout = this.root;
        if (linearLayout == null) {
            return;
        }
        stopCapture();
        try {
            // Removal errors are ignored, so the reset below still runs.
            this.windowManager.removeViewImmediate(linearLayout);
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
     * Does nothing unless both the surface view and the layout params exist.
     */
    public final void updateLayout() {
        SurfaceView surfaceView = this.surfaceView;
        if (surfaceView != null) {
            WindowManager.LayoutParams layoutParams = this.params;
            if (layoutParams != null) {
                Context context = this.service;
                DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
                double d = displayMetrics.widthPixels;
                boolean z = this.expanded;
                // Fits the video to a share of the screen, keeping its aspect ratio.
                int width = (int) (d * (z ? 0.86d : 0.34d));
                // Example: a screen 1080 px wide, collapsed, gives width 367; a 720x1280 video
                // then gives height 652, under the cap of 864 on a 2400 px tall screen.
                int i3 = this.videoWidth;
                int i4 = this.videoHeight;
                int height;
                if (i3 > 0 && i4 > 0) {
                    // Long arithmetic keeps width times height from overflowing int.
                    height = (int) ((long) width * i4 / i3);
                } else {
                    // An unknown video size falls back to a 9:16 portrait shape.
                    height = (width * 16) / 9;
                }
                int maxHeight = (int) (displayMetrics.heightPixels * (z ? 0.68d : 0.36d));
                // When the video is too tall, the width shrinks by the same ratio so the aspect
                // ratio holds.
                if (height > maxHeight) {
                    width = (width * maxHeight) / height;
                    height = maxHeight;
                }
                surfaceView.setLayoutParams(new LinearLayout.LayoutParams(width, height));
                TextView textView4 = this.hintView;
                if (textView4 != null) {
                    textView4.setLayoutParams(new LinearLayout.LayoutParams(width, -2));
                }
                TextView textView5 = this.statusView;
                if (textView5 != null) {
                    textView5.setVisibility(this.expanded ? 0 : 8);
                }
                TextView textView6 = this.toggleView;
                if (textView6 != null) {
                    textView6.setText(context.getString(this.expanded ? R.string.phone_bg_window_smaller : R.string.phone_bg_window_larger));
                }
                boolean expandedNow = this.expanded;
                // Expanded sits at the top centre (TOP|CENTER_HORIZONTAL); collapsed sits at the
                // top end (TOP|END), 8 dp in.
                layoutParams.gravity = expandedNow ? 49 : 8388661;
                PillOverlayManager pillOverlayManager = this.pill;
                layoutParams.x = !expandedNow ? pillOverlayManager.dp(8) : 0;
                int statusBarHeight = pillOverlayManager.getSystemDimen("status_bar_height");
                // In both modes the window sits 56 dp below the status bar.
                layoutParams.y = pillOverlayManager.dp(56) + statusBarHeight;
                LinearLayout linearLayout = this.root;
                // Only an attached view can be updated; update errors are ignored.
                if (linearLayout != null && linearLayout.isAttachedToWindow()) {
                    try {
                        this.windowManager.updateViewLayout(linearLayout, layoutParams);
                    } catch (Exception unused) {
                    }
                }
            }
        }
    }

    /**
     * Marks the thread stopped, closes its socket so a blocked read ends, and interrupts the
     * thread. With no thread, only the field is cleared.
     */
    public final void stopCapture() {
        VideoDecodeThread videoDecodeThread = this.decodeThread;
        if (videoDecodeThread != null) {
            videoDecodeThread.stopped = true;
            try {
                LocalSocket localSocket = videoDecodeThread.socket;
                if (localSocket != null) {
                    localSocket.close();
                }
            } catch (Exception unused) {
            }
            videoDecodeThread.interrupt();
        }
        this.decodeThread = null;
    }
}
