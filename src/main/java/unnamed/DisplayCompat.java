/*
 * Thin wrappers over API 30 calls that set a gesture's target display and stop a window from
 * fitting system windows; the two gesture methods do the same thing.
 */
package unnamed;

import android.accessibilityservice.GestureDescription;
import android.view.Window;

public abstract class DisplayCompat {
    public static void applyDisplayId(GestureDescription.Builder builder, int displayId) {
        builder.setDisplayId(displayId);
    }

    public static void disableFitSystemWindows(Window window) {
        window.setDecorFitsSystemWindows(false);
    }

    public static void applyGestureDisplayId(GestureDescription.Builder builder, int displayId) {
        builder.setDisplayId(displayId);
    }
}
