/*
 * Moves the floating button's window with the finger and passes all other touches to a
 * GestureDetector. A down records the start positions. Movement past the slop switches into
 * dragging and cancels the detector's gesture, and each later move places the window at its start
 * plus the finger's offset. On release or cancel, a drag snaps the button to the nearer side and
 * clamps it vertically. It then saves the side and the relative height to prefs and requests a
 * layout so the new bounds get published.
 */
package unnamed;

import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

public final class BubbleTouchListener implements View.OnTouchListener {

    public final FloatingButton bubble;
    public final ImageView icon;
    public final android.view.WindowManager.LayoutParams layoutParams;
    public final int touchSlop;
    public final GestureDetector gestureDetector;
    /**
     * True from the first move past the slop until the next up or cancel; BubbleGestureListener
     * reads it as well.
     */
    public boolean dragging;
    public float startRawX;
    public float startRawY;
    /**
     * Window position at the down; a drag adds the finger's total offset to it rather than summing
     * per-move deltas.
     */
    public int startX;
    public int startY;

    public BubbleTouchListener(FloatingButton bubble, ImageView icon, WindowManager.LayoutParams layoutParams) {
        this.bubble = bubble;
        this.icon = icon;
        this.layoutParams = layoutParams;
        this.touchSlop = bubble.dp(8);
        this.gestureDetector = new GestureDetector(bubble.service, new BubbleGestureListener(bubble, this));
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        v.getClass();
        event.getClass();
        // Masked actions compared by value below: 0 down, 1 up, 2 move, 3 cancel.
        int action = event.getActionMasked();
        GestureDetector detector = this.gestureDetector;
        View icon = this.icon;
        WindowManager.LayoutParams layoutParams = this.layoutParams;
        label: {
            if (action != 0) {
                FloatingButton bubble = this.bubble;
                if (action != 1) {
                    if (action == 2) {
                        // Example: a down at raw x 100 and a move to 112 gives dx 12; if that is
                        // past the slop, dragging starts and the window x becomes startX + 12.
                        float dx = event.getRawX() - this.startRawX;
                        float dy = event.getRawY() - this.startRawY;

                        if (!this.dragging
                                && (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop)) {
                            this.dragging = true;

                            // Cancel the gesture so far, so a drag counts as neither a tap nor a hold.
                            MotionEvent cancel = MotionEvent.obtain(event);
                            cancel.setAction(MotionEvent.ACTION_CANCEL);
                            detector.onTouchEvent(cancel);
                        }
                        if (this.dragging) {
                            layoutParams.x = this.startX + (int) dx;
                            layoutParams.y = this.startY + (int) dy;
                            try {
                                bubble.windowManager.updateViewLayout(icon, layoutParams);
                                return true;
                            } catch (Exception ignored) {
                                return true;
                            }
                        }
                        break label;
                    }
                    if (action != 3) {
                        break label;
                    }
                }
                // Released or cancelled: a dragged button snaps to the nearer side edge.
                icon.setAlpha(0.85F);
                if (this.dragging) {
                    this.dragging = false;
                    DisplayMetrics metrics = bubble.service.getResources().getDisplayMetrics();
                    // Example: on a 1080-pixel-wide screen, a 150-pixel button at x 500 has its
                    // centre at 575, which is past 540, so it goes right to x 1080 - 150 -
                    // bubble.dp(4).
                    boolean toRight = layoutParams.x + icon.getWidth() / 2 > metrics.widthPixels / 2;
                    layoutParams.x = toRight ? metrics.widthPixels - icon.getWidth() - bubble.dp(4) : bubble.dp(4);
                    // Clamped so the whole button stays on screen vertically; the max with 0 keeps
                    // the range valid if the button is taller than the screen.
                    layoutParams.y = CompanionUtils.coerceIntIn(
                            layoutParams.y,
                            0,
                            Math.max(metrics.heightPixels - icon.getHeight(), 0));
                    try {
                        bubble.windowManager.updateViewLayout(icon, layoutParams);
                    } catch (Exception ignored) {
                    }
                    // A moved window is not laid out again by itself; this makes the layout
                    // listener publish the button's new bounds to the guard.
                    icon.requestLayout();
                    // y is saved as a fraction of screen height, with max 1 guarding against
                    // division by zero; for example, y 600 on a 2400-pixel screen saves 0.25.
                    bubble.prefs.edit().putBoolean("right", toRight).putFloat("y", (float) layoutParams.y / (float) Math.max(metrics.heightPixels, 1)).apply();
                    return true;
                }
            } else {
                this.startRawX = event.getRawX();
                this.startRawY = event.getRawY();
                this.startX = layoutParams.x;
                this.startY = layoutParams.y;
                this.dragging = false;
                icon.setAlpha(1.0F);
            }
        }
        // Moves and releases during a drag return earlier, so the detector sees only the cancel
        // sent when the drag began.
        if (!this.dragging) {
            detector.onTouchEvent(event);
        }
        return true;
    }
}
