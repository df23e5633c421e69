/*
 * Stand-in for the native core's stored data (part of StandInCore). Plain JSON files in
 * <filesDir>/core: memories.json, history.json (runs, newest first), usage.json (rows per day,
 * service, host and model), schedules.json, and core.json (preset, background/shell switch,
 * notices, id counter). Each change rewrites the files through a temporary file.
 */
package app.pinky.host;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CoreStore {
    final File dir;
    final JSONArray memories;
    final JSONArray history;
    final JSONArray usage;
    final JSONArray schedules;
    /** preset, shell {on, paired, port}, notices [], seq */
    final JSONObject settings;

    CoreStore(File dir) throws IOException, JSONException {
        this.dir = dir;
        Files.createDirectories(dir.toPath());
        memories = new JSONArray(read("memories.json", "[]"));
        history = new JSONArray(read("history.json", "[]"));
        usage = new JSONArray(read("usage.json", "[]"));
        schedules = new JSONArray(read("schedules.json", "[]"));
        settings = new JSONObject(read("core.json", "{}"));
        if (!settings.has("notices")) settings.put("notices", new JSONArray());
        if (!settings.has("shell")) settings.put("shell", new JSONObject().put("on", false).put("paired", false).put("port", 0));
    }

    private String read(String name, String empty) throws IOException {
        File f = new File(dir, name);
        return f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : empty;
    }

    /** A new number for ids, kept across restarts. */
    long nextId() throws JSONException {
        long n = settings.optLong("seq") + 1;
        settings.put("seq", n);
        return n;
    }

    JSONArray notices() {
        return settings.optJSONArray("notices");
    }

    JSONObject shell() {
        return settings.optJSONObject("shell");
    }

    void save() throws IOException, JSONException {
        write("memories.json", memories.toString(1));
        write("history.json", history.toString(1));
        write("usage.json", usage.toString(1));
        write("schedules.json", schedules.toString(1));
        write("core.json", settings.toString(1));
    }

    private void write(String name, String text) throws IOException {
        Files.createDirectories(dir.toPath());
        File tmp = new File(dir, name + ".tmp");
        Files.write(tmp.toPath(), text.getBytes(StandardCharsets.UTF_8));
        Files.move(tmp.toPath(), new File(dir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** Index of the entry of a whose "id" is id, or -1. */
    static int find(JSONArray a, String id) {
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o != null && o.optString("id").equals(id)) return i;
        }
        return -1;
    }
}
