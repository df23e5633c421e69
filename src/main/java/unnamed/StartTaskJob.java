package unnamed;

import android.content.Context;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import app.pinky.companion.AskActivity;
import app.pinky.companion.R;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The work run off the main thread to start a new task: it reads the key, composes the start
 * request with the task text, model, share text and images, sends it to the core, and posts a
 * failure message if the core refuses or the send fails.
 */
public final class StartTaskJob implements Task {

    /** The activity whose state is read and whose handler carries the outcome back. */
    public final AskActivity activity;
    /** The name under which the key is stored. */
    public final String keyName;
    /** Whether the task may start without a key when none was ever stored. */
    public final boolean keyOptional;
    /** The task text sent to the core. */
    public final String task;
    /** The service passed with the start request. */
    public final String serviceId;
    /** The optional share text. */
    public final String shared;
    /** The picked images as mime and bytes pairs. */
    public final List images;
    /** The context used for messages. */
    public final Context context;

    /** Creates the captured parameters the background run uses. */
    public StartTaskJob(AskActivity activity, String keyName, boolean keyOptional, String task, String serviceId, String shared, List images, Context context) {
        this.activity = activity;
        this.keyName = keyName;
        this.keyOptional = keyOptional;
        this.task = task;
        this.serviceId = serviceId;
        this.shared = shared;
        this.images = images;
        this.context = context;
    }

    /** Composes and sends the start request, then reports a failure message if there is one. */
    @Override
    public Object run() {
        try {
            Context context = this.context;
            AskActivity activity = this.activity;
            SecretStore secrets = activity.secrets;
            Handler handler = activity.handler;
            String error = null;
            // A null field was never initialised. throwLateinit reports that, and throw null is
            // never reached; it only ends the branch.
            if (secrets == null) {
                CompanionUtils.throwLateinit("secrets");
                throw null;
            }
            String keyName = this.keyName;
            String apiKey = secrets.readSecret(keyName);
            // Without a readable key the task only goes on when that is allowed and no key was ever stored.
            keyCheck: {
                if (apiKey == null) {
                    // With the key optional, the start goes on keyless only if none was ever stored.
                    if (this.keyOptional) {
                        SecretStore stored = activity.secrets;
                        if (stored == null) {
                            CompanionUtils.throwLateinit("secrets");
                            throw null;
                        }
                        if (!stored.hasKey(keyName))
                            break keyCheck;
                    }
                    // Reached when the start may not go on without a key; nothing is sent to the
                    // core.
                    handler.post(new AskActivityTask(activity, 1));
                    return ModelCatalog.UNIT;
                }
            }
            TaskPrefs settings = activity.settings;
            if (settings == null) {
                CompanionUtils.throwLateinit("settings");
                throw null;
            }
            String key = apiKey;
            // Only a permitted keyless start gets here with a null key, and it sends an empty
            // string.
            if (apiKey == null)
                key = "";
            JSONObject request = settings.buildRequest("start", key, this.serviceId).put("task", this.task);
            request.getClass();
            AskMode mode = activity.mode;
            if (mode == null) {
                CompanionUtils.throwLateinit("mode");
                throw null;
            }
            if (mode == AskMode.SCREEN)
                request = request.put("screen", true);
            String shared = this.shared;
            // Empty share text is left out of the request. shared must not be null.
            if (shared.length() > 0)
                request = request.put("shared", shared);
            List images = this.images;
            if (!images.isEmpty()) {
                JSONArray encoded = new JSONArray();
                for (Pair image : (List<Pair>) images) {
                    String mime = (String) image.first;
                    byte[] bytes = (byte[]) image.second;
                    JSONObject entry = new JSONObject();
                    entry.put("mime", mime);
                    // Flag 2 is NO_WRAP, so each image becomes one base64 line with no line
                    // breaks.
                    String data = Base64.encodeToString(bytes, Base64.NO_WRAP);
                    entry.put("data", data);
                    encoded = encoded.put(entry);
                }
                request = request.put("images", encoded);
            }
            // Wait up to two seconds for the latch, then settle briefly before sending.
            handler.post(new AskActivityTask(activity, 2));
            long timeoutMs = 2000L;
            TimeUnit unit = TimeUnit.MILLISECONDS;
            // await gives up after two seconds even if the latch never opens, and its result is
            // ignored, so the request is sent either way.
            activity.destroyedLatch.await(timeoutMs, unit);
            long settleMs = 400L;
            Thread.sleep(settleMs);
            try {
                // Lets the refusal below be caught although the call declares no exceptions.
                if (false)
                    throw (CodedException) null;
                CoreClient.request(request);
            } catch (CodedException e) {
                String message = e.getMessage();
                String code = e.code;
                Log.w("PinkyAsk", "the core refused the task [" + code + "]: " + message);
                // Map the refusal code to a message.
                String refusal = code;
                // The switch matches the hash first and then the exact text. A code that only
                // shares a hash still gets the generic start error.
                switch (refusal.hashCode()) {
                    case 300237460:
                        if (refusal.equals("no_device"))
                            error = context.getString(R.string.phone_err_no_device);
                        else
                            error = context.getString(R.string.phone_err_start);
                        break;
                    case -599163109:
                        if (refusal.equals("computer"))
                            error = context.getString(R.string.phone_err_computer);
                        else
                            error = context.getString(R.string.phone_err_start);
                        break;
                    case 3035641:
                        if (refusal.equals("busy"))
                            error = context.getString(R.string.phone_err_busy);
                        else
                            error = context.getString(R.string.phone_err_start);
                        break;
                    default:
                        error = context.getString(R.string.phone_err_start);
                        break;
                }
            } catch (Exception e) {
                Log.w("PinkyAsk", "could not start the task", e);
                error = context.getString(R.string.phone_err_start);
            }
            // Success leaves error null, and then nothing is posted.
            if (error != null) {
                Runnable runnable = new UiActionRunnable(context, error, 3);
                handler.post(runnable);
            }
            return ModelCatalog.UNIT;
        } catch (Throwable thrown) {
            // Exceptions from await, sleep or building the JSON leave here unchanged, checked ones
            // included.
            throw sneakyThrow(thrown);
        }
    }

    /** Rethrows any throwable without declaring it. */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets the original throwable pass as is. The return type only lets
        // callers write throw.
        throw (T) thrown;
    }

}
