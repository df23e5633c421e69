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

/**
 * kind picks the job. run() serves kinds 0, 1, 3, 4, 5 and a default. handle() serves 2, 6 and a
 * default. first and second are cast per kind, so a mismatched pair throws ClassCastException.
 */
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
            ArrayList list = (ArrayList) this.first;
            AskActivity ask = (AskActivity) this.second;
            // Set when any picture fails to decode. Later pictures are still read, and the flag
            // travels with the decoded list.
            BooleanHolder booleanHolder = new BooleanHolder();
            // Only the first four shared pictures are read.
            Iterable yList = new ArrayList(list.subList(0, Math.min(4, list.size())));
            ArrayList array = new ArrayList();
            for (Uri uri : (Iterable<Uri>) yList) {
                Pair decodeImage;
                try {
                    decodeImage = ask.decodeImage(uri);
                } catch (Exception exc) {
                    Log.w("PinkyAsk", "could not read a shared picture", exc);
                    booleanHolder.value = true;
                    decodeImage = null;
                }
                // A null result drops the picture without setting the failure flag.
                if (decodeImage != null) {
                    array.add(decodeImage);
                }
            }
            ask.handler.post(new DispatchRunnable(ask, array, booleanHolder, 0));
            break;
        }
        case 1: {
            HistoryActivity historyActivity = (HistoryActivity) this.first;
            String str = (String) this.second;
            historyActivity.startActivity(
                new Intent(historyActivity, PastTaskActivity.class).putExtra("app.pinky.companion.extra.TASK", str)
            );
            break;
        }
        case 3: {
            PastTaskActivity pastTaskActivity = (PastTaskActivity) this.first;
            String str2 = (String) this.second;
            // obj ends up as either the first task object or a Failure, never null, when posted.
            Object obj;
            try {
                CoreClient.loadLocale(pastTaskActivity);
                JSONArray optJSONArray = CoreClient.request(
                    CoreClient.command("history", new Pair("id", str2))
                ).optJSONArray("history");
                // A missing or empty "history" array becomes a "gone" error, so the activity gets
                // a Failure just as it does for a request error.
                if (optJSONArray == null || (obj = optJSONArray.optJSONObject(0)) == null) {
                    throw new CodedException("gone", "the core sent no task");
                }
            } catch (Throwable th) {
                obj = new Failure(th);
            }
            pastTaskActivity.handler.post(
                new UiActionRunnable(pastTaskActivity, obj, 10)
            );
            break;
        }
        case 4: {
            SchedulesActivity schedulesActivity = (SchedulesActivity) this.first;
            String str3 = (String) this.second;
            schedulesActivity.startActivity(
                new Intent(schedulesActivity, ScheduleEditActivity.class).putExtra("schedule", str3)
            );
            break;
        }
        case 5: {
            Context context = (Context) this.first;
            SettingsActivity activity = (SettingsActivity) this.second;
            ValueHolder holder = new ValueHolder();
            String string;
            try {
                UpdateInfo one = CompanionUtils.fetchLatestRelease(context);
                holder.value = one;
                // A null release shows the up-to-date text and leaves holder.value null.
                if (one != null) {
                    string = activity.getString(R.string.phone_update_available, one.version);
                    if (string == null) {
                        string = activity.getString(R.string.phone_update_current);
                    }
                } else {
                    string = activity.getString(R.string.phone_update_current);
                }
            } catch (Exception e) {
                Log.w("PinkyScreens", "could not check for updates", e);
                // An IOException shows the offline text. Any other exception shows the generic
                // failure text.
                string = activity.getString(e instanceof IOException ? R.string.phone_update_offline : R.string.phone_update_failed);
            }
            activity.mainHandler.post(new DispatchRunnable(activity, string, holder, 5));
            break;
        }
        default: {
            Context ctx = (Context) this.first;
            TaskActivity activity2 = (TaskActivity) this.second;
            try {
                // Same fetch as kind 5, but the result is dropped. The UI step is posted whether
                // the fetch succeeded or not.
                CompanionUtils.fetchLatestRelease(ctx);
            } catch (Exception exc2) {
                // A failed update check does not matter here.
            }
            activity2.handler.post(
                new UiActionRunnable(activity2, ctx, 16)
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
            PillOverlayManager pillOverlayManager = (PillOverlayManager) this.first;
            TextView textView = (TextView) this.second;
            Exception exc = (Exception) obj;
            pillOverlayManager.handler.post(new ViewEnabler(exc, textView, 1));
            break;
        }
        case 6: {
            SettingsActivity settingsActivity = (SettingsActivity) this.first;
            List list = (List) this.second;
            // The index must refer to the same list the choices were built from. The chosen id is
            // stored under "service" before the rows are redrawn.
            int index = ((Integer) obj).intValue();
            TaskPrefs taskPrefs = settingsActivity.settings;
            if (taskPrefs == null) {
                CompanionUtils.throwLateinit("settings");
                throw null;
            }
            String str2 = ((ServiceConfig) list.get(index)).id;
            // apply() updates the in-memory preferences at once, so refreshRows already reads the
            // new value.
            taskPrefs.prefs.edit().putString("service", str2).apply();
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
