/*
 * Maps the device maker to one of four families and opens this app's battery and autostart
 * settings screens. getManufacturerKey feeds autostartIntent, which feeds openAutoStartSettings.
 * When no maker screen applies, or starting it throws, the app details page opens instead. Each
 * screen start is wrapped in try/catch, so a screen the device lacks doesn't crash the caller.
 */
package unnamed;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import java.util.Locale;

/**
 * Battery optimisation and the makers' own autostart screens.
 */
public abstract class OemSettingsHelper {

    /**
     * The maker family whose autostart screen is known, or null for any other maker.
     */
    public static String getManufacturerKey() {
        // Locale.ROOT keeps the match the same under every locale. Under Turkish rules, "XIAOMI"
        // would lowercase with a dotless i and miss its case. A null maker becomes an empty string
        // and falls to null.
        String maker = Build.MANUFACTURER != null ? Build.MANUFACTURER.toLowerCase(Locale.ROOT) : "";
        // Sub-brands share their parent's screen; for example, "Redmi" lowercases to "redmi" and
        // returns "xiaomi".
        switch (maker) {
            case "xiaomi":
            case "redmi":
            case "poco":
                return "xiaomi";
            case "huawei":
            case "honor":
                return "huawei";
            case "oppo":
            case "realme":
            case "oneplus":
                return "oppo";
            case "vivo":
            case "iqoo":
                return "vivo";
            default:
                return null;
        }
    }

    /** The maker's autostart screen, or null when the maker is not known. */
    public static Intent autostartIntent() {
        String key = getManufacturerKey();
        if (key == null) {
            return null;
        }
        ComponentName screen;
        switch (key) {
            case "xiaomi":
                screen = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
                break;
            case "huawei":
                screen = new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity");
                break;
            case "oppo":
                screen = new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity");
                break;
            // Only "vivo" reaches here, because a null key returned early and the other three keys
            // have cases.
            default:
                screen = new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity");
                break;
        }
        // Setting the component makes the intent explicit; if that activity isn't installed,
        // startActivity throws ActivityNotFoundException and openAutoStartSettings falls back.
        return new Intent().setComponent(screen);
    }

    public static boolean isIgnoringBatteryOptimizations(Context context) {
        PowerManager power = context.getSystemService(PowerManager.class);
        // A missing PowerManager counts as not exempt.
        return power != null && power.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    /** Asks for the exemption; without that prompt, the list of exemptions opens instead. */
    public static void requestIgnoreBatteryOptimization(Activity activity) {
        try {
            // The package Uri names this app, so the system prompt asks about it directly.
            activity.startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.fromParts("package", activity.getPackageName(), null)));
        } catch (Exception e) {
            // The inner catch swallows a second failure, so the method returns quietly when
            // neither screen opens.
            try {
                activity.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
            } catch (Exception ignored) {
            }
        }
    }

    public static void openAppDetailsSettings(Activity activity) {
        try {
            activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", activity.getPackageName(), null)));
        } catch (Exception ignored) {
        }
    }

    /** A maker screen that is missing or refuses to open falls back to the app's details. */
    public static void openAutoStartSettings(Activity activity) {
        Intent intent = autostartIntent();
        try {
            // A null intent skips straight to the details fallback, as does an exception from
            // startActivity.
            if (intent != null) {
                activity.startActivity(intent);
                return;
            }
        } catch (Exception e) {
        }
        openAppDetailsSettings(activity);
    }
}
