/*
 * Routes settings-screen actions through one class keyed by id. handle serves formatters,
 * preference savers and request replies, while run performs the remaining actions. Formatters turn
 * a number into display text, savers write max_cost, max_minutes or max_steps to the preferences,
 * and reply cases post work to the activity's main handler. run opens dialogs, system settings
 * screens or other activities, toggles the floating button and starts or checks for updates.
 */
package unnamed;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import app.pinky.companion.BackgroundActivity;
import app.pinky.companion.MemoryActivity;
import app.pinky.companion.R;
import app.pinky.companion.SettingsActivity;

import java.io.File;

import org.json.JSONObject;

public final class SettingsTask implements Callback, Task {
   public final int id;
   public final SettingsActivity activity;

   public SettingsTask(SettingsActivity activity, int id) {
      this.id = id;
      this.activity = activity;
   }

   @Override
   public Object handle(Object value) {
      SettingsActivity activity = this.activity;
      switch (this.id) {
      case 0: {
         // The value arrives boxed as Double and is unboxed here, so a null value would throw
         // NullPointerException.
         double cost = (Double) value;
         return activity.formatCost(cost);
      }
      case 1: {
         double cost = (Double) value;
         TaskPrefs settings = activity.settings;
         // settings is late-initialised; throw null ends this branch so settings is non-null
         // below.
         if (settings == null) {
            CompanionUtils.throwLateinit("settings");
            throw null;
         }
         // Preferences store a float, so the double is narrowed; for example, 0.1 is kept as the
         // nearest float. apply writes in the background.
         settings.prefs.edit().putFloat("max_cost", (float) cost).apply();
         return ModelCatalog.UNIT;
      }
      case 2: {
         Integer minutes = (Integer) value;
         Resources resources = activity.getResources();
         // minutes both selects the plural form and fills the format argument, so 1 and 5 can use
         // different wording.
         return resources.getQuantityString(R.plurals.phone_minutes, minutes, new Object[]{minutes});
      }
      case 3: {
         int minutes = (Integer) value;
         TaskPrefs settings = activity.settings;
         if (settings == null) {
            CompanionUtils.throwLateinit("settings");
            throw null;
         }
         settings.prefs.edit().putInt("max_minutes", minutes).apply();
         return ModelCatalog.UNIT;
      }
      case 20: {
         JSONObject result = (JSONObject) value;
         // The JSON reply is not applied here; it is posted to the activity's mainHandler as a
         // UiActionRunnable of kind 14.
         activity.mainHandler.post(new UiActionRunnable(activity, result, 14));
         return ModelCatalog.UNIT;
      }
      case 21: {
         String error = (String) value;
         activity.mainHandler.post(new WorkRunnable(10, activity));
         return ModelCatalog.UNIT;
      }
      case 22: {
         UsageRow row = (UsageRow) value;
         TaskPrefs settings = activity.settings;
         if (settings == null) {
            CompanionUtils.throwLateinit("settings");
            throw null;
         }
         Resources resources = activity.getResources();
         String service = row.service;
         ServiceConfig config = ModelCatalog.CATALOG.findService(settings.context, service);
         String label = row.host;
         // Known services get their own label unless a custom host was given for a custom service
         if (config != null && (label.length() == 0 || !config.custom)) {
            label = TaskPrefs.serviceLabel(resources, config);
         }
         // If no label results, such as an empty host with no known service, the raw service id
         // becomes the title.
         String title = label.length() != 0 ? label : service;
         String model = row.model;
         // Example: title X and model m give "X · m", and the model passes through the service's
         // label lookup when a config exists.
         String header = title + " · " + (config != null ? config.getModelLabel(model) : model);
         int requests = row.requests;
         String requestsText = activity.getResources().getQuantityString(R.plurals.phone_usage_requests, requests, new Object[]{requests});
         // The token figure is the sum of input, output, cache-read and cache-write counts; cost
         // and unpriced go to the formatter unchanged.
         return header + "\n" + requestsText + " · " + CompanionUtils.formatUsageTotals(activity.getResources(), row.input + row.output + row.cacheRead + row.cacheWrite, row.cost, row.unpriced);
      }
      case 23: {
         String url = CompanionUtils.trimTrailingSlashes((String) value);
         return url.length() != 0 && !url.startsWith("https://") && !url.startsWith("http://")
                 ? activity.getString(R.string.phone_url_err) : null;
      }
      case 24: {
         Integer steps = (Integer) value;
         Resources resources = activity.getResources();
         // steps selects the plural form and is also the format argument.
         return resources.getQuantityString(R.plurals.phone_steps, steps, new Object[]{steps});
      }
      // Every id without its own case lands here and writes max_steps. A wrong id passed to handle
      // therefore changes the step limit.
      default: {
         int steps = (Integer) value;
         TaskPrefs settings = activity.settings;
         if (settings == null) {
            CompanionUtils.throwLateinit("settings");
            throw null;
         }
         settings.prefs.edit().putInt("max_steps", steps).apply();
         return ModelCatalog.UNIT;
      }
      }
   }

