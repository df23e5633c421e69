package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;

import app.pinky.companion.PinkyAccessibilityService;
import app.pinky.companion.R;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The floating button over other apps, shown while filesDir/floating_button exists. It sits at the
 * side and height kept in its prefs ("right", "y" as a fraction of the screen height), and its ring
 * follows the core's state: none when idle, amber while an agent works, red while a need waits.
 */
public final class FloatingButton {
    public final PinkyAccessibilityService service;
    public final WindowManager windowManager;
    public final SharedPreferences prefs;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /** The button; null while it is down. */
    public ImageView bubbleView;
    public CoreSubscriber subscription;

    public FloatingButton(PinkyAccessibilityService service) {
        this.service = service;
        windowManager = service.getSystemService(WindowManager.class);
        prefs = service.getSharedPreferences("floating_button", Context.MODE_PRIVATE);
    }

    public int dp(int dp) {
        return (int) (dp * service.getResources().getDisplayMetrics().density);
    }

    /** Show the button where it was left and follow the core's state; does nothing while shown. */
    public void show() {
        if (bubbleView != null) return;
        ImageView icon = new ImageView(service);
        icon.setImageResource(R.drawable.ic_launcher_foreground);
        icon.setContentDescription(service.getString(R.string.app_name));
        icon.setAlpha(0.85f);
        PillOverlayManager.hardenTouches(icon);
        DisplayMetrics metrics = service.getResources().getDisplayMetrics();
        int size = dp(52);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(size, size, WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = prefs.getBoolean("right", true) ? metrics.widthPixels - size - dp(4) : dp(4);
        params.y = CompanionUtils.coerceIntIn((int) (prefs.getFloat("y", 0.4f) * metrics.heightPixels), 0, Math.max(metrics.heightPixels - size, 0));
        params.setTitle(service.getPackageName());
        icon.setOnTouchListener(new BubbleTouchListener(this, icon, params));
        icon.addOnLayoutChangeListener(new LayoutChangeListener(2, this));
        bubbleView = icon;
        applyStatus(null);
        try {
            windowManager.addView(icon, params);
        } catch (Exception e) {
            Log.e("PinkyQuick", "could not show the floating button", e);
            bubbleView = null;
            return;
        }
        subscription = CoreClient.startSocket(service, new JsonPoster(this, 0), new JsonPoster(this, 1));
    }

    /** Take the button down and stop following the core. */
    public void remove() {
        CoreSubscriber s = subscription;
        if (s != null) s.close();
        subscription = null;
        ImageView icon = bubbleView;
        bubbleView = null;
        if (icon != null) {
            try {
                windowManager.removeViewImmediate(icon);
            } catch (Exception ignored) {
            }
        }
        service.touchGuard.setPillBounds(Collections.emptyList());
    }

    /** Ring colour from a state snapshot; null (no core) shows the idle look. */
    public void applyStatus(JSONObject state) {
        ImageView icon = bubbleView;
        if (icon == null) return;
        JSONObject agent = state != null ? state.optJSONObject("agent") : null;
        JSONArray needs = state != null ? state.optJSONArray("needs") : null;
        boolean working = agent != null && agent.optBoolean("running") || state != null && state.optJSONObject("computer") != null;
        GradientDrawable ring = new GradientDrawable();
        ring.setShape(GradientDrawable.OVAL);
        ring.setColor(PillOverlayManager.colorSurface);
        if (needs != null && needs.length() > 0) ring.setStroke(dp(3), PillOverlayManager.colorRed);
        else if (working) ring.setStroke(dp(3), PillOverlayManager.colorAmber);
        icon.setBackground(ring);
    }
}
