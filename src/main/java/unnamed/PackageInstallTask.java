/*
 * Serves three jobs, and its four Object fields mean something different in each, as the casts
 * show. In mode 0, run sends the core a decide command with a need id and a decision, and hands
 * the answer to AnswerCallback. The SettingsActivity constructor sets mode 1, whose run checks a
 * model with the stored key and posts the result to the activity's main thread. handle copies an
 * update's APK from a stream into an install session, counting the bytes and feeding each chunk to
 * a digest. Checked exceptions leave both methods unwrapped through sneakyThrow.
 */
package unnamed;

import android.content.pm.PackageInstaller;
import android.util.Log;

import app.pinky.companion.SettingsActivity;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

public final class PackageInstallTask implements Task, Callback {

    public final int mode;
    public final Object digest;
    public final Object written;
    public final Object session;
    public final Object feed;

    public PackageInstallTask(final Object session, final Object feed,
        final Object written, final Object digest, int kind) {

        mode = kind;
        this.session = session;
        this.feed = feed;
        this.written = written;
        this.digest = digest;
    }

    public PackageInstallTask(final JSONObject request, final SettingsActivity activity,
        final String keyName, final String checkKey) {
        // Any mode other than 0 takes run's default branch.
        this.mode = 1;
        this.digest = request;
        this.written = activity;
        this.session = keyName;
        this.feed = checkKey;
    }

    @Override
    public Object run() {
        try {
            switch (mode) {
                case 0:
                    String needId = (String) session;
                    String decision = (String) feed;
                    PillOverlayManager overlayManager = (PillOverlayManager) written;
                    JSONObject approval = (JSONObject) digest;
                    ExecutorService executor = CoreClient.executor;
                    CoreClient.requestAsync(CoreClient.command(
                        "decide",
                        new Pair[]{
                            new Pair("need", needId),
                            new Pair("decision", decision)
                        }
                    ), new AnswerCallback(overlayManager, approval));
                    return ModelCatalog.UNIT;

                default:
                    var request = (JSONObject) digest;
                    var activity = (SettingsActivity) written;
                    var keyName = (String) session;
                    String checkKey = (String) feed;
                    final List presets = SettingsActivity.PRESETS;

                    JSONObject check = null;
                    try {
                        SecretStore secrets = activity.secrets;
                        if (secrets == null) {
                            // When secrets is unset, this branch never reaches the request:
                            // throwLateinit is called, and if it returns, throw null raises a
                            // NullPointerException that the catch below reports as core_down.
                            CompanionUtils.throwLateinit("secrets");
                            throw null;
                        }
                        String key = secrets.readSecret(keyName);
                        // A missing stored key is sent as an empty string, so the request always
                        // carries a key field.
                        request.put("key", key != null ? key : "");

                        JSONObject reply = CoreClient.request(request);
                        JSONObject replyCheck = reply.optJSONObject("check");
                        // A reply without a check object becomes problem bad_answer; a failed
                        // request or any other exception becomes core_down.
                        if (replyCheck == null) {
                            replyCheck = new JSONObject().put("problem", "bad_answer");
                        }
                        check = replyCheck;
                    } catch (Exception e) {
                        // Only the exception's class name is logged, never the key.
                        Log.w("PinkyScreens", "could not check the model: " + e.getClass().getName());
                        check = new JSONObject().put("problem", "core_down");
                    }
                    // The result reaches the activity on its main handler, paired with checkKey.
                    activity.mainHandler.post(new DispatchRunnable(activity, checkKey, check, 4));
                    return ModelCatalog.UNIT;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public Object handle(Object body) {
        try {
            InputStream input = (InputStream) body;
            input.getClass();
            var session = (PackageInstaller.Session) this.session;
            var update = (UpdateInfo) this.feed;
            var written = (LongBox) this.written;
            var digest = (MessageDigest) this.digest;

            long size = update.size;
            // The session entry is declared at offset 0 with exactly the feed's size.
            OutputStream out = session.openWrite("pinky.apk", 0L, size);
            try {
                byte[] bytes = new byte[65536];
                while (true) {
                    int count = input.read(bytes);
                    if (count < 0) {
                        // fsync runs only once the stream ends, before the output is closed.
                        session.fsync(out);
                        break;
                    } else if ((written.value += count) > size) {
                        throw new ReleaseException("longer than the feed's " + size + " bytes");
                    } else {
                        digest.update(bytes, 0, count);
                        out.write(bytes, 0, count);
                    }
                }
            } catch (Throwable th) {
                // On any failure, the output is closed with that failure passed along, and then
                // the failure is rethrown.
                CompanionUtils.closeFinally(out, th);
                throw th;
            }
            CompanionUtils.closeFinally(out, null);
            return ModelCatalog.UNIT;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /** Passes checked exceptions through the interfaces' methods unchanged. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so callers need no throws clause and the original exception
        // escapes as it is.
        throw (T) thrown;
    }
}
