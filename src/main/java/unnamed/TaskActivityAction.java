/*
 * Runs one of two jobs for the task screen, chosen by which constructor built it.
 * Activity-then-payload opens the past-task screen with the payload as its task extra.
 * Payload-then-activity sends the payload as steering text to the core service and reports the
 * outcome.
 */
package unnamed;

import android.content.Intent;

import app.pinky.companion.PastTaskActivity;
import app.pinky.companion.TaskActivity;

public final class TaskActivityAction implements Task {
    public final int variant;
    public final TaskActivity activity;
    public final String payload;

    public TaskActivityAction(TaskActivity activity, String payload) {
        this.variant = 0;
        this.activity = activity;
        this.payload = payload;
    }

    @Override // unnamed.Task
    public final Object run() {
        TaskActivity activity = this.activity;
        String payload = this.payload;
        switch (this.variant) {
            case 0:
                activity.startActivity(new Intent(activity, PastTaskActivity.class).putExtra("app.pinky.companion.extra.TASK", payload));
                return ModelCatalog.UNIT;
            default:
                // A failed request is passed to the main-thread dispatch instead of thrown, so the
                // activity hears back on success and on failure.
                Exception exc = null;
                try {
                    CoreClient.request(CoreClient.command("steer", new Pair("text", payload)));
                } catch (Exception e) {
                    exc = e;
                }
                activity.handler.post(new DispatchRunnable(activity, payload, exc, 6));
                return ModelCatalog.UNIT;
        }
    }

    /**
     * Argument order alone selects variant 1, the steer request.
     */
    public TaskActivityAction(String payload, TaskActivity activity) {
        this.variant = 1;
        this.payload = payload;
        this.activity = activity;
    }
}
