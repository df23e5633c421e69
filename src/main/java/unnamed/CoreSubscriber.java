/*
 * Keeps a subscription to the core open until close is called, reconnecting one second after each
 * drop. Each state line goes to onState, and failures other than a clean end of stream go to
 * onError as a message. The socket field is shared with close, which runs on another thread and
 * closes the socket to unblock a pending read.
 */
package unnamed;

import android.net.LocalSocket;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class CoreSubscriber
implements Runnable,
Closeable {
    public final Callback onError;
    public final Callback onState;
    public volatile boolean stopped;
    public volatile LocalSocket socket;

    @Override
    public final void close() {
        // Setting stopped first makes run exit instead of reporting the read error that closing
        // the socket causes.
        this.stopped = true;
        try {
            LocalSocket localSocket = this.socket;
            if (localSocket != null) {
                localSocket.close();
            }
        }
        catch (Exception exception) {
            // closing is best effort
        }
    }

    @Override
    public final void run() {
        while (!this.stopped) {
            try {
                LocalSocket localSocket = CoreClient.connect();
                this.socket = localSocket;
                // Covers close running between connect and the assignment above: close saw no
                // socket, so run exits here and finally closes this one.
                if (this.stopped) {
                    return;
                }
                OutputStreamWriter writer = new OutputStreamWriter(localSocket.getOutputStream(), StandardCharsets.UTF_8);
                writer.write(CoreClient.command("subscribe").toString());
                writer.write("\n");
                writer.flush();
                BufferedReader reader = new BufferedReader(new InputStreamReader(localSocket.getInputStream(), StandardCharsets.UTF_8));
                // Whether the phone mode request went through since the device last became ready
                boolean phoneRequested = false;
                while (!this.stopped) {
                    String line = reader.readLine();
                    // The core ended the stream; this is not reported, and the outer loop
                    // reconnects after the pause.
                    if (line == null) {
                        break;
                    }
                    // A line that is not valid JSON throws, which ends this connection and is
                    // reported through onError.
                    JSONObject state = new JSONObject(line).optJSONObject("state");
                    if (state == null) {
                        continue;
                    }
                    this.onState.handle(state);
                    JSONObject device = state.optJSONObject("device");
                    // Losing readiness resets the flag so the next ready state asks for phone mode
                    // again; for example, the states ready, ready, not ready, ready send the
                    // request twice.
                    if (device == null || !device.optBoolean("ready")) {
                        phoneRequested = false;
                        continue;
                    }
                    if (phoneRequested) {
                        continue;
                    }
                    try {
                        CoreClient.fetchOnPhone();
                        phoneRequested = true;
                    }
                    catch (Exception exception) {
                        // A failed request leaves the flag false, so the next ready state retries
                        // it.
                        phoneRequested = false;
                    }
                }
            }
            catch (Exception exception) {
                // After close, socket errors are expected and are not reported; finally still
                // closes the socket.
                if (this.stopped) {
                    return;
                }
                String message;
                try {
                    // The companion service may report why the core failed; its core_error text
                    // takes priority over the local exception message.
                    message = CoreClient.fetchOnPhone().optString("core_error");
                }
                catch (Exception exception2) {
                    message = "";
                }
                if (message.length() == 0) {
                    message = exception.getMessage();
                    if (message == null) {
                        message = exception.toString();
                    }
                }
                this.onError.handle(message);
            }
            finally {
                try {
                    LocalSocket localSocket = this.socket;
                    if (localSocket != null) {
                        localSocket.close();
                    }
                }
                catch (Exception exception) {
                    // closing is best effort
                }
                this.socket = null;
            }
            if (!this.stopped) {
                try {
                    Thread.sleep(1000L);
                }
                catch (InterruptedException interruptedException) {
                    // An interrupt during the pause is rethrown unchecked and ends the subscriber.
                    throw sneakyThrow(interruptedException);
                }
            }
        }
    }

    public CoreSubscriber(Callback onState, Callback onError) {
        this.onState = onState;
        this.onError = onError;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
