package unnamed;

import android.util.Log;
import android.widget.Toast;

import app.pinky.companion.MemoryActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Applies the reply to a memory command on the UI thread. A failed read marks the list unreadable;
 * a refused change goes to onResult as text, or to a toast without one. A reply that carries the
 * list redraws it unless a newer request is in flight.
 */
public final class MemoryRefresh implements Runnable {
    public final MemoryActivity activity;
    public final Object result;
    public final int requestId;
    public final JSONObject request;
    public final Callback onResult;

    public MemoryRefresh(MemoryActivity activity, Object result, int requestId, JSONObject request, Callback onResult) {
        this.activity = activity;
        this.result = result;
        this.requestId = requestId;
        this.request = request;
        this.onResult = onResult;
    }

    @Override
    public final void run() {
        MemoryActivity activity = this.activity;
        if (activity.isDestroyed()) return;
        boolean read = request.optString("cmd").equals("memories");
        Throwable error = Failure.causeOf(result);
        if (error != null) {
            String code = error instanceof CodedException ? ((CodedException) error).code : "";
            Log.w("PinkyScreens", "the memory command failed [" + code + "]", error);
            if (read) {
                if (requestId == activity.requestSeq) {
                    activity.readFailed = true;
                    activity.renderMemories();
                }
                return;
            }
            String message = CompanionUtils.memoryErrorText(activity.getResources(), code);
            if (onResult != null) onResult.handle(message);
            else Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_LONG).show();
            return;
        }
        // An older reply is dropped; the newest request's reply draws the list.
        if (requestId != activity.requestSeq) return;
        JSONArray list = ((JSONObject) result).optJSONArray("memories");
        if (list == null && !read) {
            // A change whose reply does not carry the list is followed by a fresh read.
            int seq = ++activity.requestSeq;
            CoreClient.post(new DeferredTask(activity, CoreClient.command("memories"), seq, null));
            return;
        }
        activity.memories = list == null ? new JSONArray() : list;
        activity.readFailed = false;
        activity.renderMemories();
    }
}
