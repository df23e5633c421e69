/*
 * Performs one operation on a PillOverlayManager, chosen by action, when run as a posted task. The
 * actions hide everything, collapse the pill, end a reposition, follow app foreground changes,
 * fall back to shell port 0 or tear the overlay down. Any other action applies an empty state.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.os.Handler;
import android.view.View;

import java.util.Collections;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

public final class SessionTask implements Runnable {

    public final       PillOverlayManager overlay;
    public final int             action;

    public SessionTask(PillOverlayManager overlay, int action) {
        this.action  = action;
        this.overlay = overlay;
    }

    @Override
    public final void run() {
        switch (this.action) {
        case 0: {
            this.overlay.hideAll();
            return;
        }
        case 1: {
            OverlayHolder pill = this.overlay.pill;
            // Collapses only an expanded pill that is not being dragged and whose state is set and
            // not ENDED.
            if (pill != null && !pill.collapsed && !pill.isDragging) {
                AgentKind state = pill.state;
                if (state != null && state != AgentKind.ENDED) {
                    this.overlay.setCollapsed(pill, true);
                }
            }
            return;
        }
        case 2: {
            this.overlay.repositioning = false;
            this.overlay.updateTouchRegions();
            return;
        }
        case 3: {
            boolean isForeground = this.overlay.isAppForeground();
            // Acts only when the value changes, so repeated checks with the same result do
            // nothing. The pill hides while the app is in
            // the foreground.
            if (isForeground != this.overlay.obscured) {
                this.overlay.obscured = isForeground;
                OverlayHolder pill = this.overlay.pill;
                if (pill != null) {
                    pill.root.setVisibility(isForeground ? View.GONE : View.VISIBLE);
                }
                this.overlay.scheduleAutoHide();
                this.overlay.updateTouchRegions();
            }
            return;
        }
        case 4: {
            // A negative discoveredPort means no port was found; action 5 resets it to -1.
            if (this.overlay.discoveredPort < 0) {
                this.overlay.setShellPort(0);
            }
            return;
        }
        case 5: {
            // Teardown cancels the retry and the discovery first, then resets the port so that
            // action 4 treats it as unknown.
            this.overlay.handler.removeCallbacks(this.overlay.shellRetryTask);
            NsdDiscovery discovery = this.overlay.adbDiscovery;
            if (discovery != null) {
                discovery.stop();
            }
            this.overlay.adbDiscovery = null;
            this.overlay.discoveredPort = -1;
            PinkyOverlay floatingWindow = this.overlay.floatingWindow;
            floatingWindow.removeOverlay();
            ExecutorService executor = floatingWindow.worker;
            executor.execute(new SocketTask(floatingWindow, 0));
            // shutdown() still lets the SocketTask just submitted run, but the executor accepts no
            // new work.
            executor.shutdown();
            Handler handler = this.overlay.handler;
            handler.removeCallbacks(this.overlay.idleHideTask);
            handler.removeCallbacks(this.overlay.layoutTask);
            this.overlay.repositioning = false;
            OverlayHolder pill = this.overlay.pill;
            if (pill != null) {
                // The pulse is cancelled before its views are removed.
                ValueAnimator pulse = pill.pulseAnimator;
                if (pulse != null) {
                    pulse.cancel();
                }
            }
            this.overlay.removeOverlay(this.overlay.pill);
            this.overlay.removeOverlay(this.overlay.approvalCard);
            this.overlay.pill = null;
            this.overlay.approvalCard = null;
            // Empty bounds leave the touch guard with no overlay regions once both views are gone.
            this.overlay.service.touchGuard.setOverlayBounds(Collections.emptyList());
            return;
        }
        default:
            // Any action other than 0 to 5 applies an empty JSON state.
            this.overlay.applyState(new JSONObject());
            return;
        }
    }
}
