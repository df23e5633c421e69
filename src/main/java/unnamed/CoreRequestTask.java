/*
 * Runs one of three deferred actions picked by kind. Kinds 0 and 1 set the keep flag to false or
 * true for the value on the TaskAction behind a StepRow. Any other kind fetches schedules from the
 * core client, schedules an alarm from the reply, then posts the reply to the activity's handler.
 * Every path returns ModelCatalog.UNIT.
 */
package unnamed;

import app.pinky.companion.SchedulesActivity;

import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

public final class CoreRequestTask implements Task {
    public final int kind;
    public final Object target;
    public final int value;

    public CoreRequestTask(Object target, int value, int kind) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public final Object run() {
        int kind = this.kind;
        int value = this.value;
        Object target = this.target;
        switch (kind) {
            case 0:
                ((TaskAction) ((StepRow) target).root).applyKeep(value, Boolean.FALSE);
                return ModelCatalog.UNIT;
            case 1:
                ((TaskAction) ((StepRow) target).root).applyKeep(value, Boolean.TRUE);
                return ModelCatalog.UNIT;
            default:
                SchedulesActivity activity = (SchedulesActivity) target;
                int none = SchedulesActivity.NONE;
                Object reply;
                try {
                    ExecutorService executor = CoreClient.executor;
                    reply = CoreClient.request(CompanionUtils.requestJson("schedules"));
                } catch (Throwable e) {
                    // Any error from the request becomes a Failure, so the UI task below is still
                    // posted.
                    reply = new Failure(e);
                }
                if (!(reply instanceof Failure)) {
                    JSONObject schedules = (JSONObject) reply;
                    // A reply without next_ms passes 0 here, since optLong falls back to 0.
                    CompanionUtils.scheduleAlarm(activity, schedules.optLong("next_ms"));
                }
                activity.handler.post(new UiUpdateTask(value, activity, reply, 2));
                return ModelCatalog.UNIT;
        }
    }
}
