/*
 * Stand-in for libpinkycore, the app's native core (not in the tree, not rebuilt). ShadowCore
 * starts it when Core.start calls nativeStart. It listens on the core's abstract socket name
 * ("pinky_core", a file in LocalSockets.dir()) and speaks the app's protocol: one JSON request
 * line, one reply line ({"ok":true,...} or {"ok":false,"code":C,"error":T}); "subscribe" keeps
 * the connection and pushes {"state":S} on every change. Data is kept for real by CoreStore in
 * <filesDir>/core; schedule rules are in CoreSchedules.
 * The agent is a plain stand-in: no model, no phone control. A started run is shown as running
 * with its task until stop (or its time limit) ends it into the history with an end verdict and
 * a usage row (no tokens: no model ran). Steps record what the app asked for; suggested memories
 * are the "remember ..." lines the user wrote during the run.
 * Command names the app's tree does not spell: memory_add {text}, memory_edit {id,text},
 * memory_clear, memory_keep / memory_drop {index} (agent.suggested), steer_edit {id,text},
 * steer_withdraw {id}, shell op "on" / "off" / "forget"; schedule_preview answers
 * {next:[{ms,due}], next_ms} (no times for a paused schedule); memory commands answer {memories:[...]}.
 * As the core on a phone, it holds one connection to the companion socket it was handed while its
 * phone is ready (opened in this JVM: the app's own uid), sends nothing on it, and connects again
 * whenever the service is (back) on; the status screen takes that connection off in phone mode.
 */
