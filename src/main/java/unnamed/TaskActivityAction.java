package unnamed;

import android.content.Intent;

import app.pinky.companion.PastTaskActivity;
import app.pinky.companion.TaskActivity;

public final class TaskActivityAction implements Task {
    public final int variant;
    public final TaskActivity activity;
    public final String payload;

    /**
     * Variant 0 opens PastTaskActivity with the payload as its task extra.
     */
    public TaskActivityAction(TaskActivity taskActivity, String str) {
        this.variant = 0;
        this.activity = taskActivity;
        this.payload = str;
    }

    @Override // unnamed.Task
    public final Object run() {
        TaskActivity activity = this.activity;
        String payload = this.payload;
        switch (this.variant) {
            case 0:
                activity.startActivity(new Intent(activity, (Class<?>) PastTaskActivity.class).putExtra("app.pinky.companion.extra.TASK", payload));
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
     * Variant 1 sends the payload as a steer command; the argument order alone picks this variant.
     */
    public TaskActivityAction(String str, TaskActivity taskActivity) {
        this.variant = 1;
        this.payload = str;
        this.activity = taskActivity;
    }
}
