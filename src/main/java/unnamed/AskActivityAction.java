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

/**
 * Button and callback handlers for the ask screen, chosen by kind.
 */
public final class AskActivityAction implements Task, Callback {
    public final int kind;
    public final AskActivity activity;

    public AskActivityAction(AskActivity askActivity, int i) {
        this.kind = i;
        this.activity = askActivity;
    }

    @Override
    public Object run() {
        int i = this.kind;
        AskActivity askActivity = this.activity;
        switch (i) {
            case 0:
                // Ignored while a request is in flight or while a block message is showing, so
                // repeated taps send nothing.
                if (!askActivity.requesting && askActivity.getBlockMessage() == null) {
                    EditText editText = askActivity.input;
                    if (editText == null) {
                        CompanionUtils.throwLateinit("input");
                        throw null;
                    }
                    String textTrim = CompanionUtils.trim(editText.getText().toString()).toString();
                    // Empty input falls back to a default prompt for the first two modes. The
                    // third mode sends nothing, and any further mode throws.
                    if (textTrim.length() == 0) {
                        AskMode askMode = askActivity.mode;
                        if (askMode == null) {
                            CompanionUtils.throwLateinit("mode");
                            throw null;
                        }
                        int iOrdinal = askMode.ordinal();
                        if (iOrdinal == 0) {
                            textTrim = askActivity.getString(R.string.phone_ask_screen_default);
                        } else if (iOrdinal == 1) {
                            textTrim = askActivity.getString(R.string.phone_ask_share_default);
                        } else if (iOrdinal == 2) {
                            return ModelCatalog.UNIT;
                        } else {
                            throw new CoreException();
                        }
                    }
                    // Set before the job is posted so buttons update and a second tap is rejected
                    // right away.
                    askActivity.requesting = true;
                    askActivity.updateButtons();
                    TaskPrefs settings = askActivity.settings;
                    if (settings == null) {
                        CompanionUtils.throwLateinit("settings");
                        throw null;
                    }
                    String id = settings.getActiveService();
                    TaskPrefs settings2 = askActivity.settings;
                    if (settings2 == null) {
                        CompanionUtils.throwLateinit("settings");
                        throw null;
                    }
                    String strBaseUrl = settings2.getServiceConfig(id).keyName();
                    TaskPrefs settings3 = askActivity.settings;
                    if (settings3 == null) {
                        CompanionUtils.throwLateinit("settings");
                        throw null;
                    }
                    boolean z = settings3.getServiceConfig(id).keyOptional;
                    Context applicationContext = askActivity.getApplicationContext();
                    String sharedText = askActivity.sharedText;
                    List images = new java.util.ArrayList(askActivity.sharedImages);
                    ExecutorService pool = CoreClient.executor;
                    // Key name, keyless flag, text, shared text and images are read here on the
                    // calling thread and handed to the background job.
                    CoreClient.post(new StartTaskJob(askActivity, strBaseUrl, z, textTrim, id, sharedText, images, applicationContext));
                }
                return ModelCatalog.UNIT;
            case 1: {
                UiFactory uiFactory = askActivity.look;
                if (uiFactory == null) {
                    CompanionUtils.throwLateinit("look");
                    throw null;
                }
                Intent intent = new Intent(askActivity, TaskActivity.class).addFlags(268435456);
                // A failed launch is swallowed; this screen finishes either way.
                try {
                    uiFactory.context.startActivity(intent);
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
    public Object handle(Object o) {
        int i = this.kind;
        AskActivity askActivity = this.activity;
        switch (i) {
            case 3: {
                JSONObject object = (JSONObject) o;
                String name = AskActivity.assistActivityName;
                // Kind 3 passes the JSON result to the activity's handler. Every other kind posts
                // the follow-up task there instead.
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
