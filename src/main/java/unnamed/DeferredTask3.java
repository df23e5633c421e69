package unnamed;

import app.pinky.companion.SchedulesActivity;

import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

public final class DeferredTask3 implements Task {
    public final int kind;
    public final Object target;
    public final int value;

    public DeferredTask3(Object obj, int i, int kind) {
        this.kind = kind;
        this.target = obj;
        this.value = i;
    }

    @Override
    public final Object run() {
        int kind = this.kind;
        int i = this.value;
        Object obj = this.target;
        // Kinds 0 and 1 pass value to applyKeep with FALSE and TRUE; other kinds expect a
        // SchedulesActivity.
        switch (kind) {
            case 0:
                ((TaskAction) ((StepRow) obj).root).applyKeep(i, Boolean.FALSE);
                return ModelCatalog.UNIT;
            case 1:
                ((TaskAction) ((StepRow) obj).root).applyKeep(i, Boolean.TRUE);
                return ModelCatalog.UNIT;
            default:
                SchedulesActivity activity = (SchedulesActivity) obj;
                int none = SchedulesActivity.NONE;
                Object req;
                try {
                    ExecutorService executor = CoreClient.executor;
                    req = CoreClient.request(CompanionUtils.requestJson("schedules"));
                } catch (Throwable e) {
                    req = new Failure(e);
                }
                // Only success reschedules the alarm; a missing next_ms gives 0 from optLong.
                if (!(req instanceof Failure)) {
                    JSONObject req2 = (JSONObject) req;
                    CompanionUtils.scheduleAlarm(activity, req2.optLong("next_ms"));
                }
                activity.handler.post(new UiUpdateTask(i, activity, req, 2));
                return ModelCatalog.UNIT;
        }
    }
}
