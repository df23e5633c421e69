package unnamed;

import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * The pill's root. A drag from anywhere on it moves the pill and keeps the spot in the "pill"
 * prefs as screen fractions (x of its centre, y of its top); a tap on the dot expands it.
 */
public final class FloatingBubbleView extends LinearLayout {
    public final PillOverlayManager manager;
    public OverlayHolder item;
    public final int touchSlop;
    public float downX, downY;
    public int startLeft, startTop, left, top;

    public FloatingBubbleView(PillOverlayManager manager) {
        super(manager.service);
        this.manager = manager;
        touchSlop = ViewConfiguration.get(manager.service).getScaledTouchSlop();
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackground(manager.roundedBackground(PillOverlayManager.colorSurface, 24.0f));
        setPadding(manager.dp(14), manager.dp(6), manager.dp(6), manager.dp(6));
    }

    /** Takes the touches from the label and buttons once they turn into a drag. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return track(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!track(event) && event.getActionMasked() == MotionEvent.ACTION_UP) performClick();
        return true;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        OverlayHolder holder = item;
        if (holder != null && holder.collapsed) {
            manager.setCollapsed(holder, false);
            manager.scheduleAutoHide();
        }
        return true;
    }

    /** True while the touch is a drag. */
    public boolean track(MotionEvent event) {
        OverlayHolder holder = item;
        if (holder == null) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                return false;
            case MotionEvent.ACTION_MOVE: {
                float dx = event.getRawX() - downX;
                float dy = event.getRawY() - downY;
                if (!holder.isDragging) {
                    if (Math.abs(dx) <= touchSlop && Math.abs(dy) <= touchSlop) return false;
                    Rect bounds = manager.getBounds(holder);
                    if (bounds == null) return false;
                    holder.isDragging = true;
                    manager.handler.removeCallbacks(manager.idleHideTask);
                    startLeft = bounds.left;
                    startTop = bounds.top;
                }
                left = startLeft + (int) dx;
                top = startTop + (int) dy;
                manager.applyPlacement(holder, new Spot(Alignment.LEFT, left, top));
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (!holder.isDragging) return false;
                holder.isDragging = false;
                Point screen = manager.getScreenSize();
                float x = (left + getWidth() / 2.0f) / Math.max(screen.x, 1);
                float y = (float) top / Math.max(screen.y, 1);
                manager.prefs.edit().putFloat("x", Math.max(0.0f, Math.min(1.0f, x))).putFloat("y", Math.max(0.0f, Math.min(1.0f, y))).apply();
                // Placed again by the saved spot, which snaps a collapsed pill to its nearer edge.
                manager.applyPlacement(holder, manager.computePlacement(holder));
                manager.scheduleAutoHide();
                return true;
            }
            default:
                return holder.isDragging;
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Posted, so the new screen size is in place when the pill is placed again.
        manager.handler.post(new UiActionRunnable(manager, item, 9));
    }
}
