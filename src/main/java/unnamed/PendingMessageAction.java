package unnamed;

import app.pinky.companion.R;
import app.pinky.companion.TaskActivity;

import org.json.JSONObject;

/**
 * A pending steer message's buttons. Kind 0 opens the edit dialog, whose save comes back as kind
 * 2; kind 1 withdraws the message. Kind 3 hears the core's reply, and a refusal goes through
 * steerErrorText to the steer box.
 */
public final class PendingMessageAction implements Task, Callback {
    public final TaskActivity activity;
    public final PendingMessage message;
    public final int kind;

    public PendingMessageAction(TaskActivity activity, PendingMessage message, int kind) {
        this.activity = activity;
        this.message = message;
        this.kind = kind;
    }

    @Override
    public final Object run() {
        TaskActivity activity = this.activity;
        if (kind == 0) {
            activity.look.showTextInput(activity.getString(R.string.phone_steer_edit), "", message.text,
                    activity.getString(R.string.phone_steer_hint), InputKind.TEXT, ModelCatalog.ACCEPTS_ANY,
                    new PendingMessageAction(activity, message, 2));
        } else {
            send(CoreClient.command("steer_withdraw", new Pair("id", message.id)));
        }
        return ModelCatalog.UNIT;
    }

    @Override
    public final Object handle(Object o) {
        if (kind == 2) {
            send(CoreClient.command("steer_edit", new Pair("id", message.id),
                    new Pair("text", CompanionUtils.trim((String) o).toString())));
        } else if (o != null) {
            // Called on the worker thread; steerErrorText only reads resources.
            activity.handler.post(new TaskUpdate(activity, activity.steerErrorText((Exception) o), 4));
        }
        return ModelCatalog.UNIT;
    }

    private void send(JSONObject request) {
        CompanionUtils.setTextOrHide(activity.steerError, "");
        CoreClient.requestAsync(request, new PendingMessageAction(activity, message, 3));
    }
}
