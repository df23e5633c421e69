package unnamed;

import android.util.Log;
import android.widget.TextView;

import app.pinky.companion.R;
import app.pinky.companion.ScheduleEditActivity;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Applies an answer of the core to {@link ScheduleEditActivity} on the UI thread:
 * kind 0 after the schedules were read, any other kind after a change was sent.
 */
public final class ScheduleEditUiUpdate implements Runnable {

    public final Object result;

    public final int             kind;
    public final ScheduleEditActivity activity;

    public ScheduleEditUiUpdate(ScheduleEditActivity activity, Object result, int value) {
        this.kind     = value;
        this.activity   = activity;
        this.result = result;
    }

    @Override
    public final void run() {
        switch (this.kind) {
        case 0: {
        ScheduleEditActivity activity = this.activity;
        Object result = this.result;
        // Answers that arrive after the activity is destroyed are dropped without touching busy or
        // the views.
        if (activity.isDestroyed()) {
            return;
        } else {
            activity.busy = false;
            if (!(result instanceof Failure)) {
                JSONArray jSONArray = ((JSONObject) result).optJSONArray("schedules");
                if (jSONArray == null) {
                    // A missing "schedules" array counts as empty, which leads to the not-found
                    // message.
                    jSONArray = new JSONArray();
                }
                IntProgression range = CompanionUtils.rangeOf(0, jSONArray.length());
                ArrayList destination = new ArrayList(CompanionUtils.sizeOrDefault(range));
                Iterator iterator = range.iterator();
                while (true) {
                    IntRangeIterator it2 = (IntRangeIterator) iterator;
                    if (!it2.hasNext()) {
                        break;
                    }
                    // optJSONObject gives null for entries that are not objects, and the id match
                    // below never picks those.
                    destination.add(jSONArray.optJSONObject(it2.nextInt()));
                }
                // Find the schedule being edited by its id.
                JSONObject obj2 = null;
                int size = destination.size();
                for (int i = 0; i < size; i++) {
                    JSONObject obj = (JSONObject) destination.get(i);
                    if (CompanionUtils.equalsNullSafe(obj != null ? obj.optString("id") : null, activity.scheduleId)) {
                        obj2 = obj;
                        break;
                    }
                }
                if (obj2 == null) {
                    TextView textView = activity.errorText;
                    if (textView != null) {
                        CompanionUtils.setTextOrHide(textView, activity.getString(R.string.phone_sched_err_not_found));
                        // The id is cleared only after the not-found message is set.
                        activity.scheduleId = "";
                    } else {
                        CompanionUtils.throwLateinit("error");
                        throw null;
                    }
                } else {
                    activity.loadFromJson(obj2);
                }
            }
            // Runs after either branch, so an error text can follow the success path's form
            // loading.
            Throwable errorOf = Failure.causeOf(result);
            if (errorOf != null) {
                Log.w("PinkyScreens", "could not read the schedule", errorOf);
                TextView textView2 = activity.errorText;
                if (textView2 != null) {
                    CompanionUtils.setTextOrHide(textView2, activity.getString(R.string.phone_sched_core_down));
                } else {
                    CompanionUtils.throwLateinit("error");
                    throw null;
                }
            }
            // These four run on success, not-found and failure alike, in this order.
            activity.rebuildForm();
            activity.updateButtons();
            activity.rebuildRuns();
            activity.scheduleRefresh();
            return;
        }
        }
        default: {
        ScheduleEditActivity activity = this.activity;
        Object result2 = this.result;
        if (activity.isDestroyed()) {
            return;
        } else {
            activity.busy = false;
            if (!(result2 instanceof Failure)) {
                // A successful change closes the screen. On failure it stays open, showing the
                // error and updated buttons.
                activity.finish();
            }
            Throwable errorOf2 = Failure.causeOf(result2);
            if (errorOf2 != null) {
                TextView textView3 = activity.errorText;
                if (textView3 != null) {
                    CompanionUtils.setTextOrHide(textView3, activity.errorMessage(errorOf2));
                    activity.updateButtons();
                } else {
                    CompanionUtils.throwLateinit("error");
                    throw null;
                }
            }
            return;
        }
        }
        }
    }
}
