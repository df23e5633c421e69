package unnamed;

import android.view.View;

public abstract class ViewUtils {

    /**
     * Marks the view as showing sensitive data, so that only accessibility
     * services meant to assist the user may read it.
     */
    public static void setDataSensitive(View view) {
        // This method exists from API level 34.
        view.setAccessibilityDataSensitive(View.ACCESSIBILITY_DATA_SENSITIVE_YES);
    }
}
