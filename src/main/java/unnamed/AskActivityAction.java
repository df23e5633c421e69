/*
 * Performs one AskActivity action chosen by kind, acting as a Task through run and as a Callback
 * through handle. Run kind 0 submits the typed prompt: it substitutes a mode-specific default for
 * an empty prompt, marks the activity as requesting, reads the active service's key settings and
 * the shared content, and posts a StartTaskJob through CoreClient. Run kind 1 opens TaskActivity
 * and closes the ask screen, and any other run kind starts speech input. In handle, kind 3 passes
 * a JSON result to a UI-thread runnable, and any other kind posts an AskActivityTask to the
 * activity's handler.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import app.pinky.companion.AskActivity;
import app.pinky.companion.R;
import app.pinky.companion.TaskActivity;

import java.util.List;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

public final class AskActivityAction implements Task, Callback {
    /**
     * Selects the branch in both methods: run handles 0, 1 and everything else, while handle
     * handles 3 and everything else.
     */
    public final int kind;
    public final AskActivity activity;

    public AskActivityAction(AskActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public Object run() {
        int kind = this.kind;
        AskActivity askActivity = this.activity;
        switch (kind) {
            case 0:
                // Submission is skipped while a request is in flight or while a block message is
                // present, so a repeated tap during a running request does nothing.
                if (!askActivity.requesting && askActivity.getBlockMessage() == null) {
                    EditText input = askActivity.input;
                    if (input == null) {
                        CompanionUtils.throwLateinit("input");
                        throw null;
                    }
                    String text = CompanionUtils.trim(input.getText().toString()).toString();
                    // An empty prompt after trimming takes a default chosen by mode ordinal.
                    // Ordinals 0 and 1 use localized default strings. Ordinal 2 returns before
                    // requesting is set, so nothing is sent. Any higher ordinal throws
                    // CoreException.
                    if (text.length() == 0) {
                        AskMode askMode = askActivity.mode;
                        if (askMode == null) {
                            CompanionUtils.throwLateinit("mode");
                            throw null;
                        }
                        int modeIndex = askMode.ordinal();
                        if (modeIndex == 0) {
                            text = askActivity.getString(R.string.phone_ask_screen_default);
                        } else if (modeIndex == 1) {
                            text = askActivity.getString(R.string.phone_ask_share_default);
                        } else if (modeIndex == 2) {
                            return ModelCatalog.UNIT;
                        } else {
                            throw new CoreException();
                        }
                    }
                    // The flag is set before updateButtons runs, so the button refresh sees the
                    // busy state.
                    askActivity.requesting = true;
                    askActivity.updateButtons();
                    TaskPrefs settings = askActivity.settings;
                    if (settings == null) {
                        CompanionUtils.throwLateinit("settings");
                        throw null;
                    }
                    // The service id is read once and used for both config lookups, so keyName and
                    // keyOptional describe the same service.
                    String serviceId = settings.getActiveService();
                    TaskPrefs keySettings = askActivity.settings;
                    if (keySettings == null) {
                        CompanionUtils.throwLateinit("settings");
                        throw null;
                    }
                    String keyName = keySettings.getServiceConfig(serviceId).keyName();
                    TaskPrefs optionalSettings = askActivity.settings;
                    if (optionalSettings == null) {
                        CompanionUtils.throwLateinit("settings");
                        throw null;
                    }
                    boolean keyOptional = optionalSettings.getServiceConfig(serviceId).keyOptional;
                    Context applicationContext = askActivity.getApplicationContext();
                    String sharedText = askActivity.sharedText;
                    // The images go into a fresh ArrayList, so the job gets its own list and later
                    // changes to sharedImages do not affect it.
                    List images = new java.util.ArrayList(askActivity.sharedImages);
                    ExecutorService pool = CoreClient.executor;
                    // Key name, keyless flag, text, shared text and images are read here on the
                    // calling thread and handed to the background job.
                    CoreClient.post(new StartTaskJob(askActivity, keyName, keyOptional, text, serviceId, sharedText, images, applicationContext));
                }
                return ModelCatalog.UNIT;
            case 1: {
                UiFactory look = askActivity.look;
                if (look == null) {
                    CompanionUtils.throwLateinit("look");
                    throw null;
                }
                Intent intent = new Intent(askActivity, TaskActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // A missing TaskActivity is caught and ignored, and finish still runs, so the ask
                // screen closes even if the launch fails.
                try {
                    look.context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                }
                askActivity.finish();
                return ModelCatalog.UNIT;
            }
            default: {
                String name = AskActivity.assistActivityName;
                askActivity.startSpeech();
                return ModelCatalog.UNIT;
            }
        }
    }

    @Override
    public Object handle(Object value) {
        int kind = this.kind;
        AskActivity askActivity = this.activity;
        switch (kind) {
            case 3: {
                // The value must be a JSONObject, otherwise the cast throws. The UI work runs
                // through the activity's handler, not on the calling thread.
                JSONObject object = (JSONObject) value;
                String name = AskActivity.assistActivityName;
                askActivity.handler.post(new UiActionRunnable(askActivity, object, 2));
                return ModelCatalog.UNIT;
            }
            default: {
                String name = AskActivity.assistActivityName;
                askActivity.handler.post(new AskActivityTask(askActivity, 0));
                return ModelCatalog.UNIT;
            }
        }
    }
}