   @Override
   public Object run() {
      SettingsActivity activity = this.activity;
      switch (this.id) {
      case 4:
         activity.showServiceDialog();
         return ModelCatalog.UNIT;
      case 5: {
         UiFactory look = activity.look;
         if (look == null) {
            CompanionUtils.throwLateinit("look");
            throw null;
         }
         // launchSafely opens accessibility settings. The app-details case below instead catches
         // ActivityNotFoundException itself and does nothing when no activity handles the intent.
         look.launchSafely(new Intent("android.settings.ACCESSIBILITY_SETTINGS"));
         return ModelCatalog.UNIT;
      }
      case 6: {
         UiFactory look = activity.look;
         if (look == null) {
            CompanionUtils.throwLateinit("look");
            throw null;
         }
         Activity host = look.context;
         // The package URI built from this app's own package name selects its details page.
         Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.fromParts("package", host.getPackageName(), null));

         try {
            host.startActivity(intent);
         } catch (ActivityNotFoundException e) {
         }

         return ModelCatalog.UNIT;
      }
      case 7:
         // Once battery optimisation is already ignored, the app details page opens instead of the
         // request being shown again.
         if (OemSettingsHelper.isIgnoringBatteryOptimizations(activity)) {
            OemSettingsHelper.openAppDetailsSettings(activity);
         } else {
            OemSettingsHelper.requestIgnoreBatteryOptimization(activity);
         }
         return ModelCatalog.UNIT;
      case 8: {
         UiFactory look = activity.look;
         if (look == null) {
            CompanionUtils.throwLateinit("look");
            throw null;
         }
         Intent intent = new Intent(activity, BackgroundActivity.class);

         try {
            // If no activity handles the intent, the exception is swallowed and the tap has no
            // effect.
            look.context.startActivity(intent);
         } catch (ActivityNotFoundException e) {
         }

         return ModelCatalog.UNIT;
      }
      case 9:
         // The flag passed is the opposite of whether the floating_button file exists, so each tap
         // flips it; rows are refreshed to show the new state.
         ModelCatalog.setFloatingButtonEnabled(activity, !(new File(activity.getFilesDir(), "floating_button")).exists());
         activity.refreshRows();
         return ModelCatalog.UNIT;
      case 10:
         OemSettingsHelper.openAutoStartSettings(activity);
         return ModelCatalog.UNIT;
      case 11: {
         UpdateInfo info = activity.updateInfo;
         if (info != null) {
            Context appContext = activity.getApplicationContext();
            // With update info present, a tap starts a download unless CompanionUtils.busy is set.
            // busy is raised before the ActionRunner is posted, so further taps show no toast and
            // post nothing while it stays set.
            if (!CompanionUtils.busy) {
               Toast.makeText(appContext, R.string.phone_update_downloading, Toast.LENGTH_SHORT).show();
               Handler handler = new Handler(Looper.getMainLooper());
               // The finish callback gets the application context and a Handler on the main
               // looper.
               BackgroundTask onFinished = new BackgroundTask(handler, appContext, 8);
               if (!CompanionUtils.busy) {
                  CompanionUtils.busy = true;
                  CoreClient.post(new ActionRunner(appContext.getApplicationContext(), info, onFinished, 7));
               }
            }
         } else if (!activity.updateDismissed) {
            // Without update info, updateDismissed limits the check to one start: the row text
            // switches to the checking message, and a kind 5 BackgroundTask is posted.
            activity.updateDismissed = true;
            activity.updateText = activity.getString(R.string.phone_update_checking);
            activity.refreshRows();
            Context appContext = activity.getApplicationContext();
            CoreClient.post(new BackgroundTask(appContext, activity, 5));
         }

         return ModelCatalog.UNIT;
      }
      case 12:
         activity.showKeyMenu();
         return ModelCatalog.UNIT;
      case 13:
         activity.showModelDialog(null);
         return ModelCatalog.UNIT;
      case 14:
         activity.showUrlDialog(null);
         return ModelCatalog.UNIT;
      case 15:
         activity.startCheck();
         return ModelCatalog.UNIT;
      case 16:
         activity.showStepsDialog();
         return ModelCatalog.UNIT;
      case 17:
         activity.showTimeDialog();
         return ModelCatalog.UNIT;
      case 18:
         activity.showCostDialog();
         return ModelCatalog.UNIT;
      default:
         // Any id with no case here, such as 19, opens MemoryActivity.
         activity.startActivity(new Intent(activity, MemoryActivity.class));
         return ModelCatalog.UNIT;
      }
   }
}
