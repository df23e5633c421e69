/*
 * Serves a PinkyAccessibilityService in two roles: as a Task whose mode picks what run produces,
 * and as a Callback for core state. Mode 0 scans the current windows for packages and posts the
 * result to the main handler. Modes 1 to 3 return a new StartGuard or a preferences file, and any
 * other mode reads a boolean resource. handle starts the guarded work once and updates
 * notifications on each state.
 */
package unnamed;

import android.accessibilityservice.AccessibilityService;
import android.util.SparseArray;
import android.view.accessibility.AccessibilityWindowInfo;

import app.pinky.companion.PinkyAccessibilityService;
import app.pinky.companion.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class ServiceProvider
implements Task,
Callback {
    public final int mode;
    public final PinkyAccessibilityService service;

    @Override
    public Object run() {
        PinkyAccessibilityService pinkyAccessibilityService = this.service;
        switch (this.mode) {
            case 0: {
                DisplayWindowTracker displayWindowTracker = pinkyAccessibilityService.windowTracker;
                HashMap packages = new HashMap<>();
                HashSet excluded = new HashSet<>();
                // Without all-display support only the default window list is read, filed under
                // display 0.
                boolean allDisplays = DisplayWindowTracker.supportsAllDisplays();
                AccessibilityService accessibilityService = displayWindowTracker.service;
                if (allDisplays) {
                    SparseArray<List<AccessibilityWindowInfo>> windows = accessibilityService.getWindowsOnAllDisplays();
                    int size = windows.size();
                    for (int i = 0; i < size; i++) {
                        DisplayWindowTracker.collectPackages(packages, excluded, windows.keyAt(i), windows.valueAt(i));
                    }
                } else {
                    List<AccessibilityWindowInfo> windows = accessibilityService.getWindows();
                    DisplayWindowTracker.collectPackages(packages, excluded, 0, windows);
                }
                LinkedHashMap remaining = new LinkedHashMap<>(packages);
                // Removing through keySet deletes the excluded packages from the copy and leaves
                // the scanned map untouched.
                remaining.keySet().removeAll(excluded);
                Map result = remaining;
                int size = remaining.size();
                // Sizes 0 and 1 become compact immutable maps; larger results stay as the
                // LinkedHashMap copy.
                if (size == 0) {
                    result = Collections.emptyMap();
                } else if (size == 1) {
                    Map.Entry entry = (Map.Entry) remaining.entrySet().iterator().next();
                    result = Collections.singletonMap(entry.getKey(), entry.getValue());
                }
                pinkyAccessibilityService.mainHandler.post(new UiActionRunnable(pinkyAccessibilityService, result, 11));
                return ModelCatalog.UNIT;
            }
            case 1: {
                return new StartGuard(pinkyAccessibilityService);
            }
            case 2: {
                // Mode 0 is Context.MODE_PRIVATE.
                return pinkyAccessibilityService.getSharedPreferences("service_config", 0);
            }
            case 3: {
                return pinkyAccessibilityService.getSharedPreferences("mode", 0);
            }
            default: {
                return pinkyAccessibilityService.getResources().getBoolean(R.bool.on_phone_ui);
            }
        }
    }

    @Override
    public Object handle(Object value) {
        JSONObject state = (JSONObject) value;
        StartGuard startGuard = (StartGuard) this.service.startGuardTask.run();
        // getAndSet makes the check and the flip one atomic step, so MultiTask 8 is posted once
        // per StartGuard even if states arrive on several threads; later states only refresh
        // notifications.
        if (!startGuard.started.getAndSet(true)) {
            CoreClient.post(new MultiTask(8, startGuard));
        }
        NotificationHelper.instance.updateNotifications(startGuard.context, state);
        return ModelCatalog.UNIT;
    }

    public ServiceProvider(PinkyAccessibilityService pinkyAccessibilityService, int mode) {
        this.mode = mode;
        this.service = pinkyAccessibilityService;
    }
}
