/*
 * Talks to two local services over abstract-namespace Unix sockets, one JSON object per line.
 * Requests go to the core socket and the phone-mode call goes to the companion socket. command
 * builds a message and tags it with the locale that loadLocale stores; request sends it on a fresh
 * connection and waits for one reply line. The async variants and the long-lived CoreSubscriber
 * all run on one shared cached thread pool, so each running subscriber holds a pool thread.
 */
package unnamed;

import android.content.Context;
import android.content.ContextWrapper;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import app.pinky.companion.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public final class CoreClient {
    public static final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * loadLocale writes this and command reads it from pool threads, hence volatile; an empty
     * value means no locale field is sent.
     */
    public static volatile String locale = "";

    public static void post(Task task) {
        executor.execute(new WorkRunnable(6, task));
    }

    public static JSONObject request(JSONObject message) {
        try {
            LocalSocket localSocket = CoreClient.connect();
            JSONObject response;
            try {
                OutputStreamWriter writer = new OutputStreamWriter(localSocket.getOutputStream(), StandardCharsets.UTF_8);
                writer.write(message.toString());
                writer.write("\n");
                writer.flush();
                String line = new BufferedReader(new InputStreamReader(localSocket.getInputStream(), StandardCharsets.UTF_8)).readLine();
                // A null line means the stream ended before any reply; the reply must fit on a
                // single line.
                if (line == null) throw new IllegalStateException("the core closed the connection");
                response = new JSONObject(line);
                // A missing or false ok field counts as failure; code and error become a
                // CodedException, with a default message when error is absent.
                if (!response.optBoolean("ok")) {
                    throw new CodedException(response.optString("code"), response.optString("error", "the core said no"));
                }
            }
            catch (Throwable throwable) {
                // On any failure the socket is closed here and the original throwable is rethrown;
                // only the success path reaches the close below.
                CompanionUtils.closeFinally(localSocket, throwable);
                throw throwable;
            }
            localSocket.close();
            return response;
        }
        catch (Throwable throwable) {
            // Checked exceptions such as IOException or JSONException leave undeclared, unchanged
            // and unwrapped.
            throw sneakyThrow(throwable);
        }
    }

    public static JSONObject command(String cmd, Pair... fields) {
        try {
            JSONObject object = new JSONObject().put("cmd", cmd);
            if (locale.length() > 0) {
                object.put("locale", locale);
            }
            for (Pair pair : fields) {
                // Fields are added after cmd and locale, so a pair keyed cmd or locale replaces
                // them, and a later duplicate key replaces an earlier one; a non-String key fails
                // the cast.
                object.put((String) pair.first, pair.second);
            }
            return object;
        }
        catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    public static LocalSocket connect() throws IOException {
        LocalSocket localSocket = new LocalSocket();
        localSocket.connect(new LocalSocketAddress("pinky_core", LocalSocketAddress.Namespace.ABSTRACT));
        return localSocket;
    }

    public static void requestAsync(JSONObject message, Callback callback) {
        executor.execute(new UiActionRunnable(callback, message, 6));
    }

    public static JSONObject fetchOnPhone() throws IOException, IllegalAccessException, InvocationTargetException, JSONException {
        LocalSocket localSocket = new LocalSocket();
        JSONObject result;
        try {
            LocalSocketAddress.Namespace namespace = LocalSocketAddress.Namespace.ABSTRACT;
            localSocket.connect(new LocalSocketAddress("pinky_companion", namespace));
            OutputStreamWriter writer = new OutputStreamWriter(localSocket.getOutputStream(), StandardCharsets.UTF_8);
            writer.write(new JSONObject().put("id", 1).put("cmd", "on_phone").put("enabled", true).toString());
            writer.write("\n");
            writer.flush();
            String line = new BufferedReader(new InputStreamReader(localSocket.getInputStream(), StandardCharsets.UTF_8)).readLine();
            if (line == null) throw new IllegalStateException("the service closed the connection");
            JSONObject response = new JSONObject(line);
            if (!response.optBoolean("ok")) {
                JSONObject error = response.optJSONObject("error");
                String message;
                // The message comes from error.message when present; a missing error object or
                // message falls back to a generic text.
                if (error == null || (message = error.optString("message", null)) == null) {
                    message = "the service said no";
                }
                throw new IllegalStateException(message);
            }
            JSONObject resultObject = response.optJSONObject("result");
            // A successful reply without a result object yields an empty object, so this method
            // does not return null.
            result = resultObject == null ? new JSONObject() : resultObject;
        }
        catch (Throwable throwable) {
            CompanionUtils.closeFinally(localSocket, throwable);
            throw throwable;
        }
        localSocket.close();
        return result;
    }

    public static void loadLocale(Context context) {
        locale = context.getString(R.string.phone_core_locale);
    }

    public static CoreSubscriber startSocket(ContextWrapper context, Callback onState, Callback onError) {
        // The locale is loaded before the subscriber starts so that its subscribe command carries
        // it.
        CoreClient.loadLocale(context);
        CoreSubscriber subscriber = new CoreSubscriber(onState, onError);
        executor.execute(subscriber);
        return subscriber;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
