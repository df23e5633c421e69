/*
 * Runs one of several deferred UI updates chosen by kind, casting target, payload and extra to
 * different types in each case. Kind 0 adds picked pictures to the ask screen, 1 shows a
 * permission approval on the overlay, 2 reports a pairing state, 3 applies a loaded schedule, 4
 * and 5 update the settings screen, and any other kind applies a steer result to the task screen.
 * The creator must pair each kind with objects of the matching types, or the cast throws
 * ClassCastException. Many fields are read through a null check that calls
 * CompanionUtils.throwLateinit, and the following throw null ends that branch so it cannot fall
 * through.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.pinky.companion.AskActivity;
import app.pinky.companion.R;
import app.pinky.companion.ScheduleEditActivity;
import app.pinky.companion.SettingsActivity;
import app.pinky.companion.TaskActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DispatchRunnable implements Runnable {
	/**
	 * Selects the case in run; any value outside 0 to 5 falls to the default case, which handles
	 * the task screen's steer result.
	 */
	public final int kind;
	public final Object target;
	public final Object payload;
	public final Object extra;

	public DispatchRunnable(Object target, Object payload, Object extra, int kind) {
		this.kind = kind;
		this.target = target;
		this.payload = payload;
		this.extra = extra;
	}

	@Override
	public final void run() {
		int kind = this.kind;
		Object extra = this.extra;
		Object payload = this.payload;
		Object target = this.target;
		switch (kind) {
			case 0: {
		AskActivity activity = (AskActivity) target;
		ArrayList pictures = (ArrayList) payload;
		BooleanHolder failed = (BooleanHolder) extra;
		activity.hasImages = false;
		// Each pair holds a bitmap for display and its bytes. The bytes are queued in sharedImages
		// with a JPEG type, and the bitmap is shown as a rounded, center-cropped thumbnail 72 by
		// 72 dp.
		for (Object item: pictures) {
			Pair picture = (Pair) item;
			Bitmap bitmap = (Bitmap) picture.first;
			byte[] bytes = (byte[]) picture.second;
			activity.sharedImages.add(new Pair("image/jpeg", bytes));
			ViewGroup picturesView = activity.pictures;
			if (picturesView == null) { CompanionUtils.throwLateinit("pictures"); throw null; }
			ImageView view = new ImageView(activity);
			view.setImageBitmap(bitmap);
			view.setScaleType(ImageView.ScaleType.CENTER_CROP);
			view.setClipToOutline(true);
			UiFactory backgroundLook = activity.look;
			if (backgroundLook == null) { CompanionUtils.throwLateinit("look"); throw null; }
			view.setBackground(backgroundLook.roundedBackground(backgroundLook.group, 10));
			UiFactory widthLook = activity.look;
			if (widthLook == null) { CompanionUtils.throwLateinit("look"); throw null; }
			int imagePx = widthLook.dp(72);
			UiFactory heightLook = activity.look;
			if (heightLook == null) { CompanionUtils.throwLateinit("look"); throw null; }
			LinearLayout.LayoutParams thumbnailParams = new LinearLayout.LayoutParams(
					imagePx, heightLook.dp(72));
			UiFactory marginLook = activity.look;
			if (marginLook == null) { CompanionUtils.throwLateinit("look"); throw null; }
			ViewGroup currentPictures = activity.pictures;
			if (currentPictures == null) { CompanionUtils.throwLateinit("pictures"); throw null; }
			// The child count is read before this view is added. The first thumbnail gets no start
			// margin and each later one gets 8 dp, so gaps appear only between images.
			int gapPx = marginLook.dp(currentPictures.getChildCount() > 0 ? 8 : 0);
			thumbnailParams.setMarginStart(gapPx);
			picturesView.addView(view, thumbnailParams);
		}
		// The failure note is set once after the loop, so pictures that did load still appear next
		// to it.
		if (failed.value) {
			TextView note = activity.note;
			if (note == null) { CompanionUtils.throwLateinit("note"); throw null; }
			CompanionUtils.setTextOrHide(note, activity.getString(R.string.phone_ask_picture_failed));
		}
		activity.updateButtons();
				return;
			}
			case 1: {
		PillOverlayManager manager = (PillOverlayManager) target;
		JSONObject permission = (JSONObject) payload;
		String id = (String) extra;
		// A closed manager ignores the request, so an approval that arrives after closing is
		// dropped.
		if (!manager.closed)
			manager.showApproval(id, permission);
				return;
			}
			case 2: {
		CompanionUtils state = (CompanionUtils) target;
		Context context = (Context) payload;
		Task after = (Task) extra;
		Handler mainHandler = PairingController.mainHandler;
		if (state.equals(Sentinels.NO_DIALOG)) {
			// getClass here and below throws NullPointerException when the value is null, before
			// the value is used.
			context.getClass();
			String phoneBgNoDialog = context.getString(R.string.phone_bg_no_dialog);
			phoneBgNoDialog.getClass();
			// The last argument is true for NO_DIALOG, a failure and a wrong code, and false only
			// for the PAIRED notice.
			PairingController.showPairingNotification(context, phoneBgNoDialog, true);
		} else if (state instanceof PairingFailed) {
			context.getClass();
			String phoneBgPairFailed = context.getString(R.string.phone_bg_pair_failed, ((PairingFailed) state).reason);
			phoneBgPairFailed.getClass();
			PairingController.showPairingNotification(context, phoneBgPairFailed, true);
		} else if (state.equals(Sentinels.PAIRED)) {
			PairingController.stopPairingMode();
			context.getClass();
			String phoneBgPaired = context.getString(R.string.phone_bg_paired);
			phoneBgPaired.getClass();
			PairingController.showPairingNotification(context, phoneBgPaired, false);
			// After a successful pairing, a PhoneUiTask of kind 2 is posted to the main handler
			// and runs 4000 ms later.
			mainHandler.postDelayed(new PhoneUiTask(context, 2), 4000L);
		} else if (state.equals(Sentinels.PAIRING)) {
			// nothing to show for this state
		} else if (state.equals(Sentinels.WRONG_CODE)) {
			context.getClass();
			String phoneBgWrongCode = context.getString(R.string.phone_bg_wrong_code);
			phoneBgWrongCode.getClass();
			PairingController.showPairingNotification(context, phoneBgWrongCode, true);
		} else {
			throw new CoreException();
		}
		// Every recognized state reaches this point, including the one that shows nothing. An
		// unknown state throws before pairingTask and after run.
		BackgroundAction action = PairingController.pairingTask;
		// With no pairingTask set, only after runs.
		if (action != null) {
			action.run();
		}
		after.run();
				return;
			}
			case 3: {
		ScheduleEditActivity activity = (ScheduleEditActivity) target;
		Task then = (Task) extra;
		// A destroyed activity gets nothing: busy stays set, no form is loaded and then does not
		// run.
		if (!activity.isDestroyed()) {
			activity.busy = false;
			// then runs only when the payload is not a Failure.
			if (!(payload instanceof Failure)) {
				JSONArray schedules = ((JSONObject) payload).optJSONArray("schedules");
				// Only the first schedule is loaded. A missing or empty array leaves the form
				// unchanged, but buttons still update and then still runs.
				JSONObject existing = schedules != null ? schedules.optJSONObject(0) : null;
				if (existing != null)
					activity.loadFromJson(existing);
				activity.updateButtons();
				then.run();
			}
			// The error branch is separate from the success branch. The error text is shown and
			// the buttons updated whenever causeOf yields a cause.
			Throwable cause = Failure.causeOf(payload);
			if (cause != null) {
				TextView errorText = activity.errorText;
				if (errorText == null) { CompanionUtils.throwLateinit("error"); throw null; }
				CompanionUtils.setTextOrHide(errorText, activity.errorMessage(cause));
				activity.updateButtons();
			}
		}
				return;
			}
			case 4: {
		SettingsActivity activity = (SettingsActivity) target;
		String key = (String) payload;
		JSONObject result = (JSONObject) extra;
		// Only the result for the latest request is applied. If checks for keys A and then B were
		// started, checkRequestKey is B, so a late result for A is dropped.
		if (CompanionUtils.equalsNullSafe(activity.checkRequestKey, key) && !activity.isDestroyed()) {
			// Clearing the request key means a second delivery of the same result no longer
			// matches.
			activity.checkRequestKey = "";
			activity.checkResultKey = key;
			activity.lastCheck = result;
			activity.refreshCheckRow();
			// The incremented requestId is captured and passed to a PresetSyncTask of kind 1,
			// which is posted through CoreClient.
			int captured = ++activity.requestId;
			CoreClient.post(new PresetSyncTask(activity, captured, 1));
		}
				return;
			}
			case 5: {
		SettingsActivity activity = (SettingsActivity) target;
		String why = (String) payload;
		ValueHolder info = (ValueHolder) extra;
		activity.updateDismissed = false;
		activity.updateText = why;
		// info.value must be an UpdateInfo or null; any other type fails at the cast.
		activity.updateInfo = (UpdateInfo) info.value;
		activity.refreshRows();
				return;
			}
			default: {
		TaskActivity activity = (TaskActivity) target;
		String body = (String) payload;
		Exception error = (Exception) extra;
		// steerBusy is cleared on every path, including the ended-session handoff that returns
		// early.
		activity.steerBusy = false;
		// A null error means the steer message was accepted, so the steer input is emptied.
		if (error == null) {
			TextView steerInput = activity.steerInput;
			if (steerInput == null) { CompanionUtils.throwLateinit("steerInput"); throw null; }
			steerInput.setText("");
		} else {
			Exception failure = error;
			if (failure instanceof CodedException) {
				String code = ((CodedException) failure).code;
				ReadOutcome steerErrorKind;
				// Codes map to outcomes: read, not_running, no_message and empty each get their
				// own, and any other code counts as FAILED. Only ENDED is handled here; every
				// other outcome falls through to the steer error text.
				switch (code) {
					case "read": {
						steerErrorKind = ReadOutcome.READ;
						break;
					}
					case "not_running": {
						steerErrorKind = ReadOutcome.ENDED;
						break;
					}
					case "no_message": {
						steerErrorKind = ReadOutcome.GONE;
						break;
					}
					case "empty": {
						steerErrorKind = ReadOutcome.EMPTY;
						break;
					}
					default: {
						steerErrorKind = ReadOutcome.FAILED;
						break;
					}
				}
				if (steerErrorKind == ReadOutcome.ENDED) {
					// the session has ended: the steer text moves into the continue input
					TextView steerInput = activity.steerInput;
					if (steerInput == null) { CompanionUtils.throwLateinit("steerInput"); throw null; }
					steerInput.setText("");
					// appended to what is already typed there
					EditText continueInput = activity.continueInput;
					if (continueInput == null) { CompanionUtils.throwLateinit("continueInput"); throw null; }
					String continueText = continueInput.getText().toString();
					continueText.getClass();
					String start = CompanionUtils.trim(continueText).toString();
					String typed = CompanionUtils.trim(body).toString();
					// For example, a continue input of "fix login" and a steer body of "add tests"
					// give "fix login add tests". If either side is empty, the other side is used
					// alone, with no extra space.
					String handoff = start.length() == 0 ? typed
							: typed.length() == 0 ? start
							: start + " " + typed;
					TextView mergedInput = activity.continueInput;
					if (mergedInput == null) { CompanionUtils.throwLateinit("continueInput"); throw null; }
					mergedInput.setText(handoff);
					EditText cursorInput = activity.continueInput;
					if (cursorInput == null) { CompanionUtils.throwLateinit("continueInput"); throw null; }
					// The cursor is placed after the merged text.
					cursorInput.setSelection(handoff.length());
					// This path renders and returns on its own, so no steer error is shown for an
					// ended session.
					activity.render();
					return;
				}
			}
			// Exceptions that are not CodedException, and every code other than not_running, reach
			// here and show steerErrorText for the failure.
			Exception steerFailure = error;
			TextView steerError = activity.steerError;
			if (steerError == null) { CompanionUtils.throwLateinit("steerError"); throw null; }
			CompanionUtils.setTextOrHide(steerError, activity.steerErrorText(steerFailure));
		}
		activity.render();
				return;
			}
		}
	}
}
