package unnamed;

import android.graphics.Rect;
import android.view.View;

/**
 * kind picks the target type: 0 PinkyOverlay, 1 PillOverlayManager, anything else FloatingButton.
 */
public final class LayoutChangeListener implements View.OnLayoutChangeListener {
    public final int kind;

    public final Object target;

    public LayoutChangeListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onLayoutChange(View view, int i1, int i2, int i3, int i4, int i5, int i6, int i7, int i8) {
        switch (kind) {
            case 0:
                ((PinkyOverlay) target).callbacks.run();
                break;
            case 1:
                ((PillOverlayManager) target).updateTouchRegions();
                break;
            default:
                FloatingButton bubble = (FloatingButton) target;
                View view2 = bubble.bubbleView;
                // Skipped while detached or before the first measure, which would give an empty
                // rectangle.
                if (view2 != null && view2.isAttachedToWindow() && view2.getWidth() != 0) {
                    int[] location = new int[2];
                    // Screen coordinates, so the bounds cover the button wherever its window sits.
                    view2.getLocationOnScreen(location);
                    bubble.service.pill.setPillBounds(CompanionUtils.singletonListOf(new Rect(
                            location[0], location[1], location[0] + view2.getWidth(), location[1] + view2.getHeight())
                    ));
                }
        }
    }
}
