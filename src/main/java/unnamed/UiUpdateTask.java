package unnamed;

import android.app.Activity;
import android.util.Log;

import app.pinky.companion.R;
import app.pinky.companion.ScheduleEditActivity;
import app.pinky.companion.SchedulesActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows a schedule answer of the core on the UI thread: kind 1 the editor's preview of the next
 * times, kind 2 the list of schedules. An answer to an older request than the latest is dropped.
 */
public final class UiUpdateTask implements Runnable {
    public final int seq;
    public final Activity activity;
    public final Object result;
    public final int kind;

    public UiUpdateTask(int seq, Activity activity, Object result, int kind) {
        this.seq = seq;
        this.activity = activity;
        this.result = result;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (activity.isDestroyed()) return;
        switch (kind) {
            case 1: {
                ScheduleEditActivity edit = (ScheduleEditActivity) activity;
                if (seq != edit.requestSeq) return;
                edit.nextGroup.removeAllViews();
                Throwable error = Failure.causeOf(result);
                if (error != null) {
                    // A refused preview says what is wrong with the form, e.g. a time in the past.
                    CompanionUtils.setTextOrHide(edit.errorText, edit.errorMessage(error));
                    return;
                }
                JSONArray next = ((JSONObject) result).optJSONArray("next");
                int count = next != null ? next.length() : 0;
                for (int i = 0; i < count; i++) {
                    JSONObject time = next.optJSONObject(i);
                    long ms = time != null ? time.optLong("ms") : 0L;
                    if (ms > 0L) {
                        edit.ui.addDivided(edit.nextGroup, UiFactory.createDetailRowWithDefaults(edit.ui, moment(ms), null, null, null, 14).container);
                    }
                }
                // A paused schedule, or one whose times have all passed, runs no more.
                if (edit.nextGroup.getChildCount() == 0) {
                    edit.ui.addDivided(edit.nextGroup, UiFactory.createDetailRowWithDefaults(edit.ui, edit.getString(R.string.phone_off), null, null, null, 14).container);
                }
                return;
            }
            default: {
                SchedulesActivity list = (SchedulesActivity) activity;
                if (seq != list.requestSeq) return;
                Throwable error = Failure.causeOf(result);
                if (error != null) {
                    Log.w("PinkyScreens", "could not read the schedules", error);
                    CompanionUtils.setTextOrHide(list.note, list.getString(R.string.phone_sched_core_down));
                    return;
                }
                CompanionUtils.setTextOrHide(list.note, "");
                list.scheduleList.removeAllViews();
                JSONArray schedules = ((JSONObject) result).optJSONArray("schedules");
                int count = schedules != null ? schedules.length() : 0;
                for (int i = 0; i < count; i++) {
                    JSONObject schedule = schedules.optJSONObject(i);
                    if (schedule == null) continue;
                    String task = schedule.optString("task");
                    long ms = schedule.optLong("next_ms");
                    // The task on the left, "Off" on the right while paused, and below it the next run.
                    DetailRow row = UiFactory.createDetailRowWithDefaults(list.look,
                        task.length() == 0 ? list.getString(R.string.phone_sched_task_hint) : task,
                        schedule.optBoolean("paused") ? list.getString(R.string.phone_off) : "",
                        !schedule.optBoolean("paused") && ms > 0L ? moment(ms) : "",
                        new BackgroundTask(list, schedule.optString("id"), 4),
                        0
                    );
                    list.look.addDivided(list.scheduleList, row.container);
                }
                CompanionUtils.setVisible(list.scheduleList, list.scheduleList.getChildCount() > 0);
                return;
            }
        }
    }

    /** The day and time of ms, as the editor shows a run's moment. */
    public final String moment(long ms) {
        return activity.getString(R.string.phone_sched_moment, DurationFormat.formatDay(activity.getResources(), ms, false), DurationFormat.formatTime(activity, ms));
    }
}
