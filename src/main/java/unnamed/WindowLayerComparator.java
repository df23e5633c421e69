/*
 * Sorts accessibility windows by their getLayer value in descending order, whatever variant built
 * the comparator.
 */
package unnamed;

import android.view.accessibility.AccessibilityWindowInfo;

import java.util.Comparator;

// Orders windows from the topmost layer down.
public final class WindowLayerComparator implements Comparator {
    /**
     * All three branches perform the same comparison, so the variant never changes the order.
     */
    public final int variant;

    public WindowLayerComparator(int variant) {
        this.variant = variant;
    }

    @Override // java.util.Comparator
    public final int compare(Object first, Object second) {
        // Comparing other to self reverses natural order: windows on layers 3 and 7 give
        // 7.compareTo(3) > 0, so the layer-7 window sorts first. Equal layers return 0, and
        // arguments that aren't windows fail the cast.
        switch (this.variant) {
            case 0:
                AccessibilityWindowInfo other = (AccessibilityWindowInfo) second;
                AccessibilityWindowInfo self = (AccessibilityWindowInfo) first;
                Integer otherLayer = Integer.valueOf(other.getLayer());
                Integer selfLayer = Integer.valueOf(self.getLayer());
                if (otherLayer != selfLayer) {
                    return otherLayer.compareTo(selfLayer);
                }
                return 0;
            case 1:
                AccessibilityWindowInfo other2 = (AccessibilityWindowInfo) second;
                AccessibilityWindowInfo self2 = (AccessibilityWindowInfo) first;
                Integer otherLayer2 = Integer.valueOf(other2.getLayer());
                Integer selfLayer2 = Integer.valueOf(self2.getLayer());
                if (otherLayer2 != selfLayer2) {
                    return otherLayer2.compareTo(selfLayer2);
                }
                return 0;
            default:
                AccessibilityWindowInfo other3 = (AccessibilityWindowInfo) second;
                AccessibilityWindowInfo self3 = (AccessibilityWindowInfo) first;
                Integer otherLayer3 = Integer.valueOf(other3.getLayer());
                Integer selfLayer3 = Integer.valueOf(self3.getLayer());
                if (otherLayer3 != selfLayer3) {
                    return otherLayer3.compareTo(selfLayer3);
                }
                return 0;
        }
    }
}
