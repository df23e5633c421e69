package unnamed;

import android.view.accessibility.AccessibilityWindowInfo;

import java.util.Comparator;

// Orders windows from the topmost layer down.
public final class WindowLayerComparator implements Comparator {
    /**
     * Every variant orders windows the same way, so the value does not change the ordering.
     */
    public final int variant;

    public WindowLayerComparator(int i) {
        this.variant = i;
    }

    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        // The second argument's layer is compared with the first's, so higher layers sort first;
        // layers 5 and 2 give 5 before 2.
        switch (this.variant) {
            case 0:
                AccessibilityWindowInfo other = (AccessibilityWindowInfo) obj2;
                AccessibilityWindowInfo self = (AccessibilityWindowInfo) obj;
                Integer valueOf = Integer.valueOf(other.getLayer());
                Integer valueOf2 = Integer.valueOf(self.getLayer());
                // Equal layers give 0 on either branch, so a stable sort keeps such windows in
                // their input order.
                if (valueOf != valueOf2) {
                    return valueOf.compareTo(valueOf2);
                }
                return 0;
            case 1:
                AccessibilityWindowInfo other2 = (AccessibilityWindowInfo) obj2;
                AccessibilityWindowInfo self2 = (AccessibilityWindowInfo) obj;
                Integer valueOf3 = Integer.valueOf(other2.getLayer());
                Integer valueOf4 = Integer.valueOf(self2.getLayer());
                if (valueOf3 != valueOf4) {
                    return valueOf3.compareTo(valueOf4);
                }
                return 0;
            default:
                AccessibilityWindowInfo other3 = (AccessibilityWindowInfo) obj2;
                AccessibilityWindowInfo self3 = (AccessibilityWindowInfo) obj;
                Integer valueOf5 = Integer.valueOf(other3.getLayer());
                Integer valueOf6 = Integer.valueOf(self3.getLayer());
                if (valueOf5 != valueOf6) {
                    return valueOf5.compareTo(valueOf6);
                }
                return 0;
        }
    }
}
