/*
 * One layout-change listener type serves three targets, chosen by kind. Kind 0 runs a
 * PinkyOverlay's callbacks. Kind 1 makes a PillOverlayManager recompute its touch regions. Any
 * other kind treats the target as a FloatingButton and reports the button's on-screen rectangle to
 * the service's touch guard, as a one-element list.
 */
package unnamed;

import android.graphics.Rect;
import android.view.View;

public final class LayoutChangeListener implements View.OnLayoutChangeListener {
    public final int kind;

    public final Object target;

    public LayoutChangeListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        switch (kind) {
            case 0:
                ((PinkyOverlay) target).callbacks.run();
                break;
            case 1:
                ((PillOverlayManager) target).updateTouchRegions();
                break;
            default:
                FloatingButton bubble = (FloatingButton) target;
                View bubbleView = bubble.bubbleView;
                // Skipped while the button is detached or has not been measured yet; otherwise a
                // zero width would publish an empty rectangle.
                if (bubbleView != null && bubbleView.isAttachedToWindow() && bubbleView.getWidth() != 0) {
                    int[] location = new int[2];
                    bubbleView.getLocationOnScreen(location);
                    bubble.service.touchGuard.setPillBounds(CompanionUtils.singletonListOf(new Rect(
                            location[0], location[1], location[0] + bubbleView.getWidth(), location[1] + bubbleView.getHeight())
                    ));
                }
        }
    }
}
