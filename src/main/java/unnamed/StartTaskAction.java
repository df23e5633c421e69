/*
 * Starts a task on the core service from a background job, then reports to the task screen. It
 * resolves the service key and sends a start request carrying the key and task text. It then posts
 * a TaskUpdate to the activity's main handler carrying an error message, or null when the request
 * went through.
 */
package unnamed;

import android.util.Log;

import app.pinky.companion.R;
import app.pinky.companion.TaskActivity;

import org.json.JSONObject;

public final class StartTaskAction implements Task {
    public final TaskActivity activity;
    public final String serviceId;
    public final boolean keyOptional;
    public final String keyName;
    public final String task;

    public StartTaskAction(TaskActivity activity, String keyName, boolean keyOptional, String task, String serviceId) {
        this.activity = activity;
        this.keyName = keyName;
        this.keyOptional = keyOptional;
        this.task = task;
        this.serviceId = serviceId;
    }

    @Override // unnamed.Task
    public final Object run() {
        TaskActivity activity = this.activity;
        String keyName = this.keyName;
        String message = null;
        try {
            String apiKey = activity.secrets.readSecret(keyName);
            // Fails when the key is required, or when a stored key can't be read; an optional key
            // with none stored sends an empty key.
            if (apiKey == null && (!this.keyOptional || activity.secrets.hasKey(keyName))) {
                // No readable key: a stored one was lost, or none was ever set.
                message = activity.secrets.hasKey(keyName) ? activity.getString(R.string.phone_err_key_lost) : activity.getString(R.string.phone_no_key);
            } else {
                TaskPrefs settings = activity.settings;
                JSONObject request = settings.buildRequest("start", apiKey == null ? "" : apiKey, this.serviceId).put("task", this.task);
                CoreClient.request(request);
            }
        } catch (Exception e) {
            // Coded failures get the activity's own text for that code; anything else is logged
            // and gets a generic message.
            if (e instanceof CodedException) {
                message = activity.startErrorText((CodedException) e);
            } else {
                Log.w("PinkyScreens", "could not start the task", e);
                message = activity.getString(R.string.phone_err_start);
            }
        }
        // Posted on every path, so the screen always leaves its waiting state on the main thread.
        activity.handler.post(new TaskUpdate(activity, message, 3));
        return ModelCatalog.UNIT;
    }
}
