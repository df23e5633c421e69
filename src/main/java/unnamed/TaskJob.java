package unnamed;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Handler;

import app.pinky.companion.R;
import app.pinky.companion.ScheduleEditActivity;
import app.pinky.companion.TaskActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONObject;

/**
 * Background work for a screen. Kind 0 asks the core for a schedule preview, kind 1 adds or
 * replaces a schedule time, and any other kind reads today's usage line and the recent history
 * for the task screen. Each result is posted back to the screen's handler.
 */
public final class TaskJob implements Task {

    /** Which job this instance runs. */
    public final int kind;

    /** The screen the result is handed back to. */
    public final Activity activity;
    /** The schedule time slot, or the value handed on with the task screen's result. */
    public final int index;
    /** The schedule to preview, or the text the job works on. */
    public final Object payload;

    /** Creates a schedule preview job. */
    public TaskJob(ScheduleEditActivity activity, JSONObject schedule, int slot) {
        this.kind = 0;
        this.activity = activity;
        this.payload = schedule;
        this.index = slot;
    }

    /** Creates a job of the given kind for a text value. */
    public TaskJob(Activity activity, int index, String value, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.index = index;
        this.payload = value;
    }

    /** Runs the work off the main thread and schedules its result to be shown there. */
    @Override
    public Object run() {
        // In kind 0 the index is the slot handed on. In kind 1 a negative index appends, an index
        // in range replaces, and any other index starts a new list.
        int generation = index;
        Object capturedTask = payload;
        Activity activity = this.activity;
        switch (kind) {
            case 0: {
                ScheduleEditActivity edit = (ScheduleEditActivity) activity;
                JSONObject schedule = (JSONObject) capturedTask;
                Object resultOrError;
                try {
                    resultOrError = CoreClient.request(CompanionUtils.requestJson("schedule_preview", new Pair("schedule", schedule)));
                } catch (Throwable t) {
                    // A failure is posted as a Failure value instead of being thrown, so the
                    // screen always receives a result.
                    resultOrError = new Failure(t);
                }
                edit.handler.post(new UiUpdateTask(generation, edit, resultOrError, 1));
                return ModelCatalog.UNIT;
            }
            case 1: {
                ScheduleEditActivity edit = (ScheduleEditActivity) activity;
                String value = (String) capturedTask;
                List next;
                // Appending skips a time that is already listed, and stops at twelve entries; in
                // both cases the list is left as it was.
                if (generation < 0) {
                    next = edit.times;
                    List dedup = next;
                    dedup.getClass();
                    if (!dedup.contains(value) && dedup.size() < 12) {
                        ArrayList<String> grew = new ArrayList<>(dedup.size() + 1);
                        grew.addAll(dedup);
                        grew.add(value);
                        next = Collections.unmodifiableList(grew);
                    }
                } else {
                    if (generation < edit.times.size()) {
                        next = edit.times;
                        List current = next;
                        current.getClass();
                        ArrayList<String> replaced = new ArrayList<>(current);
                        replaced.set(generation, value);
                        // The replaced time can equal another entry, so the result goes through
                        // distinct before it is stored.
                        next = Collections.unmodifiableList(new ArrayList<>(new LinkedHashSet<>(replaced)));
                    } else {
                        // A slot past the end drops all existing times and keeps only this one.
                        next = CompanionUtils.singletonListOf(value);
                    }
                }
                // The list is swapped whole. A new unmodifiable list is built instead of changing
                // the old one.
                edit.times = next;
                return ModelCatalog.UNIT;
            }
            default: {
                TaskActivity task = (TaskActivity) activity;
                Handler handler = task.handler;
                String resolveNeeded = (String) capturedTask;
                String token = null;
                try {
                    Resources res = task.getResources();
                    res.getClass();
                    List local = CompanionUtils.loadUsage();
                    int days = 0;
                    String since = CompanionUtils.dateOffsetText(days);
                    UsageTotals t = CompanionUtils.sumUsageSince(local, since);
                    long paid = t.tokens;
                    // The line is built only when some tokens were used; otherwise token stays
                    // null and null is posted.
                    if (paid > 0)
                        token = res.getString(R.string.phone_usage_today_line, CompanionUtils.formatDragonsTotals(res, paid, t.cost, t.unpriced));
                } catch (Exception e) {
                    // On any failure the screen's current today text is posted again, so the line
                    // is kept.
                    token = task.todayText;
                }
                // The usage line is posted before the history fetch, so it does not wait on that
                // fetch.
                handler.post(new TaskUpdate(task, token, 1));
                ItemList fetched = null;
                try {
                    long beforeID = 0;
                    int limit = 6;
                    fetched = CompanionUtils.fetchHistory(task, beforeID, limit);
                } catch (Exception e) {
                    // Without history the screen still gets its update.
                }
                // fetched stays null when the history fetch failed, and it is posted anyway.
                handler.post(new HistoryRenderer(fetched, generation, task, resolveNeeded, 1));
                return ModelCatalog.UNIT;
            }
        }
    }
}
