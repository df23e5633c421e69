/*
 * Both kinds return at once if the activity is destroyed and otherwise clear busy first. Kind 0
 * lists the schedules, picks the entry whose id equals activity.scheduleId and loads it into the
 * form, or shows a not-found message; a Failure shows a core-down message instead, and then the
 * form, buttons and runs are rebuilt. Other kinds close the screen on success or show errorMessage
 * for the failure.
 */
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

    /**
     * Either a JSONObject answer from the core or a Failure wrapping the error.
     */
    public final Object result;

    public final int             kind;
    public final ScheduleEditActivity activity;

    public ScheduleEditUiUpdate(ScheduleEditActivity activity, Object result, int kind) {
        this.kind     = kind;
        this.activity   = activity;
        this.result = result;
    }

    @Override
    public final void run() {
        switch (this.kind) {
        case 0: {
        ScheduleEditActivity activity = this.activity;
        Object result = this.result;
        if (activity.isDestroyed()) {
            return;
        } else {
            // Cleared before either outcome, so success and failure both end the busy state.
            activity.busy = false;
            if (!(result instanceof Failure)) {
                JSONArray schedules = ((JSONObject) result).optJSONArray("schedules");
                // A missing schedules key counts as an empty array, which leads to the not-found
                // message.
                if (schedules == null) {
                    schedules = new JSONArray();
                }
                IntProgression range = CompanionUtils.rangeOf(0, schedules.length());
                ArrayList entries = new ArrayList(CompanionUtils.sizeOrDefault(range));
                Iterator iterator = range.iterator();
                while (true) {
                    IntRangeIterator rangeIter = (IntRangeIterator) iterator;
                    if (!rangeIter.hasNext()) {
                        break;
                    }
                    // optJSONObject gives null for an element that is not an object; such nulls
                    // stay in the list and are compared using a null id.
                    entries.add(schedules.optJSONObject(rangeIter.nextInt()));
                }
                // Find the schedule being edited by its id.
                JSONObject match = null;
                int size = entries.size();
                for (int i = 0; i < size; i++) {
                    JSONObject entry = (JSONObject) entries.get(i);
                    if (CompanionUtils.equalsNullSafe(entry != null ? entry.optString("id") : null, activity.scheduleId)) {
                        match = entry;
                        break;
                    }
                }
                // No match, including an empty list, shows the not-found text and sets scheduleId
                // to an empty string.
                if (match == null) {
                    TextView errorView = activity.errorText;
                    if (errorView != null) {
                        CompanionUtils.setTextOrHide(errorView, activity.getString(R.string.phone_sched_err_not_found));
                        activity.scheduleId = "";
                    } else {
                        CompanionUtils.throwLateinit("error");
                        throw null;
                    }
                } else {
                    activity.loadFromJson(match);
                }
            }
            // The cause taken from a Failure is logged and shown on screen as the core-down text.
            Throwable error = Failure.causeOf(result);
            if (error != null) {
                Log.w("PinkyScreens", "could not read the schedule", error);
                TextView errorView = activity.errorText;
                if (errorView != null) {
                    CompanionUtils.setTextOrHide(errorView, activity.getString(R.string.phone_sched_core_down));
                } else {
                    CompanionUtils.throwLateinit("error");
                    throw null;
                }
            }
            // These four calls run after either outcome of kind 0, so the form is rebuilt even
            // when loading failed.
            activity.rebuildForm();
            activity.updateButtons();
            activity.rebuildRuns();
            activity.scheduleRefresh();
            return;
        }
        }
        default: {
        ScheduleEditActivity activity = this.activity;
        Object result = this.result;
        if (activity.isDestroyed()) {
            return;
        } else {
            activity.busy = false;
            // Success closes the screen; a failure keeps it open with the message from
            // errorMessage and refreshed buttons.
            if (!(result instanceof Failure)) {
                activity.finish();
            }
            Throwable error = Failure.causeOf(result);
            if (error != null) {
                TextView errorView = activity.errorText;
                if (errorView != null) {
                    CompanionUtils.setTextOrHide(errorView, activity.errorMessage(error));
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
