/*
 * Runs one of several deferred actions chosen by kind, casting target and payload to the types
 * each case needs. Cases 0 through 16 and a default cover several jobs: discovery listener
 * cleanup, app label caching, status and result updates for the ask, background, main, past-task,
 * task, schedule and settings screens, overlay and floating-button updates, toasts, and a blocking
 * core request whose outcome goes to a callback. Several cases check isDestroyed or compare
 * against the current state before changing anything, so late or repeated deliveries leave the
 * screen unchanged. Case 7 swaps the roles: target is the hello object and payload is the
 * activity.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import app.pinky.companion.AskActivity;
import app.pinky.companion.BackgroundActivity;
import app.pinky.companion.MainActivity;
import app.pinky.companion.PastTaskActivity;
import app.pinky.companion.PinkyAccessibilityService;
import app.pinky.companion.R;
import app.pinky.companion.ScheduleEditActivity;
import app.pinky.companion.SettingsActivity;
import app.pinky.companion.TaskActivity;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UiActionRunnable implements Runnable {
	/**
	 * Selects the case in run; any value outside 0 to 16 falls to the default case, which expects
	 * a Context target and a ProbeResult payload.
	 */
	public final int kind;
	public final Object target;
	public final Object payload;

	public UiActionRunnable(Object target, Object payload, int kind) {
		this.kind = kind;
		this.target = target;
		this.payload = payload;
	}

	@Override
	public final void run() {
		int kind = this.kind;
		Object payload = this.payload;
		Object target = this.target;
		switch (kind) {
			case 0: {
		NsdDiscovery discovery = (NsdDiscovery) target;
		NsdDiscoveryListener dead = (NsdDiscoveryListener) payload;
		// The listener is cleared only if it is still the one that ended, so a listener registered
		// since then is kept.
		if (discovery.listener == dead)
			discovery.listener = null;
				return;
			}
			case 1: {
		LabelScheduler labels = (LabelScheduler) target;
		String packageName = (String) payload;
		String name = "";
		try {
			// For an unknown package the lookup throws NameNotFoundException; name then stays
			// empty, and that empty label is what gets cached.
			PackageManager pm = labels.service.getPackageManager();
			name = pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
		} catch (PackageManager.NameNotFoundException e) {
		}
		// putIfAbsent keeps a label already cached for the package. The package leaves pending
		// whether or not the lookup succeeded.
		labels.labelCache.putIfAbsent(packageName, name);
		labels.pending.remove(packageName);
				return;
			}
			case 2: {
		AskActivity activity = (AskActivity) target;
		JSONObject status = (JSONObject) payload;
		activity.deviceStatus = status;
		activity.waitingForStatus = false;
		activity.updateButtons();
				return;
			}
			case 3: {
		Context context = (Context) target;
		String message = (String) payload;
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
				return;
			}
			case 4: {
		BackgroundActivity activity = (BackgroundActivity) target;
		JSONObject result = (JSONObject) payload;
		JSONObject shell = result.optJSONObject("shell");
		// nothing to do while the shell status is unchanged
		if (activity.coreRunning
				&& CompanionUtils.equalsNullSafe(shell != null ? shell.toString() : null,
				activity.status != null ? activity.status.toString() : null))
			return;
		activity.coreRunning = true;
		activity.status = shell;
		if (shell != null) {
			String statusName = shell.optString("status");
			ConnectionState state = ModelCatalog.parseState(statusName);
			// Pairing mode stops once the shell reports any state other than UNPAIRED or REFUSED.
			// With no shell object, pairing mode is left as it is.
			if (state != ConnectionState.UNPAIRED
					&& state != ConnectionState.REFUSED)
				PairingController.stopPairingMode();
		}
		activity.refreshUi();
				return;
			}
			case 5: {
		BackgroundActivity activity = (BackgroundActivity) target;
		Exception e = (Exception) payload;
		// An exception without a message falls back to toString, which includes the class name.
		String text = e.getMessage();
		if (text == null)
			text = e.toString();
		Toast.makeText(activity.getApplicationContext(), text, Toast.LENGTH_LONG).show();
				return;
			}
			case 6: {
		Callback callback = (Callback) target;
		JSONObject request = (JSONObject) payload;
		Exception error = null;
		// The request runs inside run itself. Its return value is not used, and the callback gets
		// null on success or the thrown exception.
		try {
			CoreClient.request(request);
		} catch (Exception exception) {
			error = exception;
		}
		callback.handle(error);
				return;
			}
			case 7: {
		JSONObject hello = (JSONObject) target;
		MainActivity activity = (MainActivity) payload;
		// The count leaves out this phone's own connection when on_phone is true: connections 3
		// with on_phone true shows 2. A null hello shows the closed text instead.
		String text = hello != null
				? activity.getString(R.string.status_socket_answering,
						"pinky_companion",
						hello.optInt("protocol"),
						hello.optInt("connections") - (hello.optBoolean("on_phone") ? 1 : 0))
				: activity.getString(R.string.status_socket_closed, "pinky_companion");
		text.getClass();
		TextView socketView = activity.socketView;
		if (socketView == null) { CompanionUtils.throwLateinit("socketView"); throw null; }
		// The text is set only when it differs from what is shown.
		if (!CompanionUtils.equalsNullSafe(socketView.getText().toString(), text))
			socketView.setText(text);
				return;
			}
			case 8: {
		((PillOverlayManager) target).applyState((JSONObject) payload);
				return;
			}
			case 9: {
		PillOverlayManager manager = (PillOverlayManager) target;
		OverlayHolder holder = (OverlayHolder) payload;
		// Only the holder currently stored in pill is adjusted, so a stale holder is ignored. On a
		// screen 1080 px wide, the cap is 594 px, and placement is left alone while the user
		// drags.
		if (manager.pill == holder) {
			// caps the label at 55% of the screen width
			holder.label.setMaxWidth((int) (manager.getScreenSize().x * 0.55));
			if (!holder.isDragging)
				manager.applyPlacement(holder, manager.computePlacement(holder));
		}
				return;
			}
			case 10: {
		PastTaskActivity activity = (PastTaskActivity) target;
		// The cause is read up front. The success branch runs for any non-Failure payload and the
		// note for any cause, independently of each other.
		Throwable throwable = Failure.causeOf(payload);
		if (!activity.isDestroyed()) {
			if (!(payload instanceof Failure)) {
				JSONObject task = (JSONObject) payload;
				JSONObject agent = task.optJSONObject("agent");
				TextView title = activity.title;
				if (title == null) { CompanionUtils.throwLateinit("title"); throw null; }
				// The title uses the agent's task text unless it is missing or blank, and then
				// falls back to the task's own title.
				String agentTask = agent != null ? agent.optString("task") : null;
				if (agentTask == null) {
					agentTask = "";
				}
				CompanionUtils.setTextOrHide(title,
						CompanionUtils.isBlank(agentTask) ? task.optString("title") : agentTask);
				long started = task.optLong("started_ms");
				long ended = task.optLong("ended_ms");
				String day = DurationFormat.formatDay(activity.getResources(), started, false);
				TextView meta = activity.meta;
				if (meta == null) { CompanionUtils.throwLateinit("meta"); throw null; }
				String metaText = day + " " + DurationFormat.formatTime(activity, started);
				// The duration is appended only for tasks without an agent that have a positive
				// span, in whole seconds: started 1000 and ended 91500 give 90 seconds.
				if (agent == null && ended > started)
					metaText = metaText + " \u00b7 "
							+ DurationFormat.formatDuration(activity.getResources(), (ended - started) / 1000);
				CompanionUtils.setTextOrHide(meta, metaText);
				// Agent tasks fill the result row from the agent object; other tasks show their
				// outcome with its end label and two empty strings.
				if (agent != null) {
					TaskStatusRow actions = activity.end;
					if (actions == null) { CompanionUtils.throwLateinit("end"); throw null; }
					actions.bindResult(agent);
				} else {
					String outcome = task.optString("outcome");
					TaskStatusRow taskStatusRow = activity.end;
					if (taskStatusRow == null) { CompanionUtils.throwLateinit("end"); throw null; }
					outcome.getClass();
					taskStatusRow.update(outcome, DurationFormat.endLabel(activity.getResources(), outcome), "", "");
				}
				TaskStatusRow actions = activity.end;
				if (actions == null) { CompanionUtils.throwLateinit("end"); throw null; }
				CompanionUtils.setVisible(actions.container, true);
				// Missing steps become an empty array, which hides both the heading and the list.
				JSONArray steps = task.optJSONArray("steps");
				if (steps == null) {
					steps = new JSONArray();
				}
				TaskListRenderer stepList = activity.steps;
				if (stepList == null) { CompanionUtils.throwLateinit("steps"); throw null; }
				stepList.renderRows(steps, task.optString("state"));
				TextView stepsHeading = activity.stepsHeading;
				if (stepsHeading == null) { CompanionUtils.throwLateinit("stepsHeading"); throw null; }
				CompanionUtils.setVisible(stepsHeading, steps.length() > 0);
				TaskListRenderer stepRows = activity.steps;
				if (stepRows == null) { CompanionUtils.throwLateinit("steps"); throw null; }
				CompanionUtils.setVisible(stepRows.container, steps.length() > 0);
			}
			if (throwable != null) {
				// A CodedException with code gone is not logged and shows the gone text. Every
				// other failure is logged as a warning and shows the failed text.
				boolean gone = throwable instanceof CodedException
						&& CompanionUtils.equalsNullSafe(((CodedException) throwable).code, "gone");
				if (!gone)
					Log.w("PinkyScreens", "could not read a task of Activity", throwable);
				TextView note = activity.note;
				if (note == null) { CompanionUtils.throwLateinit("note"); throw null; }
				CompanionUtils.setTextOrHide(note, activity.getString(gone ? R.string.phone_history_gone
						: R.string.phone_history_failed));
			}
		}
				return;
			}
			case 11: {
		PinkyAccessibilityService service = (PinkyAccessibilityService) target;
		Map<String, Integer> displays = (Map<String, Integer>) payload;
		EventDispatcher events = service.eventDispatcher;
		events.getClass();
		for (Map.Entry<String, Integer> entry : displays.entrySet()) {
			String packageName = entry.getKey();
			// Unboxing a null display value throws NullPointerException.
			int display = entry.getValue();
			// Keys already present keep their display; incoming ones only fill keys that are
			// missing.
			events.displayByPackage.putIfAbsent(packageName, display);
		}
				return;
			}
			case 12: {
		((FloatingButton) target).applyStatus((JSONObject) payload);
				return;
			}
			case 13: {
		ScheduleEditActivity activity = (ScheduleEditActivity) target;
		String error = (String) payload;
		// A destroyed activity ignores the save result.
		if (!activity.isDestroyed()) {
			activity.busy = false;
			activity.updateButtons();
			if (error == null) {
				// saved: send the task to the back
				activity.moveTaskToBack(true);
			} else {
				TextView errorText = activity.errorText;
				if (errorText == null) { CompanionUtils.throwLateinit("error"); throw null; }
				CompanionUtils.setTextOrHide(errorText, error);
			}
		}
				return;
			}
			case 14: {
		SettingsActivity activity = (SettingsActivity) target;
		JSONObject status = (JSONObject) payload;
		// preset defaults to 0 when absent. Background counts as enabled only when a shell object
		// exists and its on flag is true.
		int currentPreset = status.optInt("preset", 0);
		JSONObject shell = status.optJSONObject("shell");
		boolean enabled = shell != null && shell.optBoolean("on");
		// Rows are redrawn only on the first status, or when the preset or background setting
		// changed; showPresetNote is set each time this branch runs.
		if (!activity.presetsEnabled || currentPreset != activity.selectedPreset
				|| enabled != activity.backgroundAllowed) {
			activity.presetsEnabled = true;
			activity.showPresetNote = true;
			activity.selectedPreset = currentPreset;
			activity.backgroundAllowed = enabled;
			activity.refreshRows();
		}
				return;
			}
			case 15: {
		TaskActivity activity = (TaskActivity) target;
		JSONObject result = (JSONObject) payload;
		activity.state = result;
		activity.pendingText = "";
		JSONObject device = result.optJSONObject("device");
		// The accessibility service check is repeated only while the device entry is missing or
		// not ready.
		if (device == null || !device.optBoolean("ready")) {
			UiFactory look = activity.look;
			if (look == null) { CompanionUtils.throwLateinit("look"); throw null; }
			activity.serviceOn = look.isOwnAccessibilityServiceEnabled();
		}
		activity.render();
				return;
			}
			case 16: {
		TaskActivity activity = (TaskActivity) target;
		Context context = (Context) payload;
		activity.checkingUpdate = false;
		activity.update = CompanionUtils.savedUpdate(context);
		activity.render();
				return;
			}
			default: {
		Context context = (Context) target;
		ProbeResult result = (ProbeResult) payload;
		int messageRes;
		// The message is chosen by the ProbeResult ordinal: 0 offline download, 1 mismatch, 2
		// install failure. Any other ordinal throws CoreException, so reordering or adding enum
		// constants changes this mapping.
		switch (result.ordinal()) {
			case 0: {
				messageRes = R.string.phone_update_download_offline;
				break;
			}
			case 1: {
				messageRes = R.string.phone_update_mismatch;
				break;
			}
			case 2: {
				messageRes = R.string.phone_update_install_failed;
				break;
			}
			default:
				throw new CoreException();
		}
		Toast.makeText(context, messageRes, Toast.LENGTH_LONG).show();
			}
		}
	}
}
