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

/**
 * Refuses points that land on this app's own UI, judged by stored bounds and by the window under
 * each point.
 */
public final class WindowTouchGuard {
    public final PinkyAccessibilityService service;
    public volatile List overlayBounds;
    public volatile List pillBounds;

    public WindowTouchGuard(PinkyAccessibilityService pinkyAccessibilityService) {
        this.service = pinkyAccessibilityService;
        List emptyList = Collections.emptyList();
        this.pillBounds = emptyList;
        this.overlayBounds = emptyList;
    }

    /**
     * i is the display id, and the stored bounds are checked only on display 0. Throws
     * ApiException "own_ui" at the first point that hits.
     */
    public final void assertNotOwnUi(ArrayList arrayList, int i) throws ApiException {
        List list = Collections.emptyList();
        if (i == 0) {
            // The setters replace each bounds list whole, so every volatile read here returns one
            // complete list.
            ArrayList plus = CompanionUtils.plus(this.overlayBounds, this.pillBounds);
            Iterator it2 = arrayList.iterator();
            while (it2.hasNext()) {
                Point point = (Point) it2.next();
                if (!plus.isEmpty()) {
                    Iterator it3 = plus.iterator();
                    while (it3.hasNext()) {
                        if (((Rect) it3.next()).contains(point.x, point.y)) {
                            throw new ApiException("own_ui", "the point is on Pinky's own controls (an approval, the Working pill, its floating button or Pinky's screen); agents can never press them");
                        }
                    }
                }
            }
        }
        // If fetching the windows fails, the list stays empty and only the bounds check above
        // applies.
        try {
            if (i == 0) {
                list = this.service.getWindows();
            } else if (Build.VERSION.SDK_INT >= 30) {
                List<AccessibilityWindowInfo> list3 = (List) this.service.getWindowsOnAllDisplays().get(i);
                if (list3 != null) {
                    list = list3;
                }
            }
        } catch (Exception unused) {
        }
        try {
            // Sorted from the highest layer down, so the first window that contains the point is
            // the topmost one.
            Iterable sorted = CompanionUtils.sorted(list, new WindowLayerComparator(0));
            Iterator it4 = arrayList.iterator();
            while (it4.hasNext()) {
                Point point2 = (Point) it4.next();
                // The topmost window under the point decides.
                Object it = null;
                Iterator it5 = sorted.iterator();
                while (it5.hasNext()) {
                    Object next = it5.next();
                    AccessibilityWindowInfo accessibilityWindowInfo = (AccessibilityWindowInfo) next;
                    boolean contains;
                    // From API 33 the window's exact region is used; earlier versions use its
                    // bounding rectangle.
                    if (Build.VERSION.SDK_INT >= 33) {
                        Region region = new Region();
                        accessibilityWindowInfo.getRegionInScreen(region);
                        contains = region.contains(point2.x, point2.y);
                    } else {
                        Rect rect = new Rect();
                        accessibilityWindowInfo.getBoundsInScreen(rect);
                        contains = rect.contains(point2.x, point2.y);
                    }
                    if (contains) {
                        it = next;
                        break;
                    }
                }
                AccessibilityWindowInfo accessibilityWindowInfo2 = (AccessibilityWindowInfo) it;
                if (accessibilityWindowInfo2 != null) {
                    AccessibilityNodeInfo root = accessibilityWindowInfo2.getRoot();
                    boolean z;
                    // A window without a root has no package to compare, so it does not block the
                    // point.
                    if (root == null) {
                        z = false;
                    } else {
                        CharSequence packageName = root.getPackageName();
                        z = CompanionUtils.equalsNullSafe(packageName == null ? null : packageName.toString(), this.service.getPackageName());
                    }
                    if (z) {
                        throw new ApiException("own_ui", "the point is on Pinky's own controls (an approval, the Working pill, its floating button or Pinky's screen); agents can never press them");
                    }
                }
            }
        } catch (Throwable th) {
            // Below API 33 the fetched window infos are recycled on both the normal and the
            // throwing path.
            if (Build.VERSION.SDK_INT < 33) {
                Iterator it7 = list.iterator();
                while (it7.hasNext()) {
                    ((AccessibilityWindowInfo) it7.next()).recycle();
                }
            }
            throw th;
        }
        if (Build.VERSION.SDK_INT < 33) {
            Iterator it6 = list.iterator();
            while (it6.hasNext()) {
                ((AccessibilityWindowInfo) it6.next()).recycle();
            }
        }
    }

    /**
     * Rects are copied, so later changes to the caller's rects leave the guard's bounds unchanged.
     */
    public final void setPillBounds(List list) {
        ArrayList copy = new ArrayList<>(CompanionUtils.sizeOrDefault(list));
        for (Rect rect : (List<Rect>) list) {
            copy.add(new Rect(rect));
        }
        this.pillBounds = copy;
    }

    public final void setOverlayBounds(List list) {
        ArrayList copy = new ArrayList<>(CompanionUtils.sizeOrDefault(list));
        for (Rect rect : (List<Rect>) list) {
            copy.add(new Rect(rect));
        }
        this.overlayBounds = copy;
    }
}
