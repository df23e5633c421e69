package unnamed;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import app.pinky.companion.MainActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Kind 0 asks the app's own control server on "pinky_companion" for its status and posts the
 * answer, or null when it can't be reached, to the status screen. Kind 1 refreshes the screen.
 */
public final class PingTask implements Runnable {
    public final MainActivity activity;
    public final int kind;

    public PingTask(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (kind == 1) {
            activity.refreshStatus();
            return;
        }
        JSONObject hello = null;
        try (LocalSocket socket = new LocalSocket()) {
            socket.connect(new LocalSocketAddress("pinky_companion", LocalSocketAddress.Namespace.ABSTRACT));
            OutputStreamWriter writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            writer.write(new JSONObject().put("id", 1).put("cmd", "status").toString());
            writer.write("\n");
            writer.flush();
            String line = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
            JSONObject response = line == null ? null : new JSONObject(line);
            if (response != null && response.optBoolean("ok")) hello = response.optJSONObject("result");
        } catch (Exception ignored) {
            // closed or refused: the screen shows the closed text
        }
        activity.handler.post(new UiActionRunnable(hello, activity, 7));
    }
}
