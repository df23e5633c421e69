/*
 * Turns gestures on the floating button into activity launches. A confirmed single tap brings the
 * task list forward, a double tap opens the ask box for typing, and a long press opens it with
 * voice input on. It reads the BubbleTouchListener's dragging flag, so a hold that became a drag
 * launches nothing. Each launch uses the bubble's service as its context, which is why
 * FLAG_ACTIVITY_NEW_TASK is added, and a missing activity is logged instead of thrown.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;

import app.pinky.companion.AskActivity;
import app.pinky.companion.TaskActivity;

/** The floating button's taps, fed by the [dragger] that reads the touches. */
public final class BubbleGestureListener extends GestureDetector.SimpleOnGestureListener {
    public final FloatingButton bubble;
    /**
     * Read for its dragging flag and its icon, which plays the haptic pulse.
     */
    public final BubbleTouchListener dragger;

    public BubbleGestureListener(FloatingButton bubble, BubbleTouchListener dragger) {
        this.bubble = bubble;
        this.dragger = dragger;
    }

    @Override
    public final boolean onDown(MotionEvent e) {
        // getClass() only throws NullPointerException on a null event; each handler opens with the
        // same check.
        e.getClass();
        return true;
    }

    /** Tap: open the task list. */
    @Override
    public final boolean onSingleTapConfirmed(MotionEvent e) {
        e.getClass();
        Context ctx = bubble.service;
        // REORDER_TO_FRONT brings a running task screen forward instead of stacking a second copy.
        Intent intent = new Intent(ctx, TaskActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.getClass();
        try {
            ctx.startActivity(intent);
        } catch (ActivityNotFoundException notFound) {
            String tag = "PinkyQuick";
            String msg = "could not open " + intent.getComponent();
            Log.w(tag, msg, notFound);
        }
        return true;
    }

    /** Double tap: open the ask box for a typed question. */
    @Override
    public final boolean onDoubleTap(MotionEvent event) {
        event.getClass();
        Context ctx = bubble.service;
        // CLEAR_TASK together with NEW_TASK starts the ask box in a fresh task; VOICE false means
        // typed input.
        Intent intent = new Intent(ctx, AskActivity.class).putExtra("app.pinky.companion.extra.SCREEN", true).putExtra("app.pinky.companion.extra.VOICE", false).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.getClass();
        try {
            ctx.startActivity(intent);
        } catch (ActivityNotFoundException notFound) {
            String tag = "PinkyQuick";
            String msg = "could not open " + intent.getComponent();
            Log.w(tag, msg, notFound);
        }
        return true;
    }

    /** Hold: open the ask box and start listening. A hold that turned into a drag is ignored. */
    @Override
    public final void onLongPress(MotionEvent e) {
        e.getClass();
        // The touch listener sets dragging once movement passes its slop, so a long press arriving
        // during a drag is dropped.
        if (dragger.dragging) {
            return;
        }
        dragger.icon.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        Context ctx = bubble.service;
        Intent intent = new Intent(ctx, AskActivity.class).putExtra("app.pinky.companion.extra.SCREEN", true).putExtra("app.pinky.companion.extra.VOICE", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.getClass();
        try {
            ctx.startActivity(intent);
        } catch (ActivityNotFoundException notFound) {
            String tag = "PinkyQuick";
            String msg = "could not open " + intent.getComponent();
            Log.w(tag, msg, notFound);
        }
    }
}
