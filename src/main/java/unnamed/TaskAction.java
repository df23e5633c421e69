package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import app.pinky.companion.HistoryActivity;
import app.pinky.companion.R;
import app.pinky.companion.SchedulesActivity;
import app.pinky.companion.SettingsActivity;
import app.pinky.companion.TaskActivity;

import org.json.JSONObject;

/**
 * The main screen's buttons, editor actions, text changes and core callbacks; kind picks which.
 * run() serves the taps, handle() the callbacks: 5 a core state, 14 a subscription error, 10 and
 * 18 typed text, 4 and 13 the replies to the two stop buttons, 24 the reply to a kept or dropped
 * memory. Kind 29 only carries applyKeep for the suggestion rows.
 */
public final class TaskAction implements Task, Callback {
    public final int kind;
    public final TaskActivity activity;

    public TaskAction(TaskActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object run() {
        TaskActivity activity = this.activity;
        switch (kind) {
            case 0:
                // The button stays off until the card hides or the stop fails.
                UiFactory.setEnabledDimmed(activity.computerStop, false);
                CoreClient.requestAsync(CoreClient.command("stop", new Pair("computer", true)), new TaskAction(activity, 4));
                break;
            case 1:
                activity.look.launchSafely(new Intent("android.settings.ACCESSIBILITY_SETTINGS"));
                break;
            case 2:
                activity.look.launchSafely(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                        Uri.fromParts("package", activity.getPackageName(), null)));
                break;
            case 3:
            case 27:
                activity.startActivity(new Intent(activity, SettingsActivity.class));
                break;
            case 6:
                activity.settings.prefs.edit().putBoolean("battery_put_off", true).apply();
                activity.render();
                break;
            case 7:
                OemSettingsHelper.openAutoStartSettings(activity);
                break;
            case 8:
                OemSettingsHelper.requestIgnoreBatteryOptimization(activity);
                break;
            case 9:
            case 11:
                activity.sendContinue();
                break;
            case 12:
                UiFactory.setEnabledDimmed(activity.stopButton, false);
                CoreClient.requestAsync(CoreClient.command("stop"), new TaskAction(activity, 13));
                break;
            case 15: {
                UpdateInfo update = activity.update;
                if (update != null) {
                    activity.getSharedPreferences("update", Context.MODE_PRIVATE).edit().putString("put_off", update.version).apply();
                }
                activity.update = null;
                activity.render();
                break;
            }
            case 16: {
                // The same download as the settings screen's update row, sharing its busy flag.
                UpdateInfo update = activity.update;
                if (update != null && !CompanionUtils.busy) {
                    Context appContext = activity.getApplicationContext();
                    Toast.makeText(appContext, R.string.phone_update_downloading, Toast.LENGTH_SHORT).show();
                    CompanionUtils.busy = true;
                    CoreClient.post(new ActionRunner(appContext, update,
                            new BackgroundTask(new Handler(Looper.getMainLooper()), appContext, 8), 7));
                }
                break;
            }
            case 17:
            case 19:
                activity.sendSteer();
                break;
            case 20:
                activity.startTask();
                break;
            case 21:
                // Request 1 comes back in onActivityResult.
                activity.startActivityForResult(new Intent("android.speech.action.RECOGNIZE_SPEECH")
                        .putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form")
                        .putExtra("android.speech.extra.MAX_RESULTS", 1), 1);
                break;
            case 22:
            case 25:
                activity.startActivity(new Intent(activity, HistoryActivity.class));
                break;
            case 26:
                activity.startActivity(new Intent(activity, SchedulesActivity.class));
                break;
            case 28: {
                // The end card opens the finished task, which the history list leaves out.
                String id = activity.shownTaskId;
                if (id != null && id.length() > 0) {
                    new TaskActivityAction(activity, id).run();
                }
                break;
            }
            default:
                break;
        }
        return ModelCatalog.UNIT;
    }

    @Override
    public final Object handle(Object o) {
        TaskActivity activity = this.activity;
        switch (kind) {
            case 4:
            case 13:
                // A failed stop gives the button back; success leaves it off until the card hides.
                if (o != null) {
                    Log.w("PinkyScreens", "could not stop the task", (Exception) o);
                    activity.handler.post(new ActivityAction(activity, kind == 4 ? 1 : 2));
                }
                break;
            case 5:
                activity.handler.post(new UiActionRunnable(activity, (JSONObject) o, 15));
                break;
            case 10:
                activity.updateContinueButton();
                break;
            case 14:
                activity.handler.post(new TaskUpdate(activity, (String) o, 0));
                break;
            case 18:
                activity.updateSteerButton();
                break;
            case 24:
                if (o != null) {
                    Exception e = (Exception) o;
                    Log.w("PinkyScreens", "could not answer the suggestion", e);
                    activity.handler.post(new TaskUpdate(activity, CompanionUtils.memoryErrorText(activity.getResources(),
                            e instanceof CodedException ? ((CodedException) e).code : ""), 5));
                }
                break;
            default:
                break;
        }
        return ModelCatalog.UNIT;
    }

    /** Keeps or drops the suggested memory at index; the core marks it kept or dropped in the state. */
    public final void applyKeep(int index, Boolean keep) {
        CompanionUtils.setTextOrHide(activity.suggestions.numberView, "");
        CoreClient.requestAsync(CoreClient.command(keep ? "memory_keep" : "memory_drop", new Pair("index", index)),
                new TaskAction(activity, 24));
    }
}
