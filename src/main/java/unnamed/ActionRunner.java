/*
 * Runs one of several actions, chosen by the integer kind, through two entry points. run() does
 * the work for pairing with a code, saving a schedule, collecting the checked days, re-arming the
 * schedules' alarm from a broadcast, storing a secret and installing an update. handle() reacts to
 * a list position picked in the settings screen. The three Object fields carry different types for
 * each kind, so the constructor arguments must match the kind that reads them. Results go back by
 * posting a runnable to a handler or by calling a callback, and both methods return
 * ModelCatalog.UNIT.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.pinky.companion.ScheduleEditActivity;
import app.pinky.companion.SettingsActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

// Runs one of several small background or callback actions, chosen by kind.
public final class ActionRunner implements Task, Callback {
    /**
     * Each kind casts these fields to its own types; kind 3, for example, reads data as the
     * Intent, context as the Context and extra as the PendingResult.
     */
    public final Object data;
    public final Object context;
    public final Object extra;
    public final int kind;

    public ActionRunner(Object context, Object data, Object extra, int kind) {
        this.kind = kind;
        this.context = context;
        this.data = data;
        this.extra = extra;
    }

    /**
     * Uses kind 6, which handle() treats through its default branch as the model picker: the
     * options go in context, the activity in extra and the key in data.
     */
    public ActionRunner(ArrayList options, SettingsActivity activity, String key) {
        this.kind = 6;
        this.context = options;
        this.extra = activity;
        this.data = key;
    }

    /**
     * Uses kind 3 for a broadcast; run() must be called so that pendingResult.finish() is reached.
     */
    public ActionRunner(Intent intent, Context context,
                        BroadcastReceiver.PendingResult pendingResult) {
        this.kind = 3;
        this.data = intent;
        this.context = context;
        this.extra = pendingResult;
    }

    @Override
    public final Object handle(Object obj) {
        // Kind 4 forwards a picked list element; every other kind is handled as the model picker.
        switch (this.kind) {
            case 4: {
                List list = (List) this.data;
                SettingsActivity settingsActivity = (SettingsActivity) this.extra;
                int position = (Integer) obj;
                List presets = SettingsActivity.PRESETS;
                ((Callback) this.context).handle(list.get(position));
                settingsActivity.refreshRows();
                return ModelCatalog.UNIT;
            }
            default: {
                ArrayList options = (ArrayList) this.context;
                SettingsActivity settingsActivity = (SettingsActivity) this.extra;
                String key = (String) this.data;
                int position = (Integer) obj;
                List presets = SettingsActivity.PRESETS;
                // the position just past the options stands for entering a model by hand
                if (position != options.size()) {
                    // With three options, positions 0 to 2 save that option under key and position
                    // 3 opens the manual input with null.
                    settingsActivity.saveModel(key, (String) options.get(position));
                } else {
                    settingsActivity.showModelInput(key, null);
                }
                return ModelCatalog.UNIT;
            }
        }
    }

    @Override // unnamed.Task
    public final Object run() {
        Object reply;
        ProbeResult probeResult = null;
        switch (this.kind) {
            case 0:
                Context context = (Context) this.context;
                String code = (String) this.data;
                Task task = (Task) this.extra;
                CompanionUtils outcome;
                try {
                    if (false) {
                        throw (CodedException) null;
                    }
                    // wait up to ten seconds for the pairing port to become known
                    long deadline = System.currentTimeMillis() + 10000;
                    // Polls every 200 ms, so there are about 50 sleeps at most; pairingState stays
                    // 0 while the port is unknown.
                    while (PairingController.pairingState == 0 && System.currentTimeMillis() < deadline) {
                        Thread.sleep(200);
                    }
                    // Read once, so the check and the request use the same port even if the shared
                    // field changes.
                    int pairingState = PairingController.pairingState;
                    if (pairingState == 0) {
                        outcome = Sentinels.NO_DIALOG;
                    } else {
                        ExecutorService executorService = CoreClient.executor;
                        CoreClient.loadLocale(context);
                        // Sends a shell command with op, port and code; any normal return counts
                        // as PAIRED, and errors are handled by the catch blocks.
                        CoreClient.request(CoreClient.command("shell", new Pair("op", "pair"), new Pair("port", Integer.valueOf(pairingState)), new Pair("code", code)));
                        outcome = Sentinels.PAIRED;
                    }
                } catch (CodedException e) {
                    // A code of wrong_code maps to WRONG_CODE; any other coded error becomes
                    // PairingFailed with its message, or its code when the message is null.
                    if (CompanionUtils.equalsNullSafe(e.code, "wrong_code")) {
                        outcome = Sentinels.WRONG_CODE;
                    } else {
                        String message = e.getMessage();
                        outcome = new PairingFailed(message == null ? e.code : message);
                    }
                } catch (Exception e) {
                    Log.w("PinkyPairing", "pairing failed", e);
                    String message = e.getMessage();
                    outcome = new PairingFailed(message == null ? e.toString() : message);
                }
                // The outcome is stored in the shared state before the post, so code reading
                // PairingController.state sees it.
                PairingController.state = outcome;
                PairingController.mainHandler.post(new DispatchRunnable(outcome, context, task, 2));
                return ModelCatalog.UNIT;
            case 1:
                ScheduleEditActivity scheduleEditActivity = (ScheduleEditActivity) this.context;
                JSONObject schedule = (JSONObject) this.data;
                Task resultTask = (Task) this.extra;
                // Any Throwable is wrapped, so reply is either the JSON reply or a Failure.
                try {
                    ExecutorService executorService = CoreClient.executor;
                    reply = CoreClient.request(CompanionUtils.requestJson("schedule_save", new Pair("schedule", schedule)));
                } catch (Throwable error) {
                    reply = new Failure(error);
                }
                if (!(reply instanceof Failure)) {
                    // The alarm is set only on success; optLong gives 0 when next_ms is absent.
                    CompanionUtils.scheduleAlarm(scheduleEditActivity, ((JSONObject) reply).optLong("next_ms"));
                }
                // Success and Failure alike are posted to the activity's handler together with
                // resultTask.
                scheduleEditActivity.handler.post(new DispatchRunnable(scheduleEditActivity, reply, resultTask, 3));
                return ModelCatalog.UNIT;
            case 2:
                List days = (List) this.data;
                boolean[] checked = (boolean[]) this.extra;
                ArrayList selection = new ArrayList();
                Iterator it = days.iterator();
                int index = 0;
                // Keeps each day whose checked flag at the same index is true. For example, days
                // [1, 3, 5] with flags [true, false, true] give [1, 5]. checked must be at least
                // as long as days.
                while (it.hasNext()) {
                    int day = ((Number) it.next()).intValue();
                    int nextIndex = index + 1;
                    if (index < 0) {
                        throw new ArithmeticException("Index overflow has happened.");
                    }
                    if (checked[index]) {
                        selection.add(Integer.valueOf(day));
                    }
                    index = nextIndex;
                }
                ((ScheduleEditActivity) this.context).days = new LinkedHashSet(selection);
                return ModelCatalog.UNIT;
            case 3:
                Intent intent = (Intent) this.data;
                Context receiverContext = (Context) this.context;
                BroadcastReceiver.PendingResult pendingResult = (BroadcastReceiver.PendingResult) this.extra;
                try {
                    // The due action runs the due schedules; any other action fetches the
                    // schedules again and re-arms the alarm.
                    if (CompanionUtils.equalsNullSafe(intent.getAction(), "app.pinky.companion.action.SCHEDULE_DUE")) {
                        CompanionUtils.runScheduleDue(receiverContext);
                        return ModelCatalog.UNIT;
                    }
                    try {
                        ExecutorService executorService = CoreClient.executor;
                        CompanionUtils.scheduleAlarm(receiverContext, CoreClient.request(CompanionUtils.requestJson("schedules")).optLong("next_ms"));
                        return ModelCatalog.UNIT;
                    } catch (Exception e) {
                        // A failure here is only logged.
                        Log.i("PinkySchedules", "cannot set the schedules' alarm yet (" + ((Object) intent.getAction()) + "): " + ((Object) e.getMessage()));
                        return ModelCatalog.UNIT;
                    }
                } finally {
                    // Runs on every path, including both returns and an exception from
                    // runScheduleDue.
                    pendingResult.finish();
                }
            case 5:
                SettingsActivity settingsActivity = (SettingsActivity) this.context;
                String name = (String) this.data;
                String value = (String) this.extra;
                List presets = SettingsActivity.PRESETS;
                boolean saved;
                try {
                    SecretStore secrets = settingsActivity.secrets;
                    secrets.put(name, value);
                    saved = true;
                } catch (Exception e) {
                    // Only the exception's class name is logged.
                    Log.w("PinkyScreens", "could not save the key: ".concat(e.getClass().getName()));
                    saved = false;
                }
                // The UiTask receives whether the secret was stored.
                settingsActivity.mainHandler.post(new UiTask(settingsActivity, saved));
                return ModelCatalog.UNIT;
            default:
                Context appContext = (Context) this.context;
                UpdateInfo updateInfo = (UpdateInfo) this.data;
                BackgroundTask backgroundTask = (BackgroundTask) this.extra;
                try {
                    if (false) {
                        throw (ReleaseException) null;
                    }
                    if (false) {
                        throw (IOException) null;
                    }
                    // ReleaseException maps to MISMATCH, IOException to OFFLINE and any other
                    // Exception to FAILED; on success probeResult stays null.
                    CompanionUtils.installUpdate(appContext, updateInfo);
                } catch (ReleaseException e) {
                    Log.w("PinkyUpdate", "the download is not Pinky's release: " + ((Object) e.getMessage()));
                    probeResult = ProbeResult.MISMATCH;
                } catch (IOException e) {
                    Log.w("PinkyUpdate", "could not download the update", e);
                    probeResult = ProbeResult.OFFLINE;
                } catch (Exception e) {
                    Log.w("PinkyUpdate", "could not install the update", e);
                    probeResult = ProbeResult.FAILED;
                } finally {
                    // The busy flag is cleared whether the install succeeds or fails.
                    CompanionUtils.busy = false;
                }
                // The callback gets null after a successful install, otherwise the matching
                // ProbeResult.
                backgroundTask.handle(probeResult);
                return ModelCatalog.UNIT;
        }
    }
}
