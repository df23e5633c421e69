/*
 * Runs one action of the schedules screen, chosen by the integer passed in: the notification
 * permission or settings, the exact-alarm settings, the battery-optimization exemption, or
 * otherwise starting ScheduleEditActivity. It always returns ModelCatalog.UNIT.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import app.pinky.companion.ScheduleEditActivity;
import app.pinky.companion.SchedulesActivity;

/**
 * Führt eine Aktion des Zeitplan-Bildschirms aus; jeder andere Wert öffnet
 * den Editor für einen neuen Zeitplan.
 */
public final class ScheduleAction implements Task {
	/**
	 * Action codes; any other value falls through to the default branch.
	 */
	static final int OPEN_NOTIFICATION_SETTINGS = 0;
	static final int REQUEST_EXACT_ALARM_ACCESS = 1;
	static final int REQUEST_IGNORE_BATTERY_OPTIMIZATION = 2;

	public final int action;
	public final SchedulesActivity activity;

	public ScheduleAction(SchedulesActivity activity, int action) {
		this.action = action;
		this.activity = activity;
	}

	@Override
	public Object run() {
		switch (action) {
			// Below Android 13, or once the permission is granted or has already been asked for,
			// the flow skips the request and opens the app's notification settings.
			case OPEN_NOTIFICATION_SETTINGS:
				/*
				 * Die Berechtigung wird nur einmal erfragt; danach führt der Weg
				 * in die Benachrichtigungseinstellungen der App.
				 */
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
						&& activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
						!= PackageManager.PERMISSION_GRANTED
						&& !activity.getSharedPreferences(
								"schedules", Activity.MODE_PRIVATE
						).getBoolean("asked_notifications", false)) {
					// The flag is written before the request, so the prompt is not shown again
					// from here even if the user dismisses it; 1 is the request code handed back
					// to the activity's permission result.
					activity.getSharedPreferences(
							"schedules", Activity.MODE_PRIVATE
					).edit().putBoolean("asked_notifications", true).apply();
					activity.requestPermissions(
							new String[]{Manifest.permission.POST_NOTIFICATIONS},
							1
					);
					return ModelCatalog.UNIT;
				}
				// Settings screens are started through the look factory's activity, and a missing
				// handler is ignored.
				try {
					activity.look.context.startActivity(new Intent("android.settings.APP_NOTIFICATION_SETTINGS")
							.putExtra("android.provider.extra.APP_PACKAGE", activity.getPackageName()));
				} catch (ActivityNotFoundException e) {
				}
				break;
			case REQUEST_EXACT_ALARM_ACCESS:
				// The exact-alarm request screen exists only from Android 12 (S) on; on older
				// versions this case does nothing.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
					try {
						activity.look.context.startActivity(new Intent(
								Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
								Uri.fromParts("package", activity.getPackageName(), null)
						));
					} catch (ActivityNotFoundException e) {
					}
				}
				break;
			case REQUEST_IGNORE_BATTERY_OPTIMIZATION:
				OemSettingsHelper.requestIgnoreBatteryOptimization(activity);
				break;
			default:
				activity.startActivity(new Intent(activity, ScheduleEditActivity.class));
				break;
		}
		return ModelCatalog.UNIT;
	}
}
