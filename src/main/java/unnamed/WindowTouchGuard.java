/*
 * Rejects touch points that would land on the app's own interface. assertNotOwnUi checks each
 * point first against the stored overlay and pill rectangles, on display 0 only. It then checks
 * the live window list: the topmost window containing the point must not belong to this service's
 * package. The setters replace the stored lists with copies in volatile fields, so a check on any
 * thread reads a complete list. Failing either test throws ApiException "own_ui".
 */
package unnamed;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.Build;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import app.pinky.companion.PinkyAccessibilityService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class WindowTouchGuard {
    public final PinkyAccessibilityService service;
    /**
     * Screen rectangles of the overlay and of the pill; both start empty, so they block nothing
     * until a setter runs.
     */
    public volatile List overlayBounds;
    public volatile List pillBounds;

    public WindowTouchGuard(PinkyAccessibilityService service) {
        this.service = service;
        List emptyList = Collections.emptyList();
        this.pillBounds = emptyList;
        this.overlayBounds = emptyList;
    }

    /**
     * The displayId names the display, and the stored bounds are checked only on display 0. Throws
     * ApiException "own_ui" at the first point that hits.
     */
    public final void assertNotOwnUi(ArrayList points, int displayId) throws ApiException {
        // Stays empty when the lookup fails or the display has no windows, and then the window
        // test finds no hit.
        List windows = Collections.emptyList();
        if (displayId == 0) {
            // Both stored lists are checked together, overlay rectangles first.
            ArrayList ownBounds = CompanionUtils.plus(this.overlayBounds, this.pillBounds);
            Iterator pointIter = points.iterator();
            while (pointIter.hasNext()) {
                Point point = (Point) pointIter.next();
                if (!ownBounds.isEmpty()) {
                    Iterator boundsIter = ownBounds.iterator();
                    while (boundsIter.hasNext()) {
                        if (((Rect) boundsIter.next()).contains(point.x, point.y)) {
                            throw new ApiException("own_ui", "the point is on Pinky's own controls (an approval, the Working pill, its floating button or Pinky's screen); agents can never press them");
                        }
                    }
                }
            }
        }
        try {
            if (displayId == 0) {
                // getWindows covers the default display; other displays need the all-displays
                // lookup from API 30, and below it they get no windows.
                windows = this.service.getWindows();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                List<AccessibilityWindowInfo> displayWindows = (List) this.service.getWindowsOnAllDisplays().get(displayId);
                if (displayWindows != null) {
                    windows = displayWindows;
                }
            }
        } catch (Exception unused) {
        }
        try {
            // Topmost first, so the first window containing a point is the one on top.
            Iterable sorted = CompanionUtils.sorted(windows, new WindowLayerComparator(0));
            Iterator pointIter = points.iterator();
            while (pointIter.hasNext()) {
                Point point = (Point) pointIter.next();
                // The topmost window under the point decides.
                Object hit = null;
                Iterator windowIter = sorted.iterator();
                while (windowIter.hasNext()) {
                    Object candidate = windowIter.next();
                    AccessibilityWindowInfo window = (AccessibilityWindowInfo) candidate;
                    boolean contains;
                    // From API 33 the window's exact region is tested; earlier releases test its
                    // bounding rectangle, which can be larger for non-rectangular windows.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        Region region = new Region();
                        window.getRegionInScreen(region);
                        contains = region.contains(point.x, point.y);
                    } else {
                        Rect rect = new Rect();
                        window.getBoundsInScreen(rect);
                        contains = rect.contains(point.x, point.y);
                    }
                    if (contains) {
                        hit = candidate;
                        break;
                    }
                }
                AccessibilityWindowInfo topWindow = (AccessibilityWindowInfo) hit;
                if (topWindow != null) {
                    AccessibilityNodeInfo root = topWindow.getRoot();
                    boolean ownApp;
                    // A window whose root can't be read is treated as not ours.
                    if (root == null) {
                        ownApp = false;
                    } else {
                        CharSequence packageName = root.getPackageName();
                        ownApp = CompanionUtils.equalsNullSafe(packageName == null ? null : packageName.toString(), this.service.getPackageName());
                    }
                    if (ownApp) {
                        throw new ApiException("own_ui", "the point is on Pinky's own controls (an approval, the Working pill, its floating button or Pinky's screen); agents can never press them");
                    }
                }
            }
        } catch (Throwable thrown) {
            // Before API 33 the window objects are recycled on this failure path too. The
            // exception, including an own_ui rejection, is then rethrown.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                Iterator windowIter = windows.iterator();
                while (windowIter.hasNext()) {
                    ((AccessibilityWindowInfo) windowIter.next()).recycle();
                }
            }
            throw thrown;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            Iterator windowIter = windows.iterator();
            while (windowIter.hasNext()) {
                ((AccessibilityWindowInfo) windowIter.next()).recycle();
            }
        }
    }

    /**
     * Each Rect is copied so later edits by the caller can't change the stored bounds, and the
     * whole list is swapped in with one volatile write.
     */
    public final void setPillBounds(List rects) {
        ArrayList copy = new ArrayList<>(CompanionUtils.sizeOrDefault(rects));
        for (Rect rect : (List<Rect>) rects) {
            copy.add(new Rect(rect));
        }
        this.pillBounds = copy;
    }

    /**
     * Same copy-and-swap as setPillBounds, for the overlay's rectangles.
     */
    public final void setOverlayBounds(List rects) {
        ArrayList copy = new ArrayList<>(CompanionUtils.sizeOrDefault(rects));
        for (Rect rect : (List<Rect>) rects) {
            copy.add(new Rect(rect));
        }
        this.overlayBounds = copy;
    }
}
