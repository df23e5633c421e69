/*
 * Background task that asks the core to pause or resume one schedule. On success it re-arms the
 * alarm from the returned next_ms. In every case it then posts a ScheduleSaveTask with the result
 * and the paused flag to the activity's handler.
 */
package unnamed;

import app.pinky.companion.ScheduleEditActivity;

import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

public final class SchedulePauseTask implements Task {
    public final ScheduleEditActivity activity;
    public final boolean paused;

    public SchedulePauseTask(ScheduleEditActivity activity, boolean paused) {
        this.activity = activity;
        this.paused = paused;
    }

    @Override
    public final Object run() {
        Object json;
        ScheduleEditActivity activity = this.activity;
        final boolean paused = this.paused;
        ExecutorService executorService;
        try {
            executorService = CoreClient.executor;
            String scheduleId = activity.scheduleId;
            // The request is a schedule_pause JSON with the schedule id and the requested paused
            // flag; any Throwable becomes a Failure.
            json = CoreClient.request(CompanionUtils.requestJson("schedule_pause", new Pair("id", scheduleId), new Pair("paused", paused)));
        } catch (Throwable t) {
            json = new Failure(t);
        }
        if (!(json instanceof Failure)) {
            // optLong returns 0 when next_ms is missing, and that 0 is passed to scheduleAlarm
            // unchanged.
            CompanionUtils.scheduleAlarm(activity, ((JSONObject) json).optLong("next_ms"));
        }
        // Posted whether or not the request failed, so the activity always receives a result.
        activity.handler.post(new ScheduleSaveTask(activity, json, paused));
        return ModelCatalog.UNIT;
    }
}