package app.pinky.host;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StandInCore {
    /** The core's wall clock; a test may replace it to make schedules due. */
    public static volatile LongSupplier clock = System::currentTimeMillis;
    /** Whether the next core starts with its phone ready; a test may start one not ready. */
    public static volatile boolean readyAtStart = true;

    static final int MAX_NOTES = 50;
    static final int MAX_NOTE_CHARS = 200;
    static final long GRACE_MS = 15 * 60_000L;
    private static final Pattern REMEMBER = Pattern.compile("(?im)^\\s*remember(?:\\s+that)?[:,]?\\s+(.+?)\\s*$");
    private static final Pattern KEY_LIKE = Pattern.compile("[A-Za-z0-9_\\-]{32,}");

    private static StandInCore current;

    /** A refusal: the reply {"ok":false,"code":code,"error":message}. */
    public static final class Refusal extends Exception {
        final String code;

        Refusal(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** Starts the core for nativeStart; "" when it serves, else the error text. */
    static synchronized String start(File filesDir, String packageName, String companionName, String coreName) {
        stopCurrent();
        try {
            current = new StandInCore(new File(filesDir, "core"), companionName, coreName);
            return "";
        } catch (Exception e) {
            return "the stand-in core did not start: " + e;
        }
    }

    static synchronized void stopCurrent() {
        if (current != null) current.stop();
        current = null;
    }

    /** The running core, or null. */
    public static synchronized StandInCore current() {
        return current;
    }

    final CoreStore store;
    private final ServerSocketChannel server;
    private final Path socketPath;
    private final List<OutputStream> subscribers = new CopyOnWriteArrayList<>();
    private final Set<SocketChannel> connections = ConcurrentHashMap.newKeySet();
    private final ExecutorService pusher = Executors.newSingleThreadExecutor(daemon("pinky-core-push"));
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(daemon("pinky-core-timer"));
    private volatile boolean stopped;

    // The live state, guarded by this.
    private boolean deviceReady = readyAtStart;
    private String deviceLine = "stand-in core: no model, no phone control";
    private JSONObject computer;
    private JSONObject agent;
    private JSONObject task;
    private JSONArray needs = new JSONArray();
    /** The current or last run: id, cfg (no key), started_ms, segment_ms, seconds_before, schedule, manual, texts, read. */
    private JSONObject run;
    private ScheduledFuture<?> limit;
    /** The core's own connection to the companion socket, or null. */
    private SocketChannel companion;

    private StandInCore(File dir, String companionName, String coreName) throws Exception {
        store = new CoreStore(dir);
        socketPath = LocalSockets.pathFor(coreName);
        server = LocalSockets.listen(socketPath);
        Thread t = daemon("pinky-core-accept").newThread(this::acceptLoop);
        t.start();
        Path companionPath = LocalSockets.pathFor(companionName);
        timer.scheduleWithFixedDelay(() -> holdCompanion(companionPath), 0, 200, TimeUnit.MILLISECONDS);
    }

    /** Keeps the companion connection while the phone is ready; a read of -1 means the service closed it. */
    private synchronized void holdCompanion(Path companionPath) {
        try {
            if (companion != null && deviceReady && !stopped && companion.read(ByteBuffer.allocate(512)) >= 0) return;
        } catch (IOException closedByService) {
        }
        if (companion != null) {
            try {
                LocalSockets.forget(((UnixDomainSocketAddress) companion.getLocalAddress()).getPath());
                companion.close();
            } catch (IOException ignored) {
            }
            companion = null;
        }
        if (!deviceReady || stopped) return;
        try {
            companion = LocalSockets.connect(companionPath);
            companion.configureBlocking(false);
        } catch (IOException notListening) {
        }
    }

    private static ThreadFactory daemon(String name) {
        return r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        };
    }

    static long now() {
        return clock.getAsLong();
    }

    /** The data folder, <filesDir>/core. */
    public File dataDir() {
        return store.dir;
    }

    void stop() {
        stopped = true;
        try {
            server.close();
        } catch (IOException ignored) {
        }
        LocalSockets.forget(socketPath);
        for (SocketChannel c : connections) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
        timer.shutdownNow();
        pusher.shutdownNow();
        holdCompanion(null);
    }

    // ---- connections ----

    private void acceptLoop() {
        while (!stopped) {
            SocketChannel c;
            try {
                c = server.accept();
            } catch (IOException e) {
                return;
            }
            connections.add(c);
            daemon("pinky-core-conn").newThread(() -> serve(c)).start();
        }
    }

    private void serve(SocketChannel c) {
        OutputStream out = LocalSockets.out(c, c);
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(LocalSockets.in(c, c), StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; ) {
                if (line.trim().isEmpty()) continue;
                JSONObject reply;
                try {
                    JSONObject q = new JSONObject(line);
                    if (q.optString("cmd").equals("subscribe")) {
                        // Under the core's lock, so no change is published between this
                        // snapshot and the subscriber joining (it would get the older one last).
                        synchronized (this) {
                            subscribers.add(out);
                            pushTo(List.of(out), stateLine());
                        }
                        continue;
                    }
                    reply = answer(q);
                } catch (JSONException e) {
                    reply = refusal("bad_request", "not a JSON object: " + e.getMessage());
                }
                send(out, reply.toString());
            }
        } catch (IOException e) {
            // the peer went away
        } finally {
            subscribers.remove(out);
            connections.remove(c);
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static void send(OutputStream out, String line) throws IOException {
        synchronized (out) {
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    private void pushTo(List<OutputStream> to, String line) {
        if (stopped) return;
        try {
            pusher.execute(() -> {
                for (OutputStream o : to) {
                    try {
                        send(o, line);
                    } catch (IOException e) {
                        subscribers.remove(o);
                    }
                }
            });
        } catch (RejectedExecutionException stoppedMeanwhile) {
            // the core stopped
        }
    }

    /** Pushes the state to every subscriber; called after each change. */
    private void publish() throws JSONException {
        pushTo(new ArrayList<>(subscribers), stateLine());
    }

    private synchronized String stateLine() throws JSONException {
        return new JSONObject().put("state", state()).toString();
    }

    private static JSONObject ok() {
        try {
            return new JSONObject().put("ok", true);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject refusal(String code, String text) {
        try {
            return new JSONObject().put("ok", false).put("code", code).put("error", text);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The reply to one request, copied so later changes do not reach it. */
    synchronized JSONObject answer(JSONObject q) {
        try {
            return new JSONObject(handle(q).toString());
        } catch (Refusal r) {
            return refusal(r.code, r.getMessage());
        } catch (Exception e) {
            return refusal("internal", String.valueOf(e));
        }
    }

    private synchronized JSONObject handle(JSONObject q) throws Exception {
        String cmd = q.optString("cmd");
        JSONObject seen = new JSONObject(q.toString());
        seen.remove("key");
        lastRequests.put(cmd, seen);
        Refusal refused = refuseNext.remove(cmd);
        if (refused != null) throw refused;
        switch (cmd) {
            case "state": return ok().put("state", state());
            case "start": return startTask(q);
            case "continue": return continueTask(q);
            case "steer": return steer(q);
            case "steer_edit": return editPending(q, false);
            case "steer_withdraw": return editPending(q, true);
            case "stop": return stopTask(q);
            case "takeover": return control(true);
            case "handback": return control(false);
            case "decide": return decide(q);
            case "check": return check(q);
            case "preset": return preset(q);
            case "shell": return shell(q);
            case "usage": return usage(q);
            case "history": return history(q);
            case "memories": return memoryList();
            case "memory_add": return memoryAdd(q);
            case "memory_edit": return memoryEdit(q);
            case "memory_delete": return memoryDelete(q);
            case "memory_clear": return memoryClear();
            case "memory_keep": return suggestion(q, true);
            case "memory_drop": return suggestion(q, false);
            case "schedules": return scheduleList();
            case "schedule_save": return scheduleSave(q);
            case "schedule_delete": return scheduleDelete(q);
            case "schedule_pause": return schedulePause(q);
            case "schedule_preview": return schedulePreview(q);
            case "schedule_run": return scheduleRun(q);
            case "schedule_due": return scheduleDue(q);
            case "notice_seen": return noticeSeen(q);
            default: throw new Refusal("unknown", "no such command: " + cmd);
        }
    }

    // ---- the state snapshot S ----

    synchronized JSONObject state() throws JSONException {
        JSONObject s = new JSONObject();
        s.put("device", new JSONObject().put("ready", deviceReady).put("line", deviceLine));
        if (agent != null) {
            JSONObject a = new JSONObject(agent.toString());
            if (running()) a.put("seconds", seconds());
            s.put("agent", a);
        }
        if (computer != null) s.put("computer", computer);
        s.put("needs", needs);
        if (task != null) s.put("task", task);
        JSONObject sh = store.shell();
        String status = !sh.optBoolean("on") ? "off" : !sh.optBoolean("paired") ? "unpaired"
                : sh.optInt("port") <= 0 ? "no_port" : shellLink != null ? shellLink : "ready";
        s.put("shell", new JSONObject().put("on", sh.optBoolean("on")).put("port", sh.optInt("port"))
                .put("status", status).put("error", status.equals(shellLink) ? shellError : ""));
        s.put("background", status.equals("ready"));
        s.put("preset", store.settings.optInt("preset"));
        s.put("notices", store.notices());
        return new JSONObject(s.toString());
    }

    // ---- the agent ----

    private boolean running() {
        return agent != null && agent.optBoolean("running");
    }

    private long seconds() {
        return run.optLong("seconds_before") + (now() - run.optLong("segment_ms")) / 1000;
    }

    /** Without a custom address the provider's own service needs a key; others may be keyless. */
    private static boolean keyRequired(JSONObject cfg) {
        return cfg.optString("base_url").isEmpty() && cfg.optString("service").equals(cfg.optString("provider"));
    }

    private void checkCanRun(JSONObject cfg) throws Refusal {
        if (computer != null) throw new Refusal("computer", "a computer is driving the phone");
        if (running()) throw new Refusal("busy", "a task is running");
        if (!deviceReady) throw new Refusal("no_device", "the phone is not ready");
        if (cfg.optString("model").isEmpty()) throw new Refusal("no_model", "no model is set");
        if (keyRequired(cfg) && cfg.optString("key").isEmpty()) {
            throw new Refusal("no_key", "no key for " + cfg.optString("service"));
        }
    }

    private static JSONObject step(String text, String status) throws JSONException {
        return new JSONObject().put("text", text).put("status", status);
    }

    private void addStep(JSONObject step) throws Exception {
        JSONArray steps = task.getJSONArray("steps");
        steps.put(step);
        int max = run.getJSONObject("cfg").optInt("max_steps");
        if (max > 0 && steps.length() > max && running()) endRun("steps");
    }

    private void beginRun(JSONObject q, String text, String schedule, boolean manual, boolean unattended)
            throws JSONException {
        long now = now();
        String id = "t" + store.nextId();
        JSONObject cfg = new JSONObject();
        for (String k : new String[] {"service", "provider", "model", "base_url", "max_steps", "max_minutes", "max_cost", "no_memory"}) {
            if (q.has(k)) cfg.put(k, q.get(k));
        }
        run = new JSONObject().put("id", id).put("cfg", cfg).put("started_ms", now).put("segment_ms", now)
                .put("seconds_before", 0).put("schedule", schedule == null ? "" : schedule).put("manual", manual)
                .put("texts", new JSONArray().put(text)).put("read", new JSONArray());
        agent = new JSONObject().put("running", true).put("task", text).put("seconds", 0)
                .put("unattended", unattended).put("continuable", false)
                .put("key_name", cfg.optString("service")).put("provider", cfg.optString("provider"))
                .put("key_optional", !keyRequired(cfg))
                .put("max_steps", cfg.optInt("max_steps")).put("max_minutes", cfg.optInt("max_minutes"))
                .put("max_cost", cfg.optDouble("max_cost", 0)).put("priced", false).put("token_limit", 0)
                .put("suggested", new JSONArray()).put("pending", new JSONArray());
        task = new JSONObject().put("id", id).put("state", "working").put("steps", new JSONArray().put(step(text, "running")));
        needs = new JSONArray();
        armLimit();
    }

    private void armLimit() {
        if (limit != null) limit.cancel(false);
        long minutes = run.optJSONObject("cfg").optLong("max_minutes");
        if (minutes <= 0) return;
        String id = run.optString("id");
        long left = Math.max(0, minutes * 60_000L - run.optLong("seconds_before") * 1000);
        limit = timer.schedule(() -> timeUp(id), left, TimeUnit.MILLISECONDS);
    }

    private synchronized void timeUp(String id) {
        try {
            if (running() && run.optString("id").equals(id)) {
                endRun("time");
                publish();
            }
        } catch (Exception ignored) {
        }
    }

    /** Ends the running run into the history with the verdict end. */
    private void endRun(String end) throws Exception {
        if (!running()) return;
        if (limit != null) limit.cancel(false);
        long now = now();
        long seconds = seconds();
        JSONArray steps = task.getJSONArray("steps");
        for (int i = 0; i < steps.length(); i++) {
            JSONObject st = steps.getJSONObject(i);
            String s = st.optString("status");
            if (s.isEmpty() || s.equals("running") || s.equals("approval_pending")) st.put("status", "stopped");
        }
        needs = new JSONArray();
        agent.put("running", false).put("continuable", true).put("end", end).put("summary", "")
                .put("seconds", seconds).put("steps", steps.length()).put("tokens", 0).put("cost", 0.0)
                .put("suggested", suggestions());
        task.put("state", end.equals("done") ? "done" : "stopped");
        JSONObject cfg = run.getJSONObject("cfg");
        JSONObject entry = new JSONObject().put("id", run.optString("id")).put("title", agent.optString("task"))
                .put("outcome", end.equals("done") ? "done" : "stopped")
                .put("started_ms", run.optLong("started_ms")).put("ended_ms", now)
                .put("agent", new JSONObject(agent.toString())).put("steps", new JSONArray(steps.toString()))
                .put("state", task.optString("state"));
        int at = CoreStore.find(store.history, entry.optString("id"));
        if (at >= 0) store.history.put(at, entry);
        else insertFirst(store.history, entry);
        addUsage(cfg, now);
        String schedule = run.optString("schedule");
        int si = CoreStore.find(store.schedules, schedule);
        if (si >= 0) {
            JSONObject sch = store.schedules.getJSONObject(si);
            JSONArray runs = sch.optJSONArray("runs");
            for (int i = 0; runs != null && i < runs.length(); i++) {
                JSONObject r = runs.getJSONObject(i);
                if (!r.optString("run").equals(run.optString("id"))) continue;
                r.put("end", end).put("summary", "");
                if (!r.optBoolean("manual")) notice(sch, r);
            }
        }
        store.save();
    }

    private void addUsage(JSONObject cfg, long now) throws JSONException {
        String day = Instant.ofEpochMilli(now).atZone(ZoneId.systemDefault()).toLocalDate().toString();
        String host = "";
        try {
            String h = URI.create(cfg.optString("base_url")).getHost();
            if (h != null) host = h;
        } catch (IllegalArgumentException ignored) {
        }
        for (int i = 0; i < store.usage.length(); i++) {
            JSONObject u = store.usage.getJSONObject(i);
            if (u.optString("day").equals(day) && u.optString("service").equals(cfg.optString("service"))
                    && u.optString("host").equals(host) && u.optString("model").equals(cfg.optString("model"))) {
                u.put("requests", u.optInt("requests") + 1);
                return;
            }
        }
        // One request per run segment; no model ran, so no tokens and no cost.
        store.usage.put(new JSONObject().put("day", day).put("service", cfg.optString("service")).put("host", host)
                .put("model", cfg.optString("model")).put("requests", 1).put("input", 0).put("output", 0)
                .put("cache_read", 0).put("cache_write", 0).put("cost", 0.0).put("unpriced", 0));
    }

    /** "remember ..." lines the user wrote in this run, keeping earlier keep/drop answers. */
    private JSONArray suggestions() throws JSONException {
        JSONArray old = agent.optJSONArray("suggested");
        JSONArray out = new JSONArray();
        if (run.getJSONObject("cfg").optBoolean("no_memory")) return out;
        JSONArray texts = run.getJSONArray("texts");
        for (int i = 0; i < texts.length(); i++) {
            Matcher m = REMEMBER.matcher(texts.getString(i));
            while (m.find()) {
                JSONObject s = new JSONObject().put("text", m.group(1)).put("kind", "user").put("app", "")
                        .put("kept", false).put("dropped", false);
                for (int j = 0; old != null && j < old.length(); j++) {
                    if (old.getJSONObject(j).optString("text").equals(m.group(1))) s = old.getJSONObject(j);
                }
                out.put(s);
            }
        }
        return out;
    }

    private JSONObject startTask(JSONObject q) throws Exception {
        String text = q.optString("task").trim();
        if (text.isEmpty()) throw new Refusal("no_task", "the task is empty");
        checkCanRun(q);
        beginRun(q, text, null, false, false);
        store.save();
        List<String> with = new ArrayList<>();
        if (q.optBoolean("screen")) with.add("the screen");
        if (!q.optString("shared").isEmpty()) with.add("shared text (" + q.optString("shared").length() + " chars)");
        JSONArray images = q.optJSONArray("images");
        if (images != null && images.length() > 0) with.add(images.length() + " image(s)");
        if (!with.isEmpty()) task.getJSONArray("steps").getJSONObject(0).put("shown", text + "\nwith " + String.join(", ", with));
        publish();
        return ok();
    }

    private JSONObject continueTask(JSONObject q) throws Exception {
        if (running()) throw new Refusal("busy", "a task is running");
        if (agent == null || !agent.optBoolean("continuable")) throw new Refusal("no_task", "there is no task to continue");
        JSONObject cfg = new JSONObject(run.getJSONObject("cfg").toString()).put("key", q.optString("key"));
        checkCanRun(cfg);
        String text = q.optString("text").trim();
        JSONArray pending = agent.getJSONArray("pending");
        if (text.isEmpty() && pending.length() == 0) throw new Refusal("empty", "nothing to continue with");
        List<String> said = new ArrayList<>();
        for (int i = 0; i < pending.length(); i++) {
            said.add(pending.getJSONObject(i).optString("text"));
            run.getJSONArray("read").put(pending.getJSONObject(i).optString("id"));
        }
        if (!text.isEmpty()) {
            said.add(text);
            run.getJSONArray("texts").put(text);
        }
        long now = now();
        run.put("seconds_before", agent.optLong("seconds")).put("segment_ms", now);
        agent.put("running", true).put("continuable", false).put("pending", new JSONArray());
        agent.remove("end");
        agent.remove("summary");
        task.put("state", "working");
        addStep(step(String.join("\n", said), "running"));
        armLimit();
        publish();
        return ok();
    }

    private JSONObject steer(JSONObject q) throws Exception {
        String text = q.optString("text").trim();
        if (text.isEmpty()) throw new Refusal("empty", "the message is empty");
        if (!running()) throw new Refusal("not_running", "no task is running");
        agent.getJSONArray("pending").put(new JSONObject().put("id", "p" + store.nextId()).put("text", text).put("ms", now()));
        run.getJSONArray("texts").put(text);
        store.save();
        publish();
        return ok();
    }

    /** steer_edit {id, text} and steer_withdraw {id} on a message the agent has not read. */
    private JSONObject editPending(JSONObject q, boolean withdraw) throws Exception {
        if (agent == null) throw new Refusal("not_running", "no task");
        String id = q.optString("id");
        JSONArray read = run.getJSONArray("read");
        for (int i = 0; i < read.length(); i++) {
            if (read.getString(i).equals(id)) throw new Refusal("read", "the message was already read");
        }
        JSONArray pending = agent.getJSONArray("pending");
        int at = CoreStore.find(pending, id);
        if (at < 0) throw new Refusal("no_message", "no such message: " + id);
        if (withdraw) {
            pending.remove(at);
        } else {
            String text = q.optString("text").trim();
            if (text.isEmpty()) throw new Refusal("empty", "the message is empty");
            pending.getJSONObject(at).put("text", text);
            run.getJSONArray("texts").put(text);
        }
        publish();
        return ok();
    }

    private JSONObject stopTask(JSONObject q) throws Exception {
        if (q.optBoolean("computer")) {
            if (computer != null && !computer.optBoolean("stoppable", true)) {
                throw new Refusal("unstoppable", "the computer's task cannot be stopped here");
            }
            computer = null;
        } else {
            endRun("stopped");
        }
        publish();
        return ok();
    }

    private JSONObject control(boolean takeover) throws Exception {
        if (!running()) throw new Refusal("not_running", "no task is running");
        boolean paused = task.optString("state").equals("paused");
        if (takeover && !paused) {
            task.put("state", "paused");
            addStep(step("You took over", "user_took_over"));
        } else if (!takeover && paused) {
            task.put("state", "working");
            addStep(step("You handed back", "user"));
        }
        publish();
        return ok();
    }

    private JSONObject decide(JSONObject q) throws Exception {
        String decision = q.optString("decision");
        if (!decision.equals("deny") && !decision.equals("allow_once") && !decision.equals("allow_task")) {
            throw new Refusal("bad_decision", "decision must be deny, allow_once or allow_task");
        }
        int at = CoreStore.find(needs, q.optString("need"));
        if (at < 0) throw new Refusal("not_found", "no such question: " + q.optString("need"));
        JSONObject need = needs.getJSONObject(at);
        if (decision.equals("allow_task") && !need.optBoolean("allow_task")) {
            throw new Refusal("bad_decision", "this question cannot be allowed for the whole task");
        }
        needs.remove(at);
        task.getJSONArray("steps").getJSONObject(need.optInt("step"))
                .put("status", decision.equals("deny") ? "approval_denied" : "settled");
        if (needs.length() == 0) task.put("state", "working");
        publish();
        return ok();
    }

    /** check: answers from the request alone (the stand-in sends the key nowhere). */
    private JSONObject check(JSONObject q) throws JSONException {
        long t0 = System.nanoTime();
        String problem = "", detail = "";
        String base = q.optString("base_url");
        if (running()) {
            problem = "busy";
            detail = "a task is running";
        } else if (keyRequired(q) && q.optString("key").isEmpty()) {
            problem = "no_key";
            detail = "no key was given";
        } else if (q.optString("model").isEmpty()) {
            problem = "no_model";
            detail = "no model was given";
        } else if (!base.isEmpty() && !webAddress(base)) {
            problem = "unreachable";
            detail = "not an http(s) address: " + base;
        }
        JSONObject c = new JSONObject().put("ok", problem.isEmpty()).put("ms", (System.nanoTime() - t0) / 1_000_000)
                .put("problem", problem).put("status", 0)
                .put("detail", problem.isEmpty() ? "stand-in core: key and model are present; nothing was sent" : detail);
        return ok().put("check", c);
    }

    private static boolean webAddress(String s) {
        try {
            URI u = URI.create(s);
            return ("http".equals(u.getScheme()) || "https".equals(u.getScheme())) && u.getHost() != null;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    // ---- settings: preset, shell, notices ----

    private JSONObject preset(JSONObject q) throws Exception {
        int p = q.optInt("preset");
        if (p < 1 || p > 3) throw new Refusal("bad_preset", "preset must be 1, 2 or 3");
        store.settings.put("preset", p);
        store.save();
        publish();
        return ok();
    }

    private JSONObject shell(JSONObject q) throws Exception {
        JSONObject sh = store.shell();
        String op = q.optString("op");
        switch (op) {
            case "pair":
                if (q.optInt("port") <= 0) throw new Refusal("no_port", "no pairing port");
                // No adb here to ask: a pairing code is six digits, anything else is wrong.
                if (!q.optString("code").matches("\\d{6}")) throw new Refusal("wrong_code", "wrong pairing code");
                sh.put("paired", true);
                break;
            case "port":
                sh.put("port", Math.max(0, q.optInt("port")));
                break;
            case "on":
            case "off":
                sh.put("on", op.equals("on"));
                break;
            case "forget":
                sh.put("paired", false);
                break;
            default:
                throw new Refusal("bad_op", "unknown shell op: " + op);
        }
        store.save();
        publish();
        return ok();
    }

    private JSONObject noticeSeen(JSONObject q) throws Exception {
        JSONArray n = store.notices();
        for (int i = n.length() - 1; i >= 0; i--) {
            if (n.getJSONObject(i).optLong("id") == q.optLong("notice")) n.remove(i);
        }
        store.save();
        publish();
        return ok();
    }

    /** A notice for a scheduled run that ended or was skipped; the app posts it and says notice_seen. */
    private void notice(JSONObject sch, JSONObject record) throws JSONException {
        JSONObject n = new JSONObject(record.toString()).put("id", store.nextId()).put("task", sch.optString("task"))
                .put("schedule", sch.optString("id")).put("due_ms", record.optLong("due_ms"));
        n.remove("run");
        store.notices().put(n);
    }

    // ---- usage and history ----

    private JSONObject usage(JSONObject q) throws JSONException {
        String since = q.optString("since");
        JSONArray out = new JSONArray();
        for (int i = 0; i < store.usage.length(); i++) {
            JSONObject u = store.usage.getJSONObject(i);
            if (u.optString("day").compareTo(since) >= 0) out.put(u);
        }
        return ok().put("usage", out);
    }

    private JSONObject history(JSONObject q) throws Exception {
        String id = q.optString("id");
        if (!id.isEmpty()) {
            int at = CoreStore.find(store.history, id);
            if (at < 0) throw new Refusal("gone", "no run " + id);
            return ok().put("history", new JSONArray().put(store.history.get(at))).put("more", false);
        }
        long before = q.optLong("before");
        int limit = Math.max(1, Math.min(100, q.optInt("limit", 30)));
        JSONArray page = new JSONArray();
        boolean more = false;
        for (int i = 0; i < store.history.length(); i++) {
            JSONObject r = store.history.getJSONObject(i);
            if (before > 0 && r.optLong("started_ms") >= before) continue;
            if (page.length() == limit) {
                more = true;
                break;
            }
            page.put(r);
        }
        return ok().put("history", page).put("more", more);
    }

    // ---- memories ----

    private JSONObject memoryList() throws JSONException {
        return ok().put("memories", store.memories).put("max_notes", MAX_NOTES).put("max_chars", MAX_NOTE_CHARS);
    }

    private static String checkNote(String text) throws Refusal {
        String t = text.trim();
        if (t.isEmpty()) throw new Refusal("empty", "the note is empty");
        if (t.length() > MAX_NOTE_CHARS) throw new Refusal("memory_long", "longer than " + MAX_NOTE_CHARS + " characters");
        String lower = t.toLowerCase(Locale.ROOT);
        Matcher key = KEY_LIKE.matcher(t);
        boolean keyLike = false;
        while (key.find()) keyLike |= key.group().matches(".*\\d.*") && key.group().matches(".*[A-Za-z].*");
        if (t.replaceAll("[\\s-]", "").matches(".*\\d{12,}.*") || keyLike
                || lower.matches("(?s).*\\b(password|passcode|pin|cvv)\\b.*")) {
            throw new Refusal("memory_sensitive", "the note looks like a secret");
        }
        return t;
    }

    private JSONObject addNote(String text, String kind, String app) throws Exception {
        String t = checkNote(text);
        if (store.memories.length() >= MAX_NOTES) throw new Refusal("memory_full", MAX_NOTES + " notes already");
        JSONObject m = new JSONObject().put("id", "m" + store.nextId()).put("text", t).put("kind", kind).put("app", app);
        store.memories.put(m);
        return m;
    }

    private JSONObject memoryAdd(JSONObject q) throws Exception {
        addNote(q.optString("text"), q.optString("kind", "user"), q.optString("app"));
        store.save();
        return memoryList();
    }

    private JSONObject memoryEdit(JSONObject q) throws Exception {
        int at = CoreStore.find(store.memories, q.optString("id"));
        if (at < 0) throw new Refusal("not_found", "no note " + q.optString("id"));
        store.memories.getJSONObject(at).put("text", checkNote(q.optString("text")));
        store.save();
        return memoryList();
    }

    private JSONObject memoryDelete(JSONObject q) throws Exception {
        int at = CoreStore.find(store.memories, q.optString("id"));
        if (at < 0) throw new Refusal("not_found", "no note " + q.optString("id"));
        store.memories.remove(at);
        store.save();
        return memoryList();
    }

    private JSONObject memoryClear() throws Exception {
        while (store.memories.length() > 0) store.memories.remove(0);
        store.save();
        return memoryList();
    }

    /** memory_keep / memory_drop {index}: answers a suggestion of the last run. */
    private JSONObject suggestion(JSONObject q, boolean keep) throws Exception {
        JSONArray sug = agent == null ? null : agent.optJSONArray("suggested");
        int i = q.optInt("index", -1);
        if (sug == null || i < 0 || i >= sug.length()) throw new Refusal("not_found", "no suggestion " + i);
        JSONObject s = sug.getJSONObject(i);
        if (keep && !s.optBoolean("kept")) {
            s.put("memory", addNote(s.optString("text"), s.optString("kind"), s.optString("app")).optString("id"));
        } else if (!keep && s.optBoolean("kept")) {
            int at = CoreStore.find(store.memories, s.optString("memory"));
            if (at >= 0) store.memories.remove(at);
        }
        s.put("kept", keep).put("dropped", !keep);
        int h = CoreStore.find(store.history, task.optString("id"));
        if (h >= 0) store.history.getJSONObject(h).getJSONObject("agent").put("suggested", new JSONArray(sug.toString()));
        store.save();
        publish();
        return memoryList();
    }

    // ---- schedules ----

    private long nextOverall() {
        long best = 0;
        for (int i = 0; i < store.schedules.length(); i++) {
            long d = store.schedules.optJSONObject(i).optLong("due_ms");
            if (d > 0 && (best == 0 || d < best)) best = d;
        }
        return best;
    }

    private JSONObject scheduleList() throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < store.schedules.length(); i++) out.put(CoreSchedules.view(store.schedules.getJSONObject(i), now()));
        return ok().put("schedules", out).put("next_ms", nextOverall());
    }

    private JSONObject schedule(String id) throws Refusal, JSONException {
        int at = CoreStore.find(store.schedules, id);
        if (at < 0) throw new Refusal("sched_not_found", "no schedule " + id);
        return store.schedules.getJSONObject(at);
    }

    private void notRunning(String scheduleId) throws Refusal {
        if (running() && run.optString("schedule").equals(scheduleId)) {
            throw new Refusal("sched_running", "this schedule's run is going on");
        }
    }

    private JSONObject scheduleSave(JSONObject q) throws Exception {
        JSONObject in = q.optJSONObject("schedule");
        if (in == null) throw new Refusal("bad_request", "no schedule");
        String id = in.optString("id");
        JSONObject old = id.isEmpty() ? null : schedule(id);
        if (old != null) notRunning(id);
        long now = now();
        JSONObject sch = CoreSchedules.check(in, q.optString("zone"), now);
        sch.put("id", old != null ? id : "s" + store.nextId())
                .put("runs", old != null ? old.optJSONArray("runs") : new JSONArray());
        sch.put("due_ms", CoreSchedules.next(sch, now));
        if (old != null) store.schedules.put(CoreStore.find(store.schedules, id), sch);
        else store.schedules.put(sch);
        store.save();
        return ok().put("next_ms", nextOverall()).put("schedules", new JSONArray().put(CoreSchedules.view(sch, now)));
    }

    private JSONObject scheduleDelete(JSONObject q) throws Exception {
        String id = q.optString("id");
        schedule(id);
        notRunning(id);
        store.schedules.remove(CoreStore.find(store.schedules, id));
        store.save();
        return ok().put("next_ms", nextOverall());
    }

    private JSONObject schedulePause(JSONObject q) throws Exception {
        JSONObject sch = schedule(q.optString("id"));
        boolean paused = q.optBoolean("paused");
        sch.put("paused", paused).put("due_ms", CoreSchedules.next(sch, now()));
        store.save();
        return ok().put("next_ms", nextOverall()).put("schedules", new JSONArray().put(CoreSchedules.view(sch, now())));
    }

    private JSONObject schedulePreview(JSONObject q) throws Exception {
        JSONObject in = q.optJSONObject("schedule");
        if (in == null) throw new Refusal("bad_request", "no schedule");
        long now = now();
        JSONObject sch = CoreSchedules.check(in, q.optString("zone"), now);
        JSONArray next = new JSONArray();
        for (long t : CoreSchedules.upcoming(sch, now, 5)) {
            next.put(new JSONObject().put("ms", t).put("due", CoreSchedules.iso(t, sch.optString("zone"))));
        }
        return ok().put("next", next).put("next_ms", next.length() > 0 ? next.getJSONObject(0).optLong("ms") : 0);
    }

    /** Adds a run record (newest first, at most 20) to a schedule. */
    private static JSONObject record(JSONObject sch, long due, boolean manual, String end, String reason, int missed)
            throws JSONException {
        JSONObject r = new JSONObject().put("due", CoreSchedules.iso(due, sch.optString("zone"))).put("due_ms", due)
                .put("manual", manual).put("end", end).put("reason", reason).put("summary", "").put("missed", missed);
        JSONArray runs = sch.optJSONArray("runs");
        if (runs == null) sch.put("runs", runs = new JSONArray());
        insertFirst(runs, r);
        while (runs.length() > 20) runs.remove(runs.length() - 1);
        return r;
    }

    private JSONObject scheduleRun(JSONObject q) throws Exception {
        JSONObject sch = schedule(q.optString("id"));
        notRunning(sch.optString("id"));
        checkCanRun(q);
        beginRun(q, sch.optString("task"), sch.optString("id"), true, false);
        record(sch, now(), true, "running", "", 0).put("run", run.optString("id"));
        store.save();
        publish();
        return ok();
    }

    /** schedule_due: runs or skips every schedule whose time has come, and says when to wake next. */
    private JSONObject scheduleDue(JSONObject q) throws Exception {
        long now = now();
        boolean changed = false;
        for (int i = 0; i < store.schedules.length(); i++) {
            JSONObject sch = store.schedules.getJSONObject(i);
            long due = sch.optLong("due_ms");
            if (sch.optBoolean("paused") || due <= 0 || due > now) continue;
            List<Long> times = new ArrayList<>();
            for (long t = due; t > 0 && t <= now && times.size() < 1000; t = CoreSchedules.next(sch, t)) times.add(t);
            long latest = times.get(times.size() - 1);
            int late = 0;
            for (long t : times) if (now - t > GRACE_MS) late++;
            if (late > 0) {
                // Times that passed while the core was not running.
                notice(sch, record(sch, times.get(0), false, "skipped", "not_running", late - 1));
            }
            if (now - latest <= GRACE_MS) {
                String reason = q.optBoolean("off") ? "off" : q.optBoolean("in_use") ? "in_use"
                        : q.optBoolean("locked") ? "locked" : !deviceReady ? "offline"
                        : keyRequired(q) && q.optString("key").isEmpty() ? "no_key"
                        : running() || computer != null ? "busy" : q.optString("model").isEmpty() ? "no_model" : "";
                if (reason.isEmpty()) {
                    beginRun(q, sch.optString("task"), sch.optString("id"), false, true);
                    if (!sch.optString("condition").isEmpty()) {
                        task.getJSONArray("steps").getJSONObject(0).put("shown", sch.optString("task") + "\nonly if: " + sch.optString("condition"));
                    }
                    record(sch, latest, false, "running", "", 0).put("run", run.optString("id"));
                } else {
                    notice(sch, record(sch, latest, false, "skipped", reason, 0));
                }
            }
            sch.put("due_ms", CoreSchedules.next(sch, now));
            changed = true;
        }
        if (changed) {
            store.save();
            publish();
        }
        return ok().put("next_ms", nextOverall());
    }

    private static void insertFirst(JSONArray a, JSONObject o) throws JSONException {
        for (int i = a.length(); i > 0; i--) a.put(i, a.get(i - 1));
        a.put(0, o);
    }

    // ---- hooks for tests: what a real phone or computer would cause ----

    private final java.util.Map<String, Refusal> refuseNext = new ConcurrentHashMap<>();
    private final java.util.Map<String, JSONObject> lastRequests = new ConcurrentHashMap<>();
    private String shellLink;
    private String shellError = "";

    /** The next request of cmd is refused with code and message, as a core may refuse it. */
    public void refuseNext(String cmd, String code, String message) {
        refuseNext.put(cmd, new Refusal(code, message));
    }

    /** The last request of cmd as the app sent it (without its key), or null. */
    public JSONObject lastRequest(String cmd) {
        return lastRequests.get(cmd);
    }

    /** The phone's adb link once paired with a port: "connected", "refused" or "failed" (with error); null: ready. */
    public synchronized void setShellLink(String status, String error) throws JSONException {
        shellLink = status;
        shellError = error == null ? "" : error;
        publish();
    }

    /** The phone becomes ready or not; line is the core card's text. */
    public synchronized void setDevice(boolean ready, String line) throws JSONException {
        deviceReady = ready;
        deviceLine = line;
        publish();
    }

    /** A computer drives the phone (task null: it stops). */
    public synchronized void setComputer(String computerTask, boolean stoppable) throws JSONException {
        computer = computerTask == null ? null : new JSONObject().put("task", computerTask).put("stoppable", stoppable);
        publish();
    }

    /** The running agent asks the user: kind "approval" or another kind (a take-over request). Returns the need id. */
    public synchronized String ask(String kind, String title, String detail, String app, boolean allowTask) throws Exception {
        if (!running()) throw new IllegalStateException("no task is running");
        String id = "n" + store.nextId();
        String prefix = kind.equals("approval") ? "Waiting for you: " : "Asked you to take over: ";
        JSONArray steps = task.getJSONArray("steps");
        needs.put(new JSONObject().put("id", id).put("kind", kind).put("title", title).put("detail", detail).put("app", app)
                .put("rule", "").put("deadline_ms", 0).put("allow_task", allowTask).put("step", steps.length()));
        addStep(step(prefix + title, "approval_pending"));
        task.put("state", "waiting");
        publish();
        return id;
    }

    /** One request as the app sends it; the reply line's object. */
    public JSONObject request(JSONObject q) {
        return answer(q);
    }
}
