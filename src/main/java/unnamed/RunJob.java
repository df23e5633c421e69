package unnamed;

import android.app.Activity;
import android.util.Log;

import app.pinky.companion.R;
import app.pinky.companion.ScheduleEditActivity;
import app.pinky.companion.TaskActivity;

import java.util.TimeZone;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

/**
 * The work run off the main thread to run a schedule now (kind 0) or to continue a task (any
 * other kind). Both read the key, send one request to the core, and post the resulting message,
 * if any, back to the screen.
 */
public final class RunJob implements Task {

    /** Which job this instance runs. */
    public final int kind;

    /** The screen the work reads from and reports to. */
    public final Activity activity;
    /** The name under which the key is stored. */
    public final String keyName;
    /** Whether the work may go on without a key when none was ever stored. */
    public final boolean keyOptional;
    /** The model for the schedule run, or the text sent to continue a task. */
    public final String text;

    /** Creates work of the given kind for a screen, key and text. */
    public RunJob(Activity activity, String keyName, boolean keyOptional, String text, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.keyName = keyName;
        this.keyOptional = keyOptional;
        this.text = text;
    }


    /** Runs the work off the main thread and schedules its result to be shown there. */
    @Override
    public Object run() {
        // message stays null on success, and that null is still posted so the screen learns the
        // work ended.
        String message = null;
        String fallback = "";
        String keyName = this.keyName;
        boolean keyOptional = this.keyOptional;
        String text = this.text;
        Activity activity = this.activity;
        switch (kind) {
            case 0: {
                ScheduleEditActivity edit = (ScheduleEditActivity) activity;
                // Breaking out of attempt skips the request but still posts the message below.
                attempt: {
                    try {
                        SecretStore secrets = edit.secrets;
                        if (secrets == null) {
                            CompanionUtils.throwLateinit("secrets");
                            throw null;
                        }
                        String capturedKey = secrets.readSecret(keyName);
                        // Without a readable key the run only goes on when that is allowed and no key was ever stored.
                        keyCheck: {
                            // With the key optional and none ever stored, the run goes on keyless.
                            // Otherwise it stops: a stored but unreadable key gives key_lost, and
                            // no stored key gives no_key.
                            if (capturedKey == null) {
                                if (keyOptional) {
                                    SecretStore current = edit.secrets;
                                    if (current == null) {
                                        CompanionUtils.throwLateinit("secrets");
                                        throw null;
                                    }
                                    if (!current.hasKey(keyName))
                                        break keyCheck;
                                }
                                SecretStore stored = edit.secrets;
                                if (stored == null) {
                                    CompanionUtils.throwLateinit("secrets");
                                    throw null;
                                }
                                if (stored.hasKey(keyName)) {
                                    message = edit.getString(R.string.phone_err_key_lost);
                                    break attempt;
                                }
                                message = edit.getString(R.string.phone_no_key);
                                break attempt;
                            }
                        }
                        ExecutorService executor = CoreClient.executor;
                        TaskPrefs settings = edit.settings;
                        if (settings == null) {
                            CompanionUtils.throwLateinit("settings");
                            throw null;
                        }
                        String key = capturedKey;
                        if (capturedKey == null)
                            key = fallback;
                        // The run carries the schedule id and the device's time zone ID, e.g.
                        // "Europe/Berlin".
                        JSONObject request = settings.buildRequest("schedule_run", key, text).put("id", edit.scheduleId);
                        String zone = TimeZone.getDefault().getID();
                        zone.getClass();
                        JSONObject zoned = request.put("zone", zone);
                        zoned.getClass();
                        CoreClient.request(zoned);
                    } catch (Exception e) {
                        // Any failure, a refusal included, becomes the message the screen shows.
                        message = edit.errorMessage(e);
                    }
                }
                edit.handler.post(new UiActionRunnable(edit, message, 13));
                return ModelCatalog.UNIT;
            }
            default: {
                TaskActivity task = (TaskActivity) activity;
                attempt: {
                    try {
                        // Lets the refusal below be caught although the call declares no exceptions.
                        if (false)
                            throw (CodedException) null;
                        SecretStore secrets = task.secrets;
                        if (secrets == null) {
                            CompanionUtils.throwLateinit("secrets");
                            throw null;
                        }
                        String capturedKey = secrets.readSecret(keyName);
                        // The same key rules as the schedule run apply here.
                        keyCheck: {
                            if (capturedKey == null) {
                                if (keyOptional) {
                                    SecretStore current = task.secrets;
                                    if (current == null) {
                                        CompanionUtils.throwLateinit("secrets");
                                        throw null;
                                    }
                                    if (!current.hasKey(keyName))
                                        break keyCheck;
                                }
                                SecretStore stored = task.secrets;
                                if (stored == null) {
                                    CompanionUtils.throwLateinit("secrets");
                                    throw null;
                                }
                                if (stored.hasKey(keyName)) {
                                    message = task.getString(R.string.phone_err_key_lost);
                                    break attempt;
                                }
                                message = task.getString(R.string.phone_no_key);
                                break attempt;
                            }
                        }
                        ExecutorService executor = CoreClient.executor;
                        Pair pair = new Pair("text", text);
                        // A permitted keyless continue sends an empty key.
                        String key = capturedKey == null ? "" : capturedKey;
                        CoreClient.request(CoreClient.command("continue", pair, new Pair("key", key)));
                    } catch (CodedException e) {
                        task.getClass();
                        // Known codes get their own message; "empty" leaves the message blank.
                        String code = e.code;
                        switch (code) {
                            case "no_key":
                                fallback = task.startErrorText(e);
                                break;
                            case "computer":
                                fallback = task.startErrorText(e);
                                break;
                            case "busy":
                                fallback = task.startErrorText(e);
                                break;
                            case "empty":
                                break;
                            case "no_device":
                                fallback = task.startErrorText(e);
                                break;
                            case "no_model":
                                fallback = task.startErrorText(e);
                                break;
                            default: {
                                Log.w("PinkyScreens", "the core refused to continue [" + code + "]: " + e.getMessage());
                                // An unknown code wraps the core's message in the steer-failed
                                // text, or the empty fallback when there is no message.
                                String msg = e.getMessage();
                                if (msg != null)
                                    fallback = msg;
                                fallback = task.getString(R.string.phone_steer_failed, fallback);
                                fallback.getClass();
                                break;
                            }
                        }
                        message = fallback;
                    } catch (Exception e) {
                        // Other failures use the exception's message, or its toString when the
                        // message is null.
                        Log.w("PinkyScreens", "could not continue the task", e);
                        String detail = e.getMessage();
                        message = task.getString(R.string.phone_steer_failed, detail == null ? e.toString() : detail);
                    }
                }
                // Posted on every path, with null after a successful continue.
                task.handler.post(new TaskUpdate(task, message, 2));
                return ModelCatalog.UNIT;
            }
        }
    }
}
