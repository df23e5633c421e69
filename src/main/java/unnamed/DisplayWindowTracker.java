package unnamed;

import android.accessibilityservice.AccessibilityService;
import android.os.Build;
import android.util.SparseArray;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Which display a window is on, and which apps show windows on a display.
 */
public final class DisplayWindowTracker {
    public final AccessibilityService service;

    public DisplayWindowTracker(AccessibilityService service) {
        this.service = service;
    }

    /** getWindowsOnAllDisplays needs API 30; below it everything is display 0. */
    public static boolean supportsAllDisplays() {
        return Build.VERSION.SDK_INT >= 30;
    }

    /**
     * Maps each package with an application window to the display. A package that also owns
     * another kind of window (system bars, the keyboard, an overlay) goes to excluded.
     */
    public static void collectPackages(Map packages, Set excluded, int display, List<AccessibilityWindowInfo> windows) {
        for (AccessibilityWindowInfo window : windows) {
            AccessibilityNodeInfo root = window.getRoot();
            CharSequence packageName = root == null ? null : root.getPackageName();
            if (packageName == null) {
                continue;
            }
            if (window.getType() == AccessibilityWindowInfo.TYPE_APPLICATION) {
                packages.put(packageName.toString(), display);
            } else {
                excluded.add(packageName.toString());
            }
        }
    }

    /** 0 when the window is unknown or there is only the one display. */
    public final int displayOfWindow(int windowId) {
        if (windowId == -1 || !supportsAllDisplays()) {
            return 0;
        }
        SparseArray<List<AccessibilityWindowInfo>> all = service.getWindowsOnAllDisplays();
        int display = 0;
        for (int i = 0; i < all.size(); i++) {
            for (AccessibilityWindowInfo window : all.valueAt(i)) {
                if (window.getId() == windowId) {
                    display = all.keyAt(i);
                }
                if (Build.VERSION.SDK_INT < 33) {
                    window.recycle();
                }
            }
        }
        return display;
    }
}
