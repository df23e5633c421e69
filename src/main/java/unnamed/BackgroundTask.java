/*
 * Runs one of several small jobs chosen by kind, where first and second hold the inputs that kind
 * needs. run() works off the UI thread for kinds 0, 3, 5 and its default: it reads shared
 * pictures, loads a past task from the core or checks for a release. It then posts the outcome as
 * a DispatchRunnable or UiActionRunnable to the owning object's handler, while kinds 1 and 4 just
 * start an activity. handle() is the callback side for kinds 2, 6 and its own default, and both
 * methods return ModelCatalog.UNIT.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;

import app.pinky.companion.AskActivity;
import app.pinky.companion.HistoryActivity;
import app.pinky.companion.PastTaskActivity;
import app.pinky.companion.R;
import app.pinky.companion.ScheduleEditActivity;
import app.pinky.companion.SchedulesActivity;
import app.pinky.companion.SettingsActivity;
import app.pinky.companion.TaskActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public final class BackgroundTask implements Task, Callback {

    public final   Object first;
    public final Object second;
    public final       int    kind;

    public BackgroundTask(Object first, Object second, int kind) {
        this.kind       = kind;
        this.first = first;
        this.second    = second;
    }

    @Override
    public Object run() {
        switch (this.kind) {
        case 0: {
            ArrayList uris = (ArrayList) this.first;
            AskActivity ask = (AskActivity) this.second;
            // Set only when decodeImage throws; a picture that decodes to null is dropped without
            // setting it.
            BooleanHolder failed = new BooleanHolder();
            // Only the first four shared pictures are read.
            Iterable firstFour = new ArrayList(uris.subList(0, Math.min(4, uris.size())));
            // With six shared Uris, subList(0, 4) keeps four; with two, min gives 2; with none,
            // nothing is read and an empty list is posted.
            ArrayList images = new ArrayList();
            for (Uri uri : (Iterable<Uri>) firstFour) {
                Pair image;
                try {
                    image = ask.decodeImage(uri);
                } catch (Exception exc) {
                    Log.w("PinkyAsk", "could not read a shared picture", exc);
                    failed.value = true;
                    image = null;
                }
                if (image != null) {
                    images.add(image);
                }
            }
            // The pictures and the failure flag go to the activity's handler, so the results are
            // applied there rather than on this worker.
            ask.handler.post(new DispatchRunnable(ask, images, failed, 0));
            break;
        }
        case 1: {
            HistoryActivity historyActivity = (HistoryActivity) this.first;
            String taskId = (String) this.second;
            historyActivity.startActivity(
                new Intent(historyActivity, PastTaskActivity.class).putExtra("app.pinky.companion.extra.TASK", taskId)
            );
            break;
        }
        case 3: {
            PastTaskActivity pastTaskActivity = (PastTaskActivity) this.first;
            String taskId = (String) this.second;
            // task ends up as either the first task object or a Failure, never null, when posted.
            Object task;
            try {
                // The locale is loaded before the request. An empty or missing history array, or a
                // first element that is not an object, becomes CodedException "gone", which the
                // catch below wraps like any other error.
                CoreClient.loadLocale(pastTaskActivity);
                JSONArray history = CoreClient.request(
                    CoreClient.command("history", new Pair("id", taskId))
                ).optJSONArray("history");
                if (history == null || (task = history.optJSONObject(0)) == null) {
                    throw new CodedException("gone", "the core sent no task");
                }
            } catch (Throwable th) {
                task = new Failure(th);
            }
            pastTaskActivity.handler.post(
                new UiActionRunnable(pastTaskActivity, task, 10)
            );
            break;
        }
        case 4: {
            SchedulesActivity schedulesActivity = (SchedulesActivity) this.first;
            String scheduleId = (String) this.second;
            schedulesActivity.startActivity(
                new Intent(schedulesActivity, ScheduleEditActivity.class).putExtra("schedule", scheduleId)
            );
            break;
        }
        case 5: {
            Context context = (Context) this.first;
            SettingsActivity activity = (SettingsActivity) this.second;
            ValueHolder holder = new ValueHolder();
            String text;
            try {
                // holder is filled only after the fetch returns, so after an exception it is never
                // set; a null release shows the up-to-date text.
                UpdateInfo release = CompanionUtils.fetchLatestRelease(context);
                holder.value = release;
                if (release != null) {
                    text = activity.getString(R.string.phone_update_available, release.version);
                    if (text == null) {
                        text = activity.getString(R.string.phone_update_current);
                    }
                } else {
                    text = activity.getString(R.string.phone_update_current);
                }
            } catch (Exception e) {
                Log.w("PinkyScreens", "could not check for updates", e);
                // An IOException is treated as being offline; any other exception shows the
                // generic failure text.
                text = activity.getString(e instanceof IOException ? R.string.phone_update_offline : R.string.phone_update_failed);
            }
            activity.mainHandler.post(new DispatchRunnable(activity, text, holder, 5));
            break;
        }
        default: {
            // Any kind without its own case lands here: the update check runs only for its side
            // effects, its errors are dropped, and kind 16 is posted either way.
            Context ctx = (Context) this.first;
            TaskActivity activity = (TaskActivity) this.second;
            try {
                CompanionUtils.fetchLatestRelease(ctx);
            } catch (Exception ignored) {
                // A failed update check does not matter here.
            }
            activity.handler.post(
                new UiActionRunnable(activity, ctx, 16)
            );
            break;
        }
        }
        return ModelCatalog.UNIT;
    }

    @Override
    public Object handle(Object obj) {
        switch (this.kind) {
        case 2: {
            // obj is the exception given to the callback; the ViewEnabler is posted to the
            // overlay's handler together with the TextView.
            PillOverlayManager pillOverlayManager = (PillOverlayManager) this.first;
            TextView textView = (TextView) this.second;
            Exception exc = (Exception) obj;
            pillOverlayManager.handler.post(new ViewEnabler(exc, textView, 1));
            break;
        }
        case 6: {
            SettingsActivity settingsActivity = (SettingsActivity) this.first;
            List list = (List) this.second;
            // obj is a position in list; list.get throws IndexOutOfBoundsException for a position
            // outside it.
            int index = ((Integer) obj).intValue();
            TaskPrefs settings = settingsActivity.settings;
            // Unset settings go to CompanionUtils.throwLateinit, and nothing is saved.
            if (settings == null) {
                CompanionUtils.throwLateinit("settings");
                throw null;
            }
            String serviceId = ((ServiceConfig) list.get(index)).id;
            // apply() updates the in-memory preferences at once and writes to disk later, so
            // refreshRows already sees the chosen service id.
            settings.prefs.edit().putString("service", serviceId).apply();
            settingsActivity.refreshRows();
            break;
        }
        default: {
            Handler handler = (Handler) this.first;
            Context context = (Context) this.second;
            ProbeResult probeResult = (ProbeResult) obj;
            // A null probe result posts nothing.
            if (probeResult != null) {
                handler.post(new UiActionRunnable(context, probeResult, 17));
            }
            break;
        }
        }
        return ModelCatalog.UNIT;
    }
}
