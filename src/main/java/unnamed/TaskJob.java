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
        int slot = index;
        Object data = payload;
        Activity activity = this.activity;
        switch (kind) {
            case 0: {
                ScheduleEditActivity edit = (ScheduleEditActivity) activity;
                JSONObject schedule = (JSONObject) data;
                Object resultOrError;
                try {
                    resultOrError = CoreClient.request(CompanionUtils.requestJson("schedule_preview", new Pair("schedule", schedule)));
                } catch (Throwable t) {
                    // A failure is posted as a Failure value instead of being thrown, so the
                    // screen always receives a result.
                    resultOrError = new Failure(t);
                }
                edit.handler.post(new UiUpdateTask(slot, edit, resultOrError, 1));
                return ModelCatalog.UNIT;
            }
            case 1: {
                ScheduleEditActivity edit = (ScheduleEditActivity) activity;
                String value = (String) data;
                List next;
                // Appending skips a time that is already listed, and stops at twelve entries; in
                // both cases the list is left as it was.
                if (slot < 0) {
                    next = edit.times;
                    List times = next;
                    times.getClass();
                    if (!times.contains(value) && times.size() < 12) {
                        ArrayList<String> grew = new ArrayList<>(times.size() + 1);
                        grew.addAll(times);
                        grew.add(value);
                        next = Collections.unmodifiableList(grew);
                    }
                } else {
                    if (slot < edit.times.size()) {
                        next = edit.times;
                        List current = next;
                        current.getClass();
                        ArrayList<String> replaced = new ArrayList<>(current);
                        replaced.set(slot, value);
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
                String taskId = (String) data;
                String todayLine = null;
                try {
                    Resources res = task.getResources();
                    res.getClass();
                    List usage = CompanionUtils.loadUsage();
                    int days = 0;
                    String since = CompanionUtils.dateOffsetText(days);
                    UsageTotals totals = CompanionUtils.sumUsageSince(usage, since);
                    long tokens = totals.tokens;
                    // The line is built only when some tokens were used; otherwise todayLine stays
                    // null and null is posted.
                    if (tokens > 0)
                        todayLine = res.getString(R.string.phone_usage_today_line, CompanionUtils.formatUsageTotals(res, tokens, totals.cost, totals.unpriced));
                } catch (Exception e) {
                    // On any failure the screen's current today text is posted again, so the line
                    // is kept.
                    todayLine = task.todayText;
                }
                // The usage line is posted before the history fetch, so it does not wait on that
                // fetch.
                handler.post(new TaskUpdate(task, todayLine, 1));
                ItemList fetched = null;
                try {
                    long beforeID = 0;
                    int limit = 6;
                    fetched = CompanionUtils.fetchHistory(task, beforeID, limit);
                } catch (Exception e) {
                    // Without history the screen still gets its update.
                }
                // fetched stays null when the history fetch failed, and it is posted anyway.
                handler.post(new HistoryRenderer(fetched, slot, task, taskId, 1));
                return ModelCatalog.UNIT;
            }
        }
    }
}
