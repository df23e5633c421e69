/*
 * Shows the main phone screen for starting and following an agent task, built once in onCreate as
 * one scrolling column of cards whose visibility render decides. render reads the latest JSON
 * snapshot in state, meaning its device, agent, computer, needs and task objects, together with
 * local flags such as serviceOn, keyReady and batteryExempt, and shows or hides each card to
 * match. onResume refreshes those flags and calls render, while onStart opens a socket
 * subscription through CoreClient that onStop closes. Starting, steering and continuing a task
 * each set a busy flag, refresh their button and post a job to CoreClient. The error-text helpers
 * turn a core's refusal code into the message to show.
 */
package app.pinky.companion;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.ActionTextWatcher;
import unnamed.ActivityAction;
import unnamed.BackgroundTask;
import unnamed.ButtonStyle;
import unnamed.Callback;
import unnamed.CodedException;
import unnamed.CompanionUtils;
import unnamed.CoreClient;
import unnamed.CoreException;
import unnamed.CoreRequestTask;
import unnamed.CoreSubscriber;
import unnamed.CtrlEnterListener;
import unnamed.DurationFormat;
import unnamed.EditorDoneListener;
import unnamed.OemSettingsHelper;
import unnamed.PendingMessage;
import unnamed.PendingMessageAction;
import unnamed.ReadOutcome;
import unnamed.RunJob;
import unnamed.SecretStore;
import unnamed.StartTaskAction;
import unnamed.StepRow;
import unnamed.Task;
import unnamed.TaskAction;
import unnamed.TaskActivityAction;
import unnamed.TaskJob;
import unnamed.TaskListRenderer;
import unnamed.TaskPrefs;
import unnamed.TaskStatusRow;
import unnamed.UiFactory;
import unnamed.UpdateInfo;

/**
 * Within this class the view fields are assigned once, in onCreate or in buildAskBox, and only
 * read afterwards, so render and the button helpers assume onCreate has already run. The fields
 * are public and not final, so code outside this class can reach and replace them as well.
 */
public final class TaskActivity extends Activity {
    public LinearLayout batteryCard;
    public TextView batteryBody;
    public TextView batteryAllow;
    public LinearLayout computerCard;
    public TextView computerTask;
    public TextView computerStop;
    public LinearLayout runCard;
    public TextView runTask;
    public TextView runUsage;
    public TextView runWaiting;
    public TextView runHint;
    public TextView stopButton;
    public TaskStatusRow endCard;
    public LinearLayout steerBox;
    public LinearLayout steerPending;
    public EditText steerInput;
    public TextView steerSend;
    public TextView steerError;
    public LinearLayout continueBox;
    public TextView continueUnread;
    public LinearLayout continuePending;
    public EditText continueInput;
    public TextView continueButton;
    public TextView continueError;
    /**
     * steerBusy and continueBusy are set to true when a message is sent. While one is true, the
     * matching send method returns at once and its button is dimmed.
     */
    public boolean steerBusy;
    public boolean continueBusy;
    /**
     * pendingSteers and pendingContinues hold the last list each pending area was built from, so
     * showPending can skip a rebuild when the list has not changed. They start as null, so the
     * first call with a list always builds.
     */
    public List pendingSteers;
    public UiFactory look;
    public List pendingContinues;
    public TaskPrefs settings;
    /**
     * suggestions renders a finished task's memory suggestions inside the end card. render keeps
     * the JSON text of the last list it showed in the row's number field and uses it to detect
     * changes.
     */
    public StepRow suggestions;
    public SecretStore secrets;
    public LinearLayout askBox;
    public CoreSubscriber subscription;
    public EditText input;
    /**
     * state is the latest snapshot from the core, or null before one arrives. render treats null
     * as a snapshot with no device, agent, computer, needs or task.
     */
    public JSONObject state;
    public TextView modelLine;
    public TextView limitLine;
    /**
     * coreWaitSince holds the uptime in milliseconds at which render first saw the service on but
     * the device not ready. Zero means no wait is in progress.
     */
    public long coreWaitSince;
    public TextView todayLine;
    public boolean serviceOn;
    /**
     * todayText is shown in the line under the prompt when it is not null, and that line is hidden
     * when it is null.
     */
    public String todayText;
    public boolean keyReady;
    public TextView startButton;
    public TextView askFooter;
    public boolean startingTask;
    /**
     * checkingUpdate keeps onResume from posting a second update check while one is already
     * flagged as running.
     */
    public boolean checkingUpdate;
    public TextView error;
    public TextView stepsHeading;
    public UpdateInfo update;
    public TaskListRenderer steps;
    public LinearLayout updateCard;
    public TextView historyHeading;
    public TextView updateTitle;
    public LinearLayout historyGroup;
    public TextView updateNotes;
    /**
     * historyCount gates the history section: render shows the heading and group only when the
     * count is above zero and a task id is known.
     */
    public int historyCount;
    public LinearLayout noCoreCard;
    /**
     * shownTaskId is the task whose history was last requested. onResume clears it, so the next
     * render requests that history again.
     */
    public String shownTaskId;
    /**
     * historyRequest counts history loads, and each load passes its newly incremented value to its
     * TaskJob.
     */
    public int historyRequest;
    public LinearLayout coreCard;
    public TextView coreTitle;
    public TextView coreDetail;
    public LinearLayout setupCard;
    public StepRow serviceStep;
    public StepRow modelStep;
    public TextView setupButton;
    /**
     * The handler is bound to the main looper, so work posted through it, such as the refresher,
     * runs on the UI thread, where views may be touched.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public String pendingText = "";
    /**
     * batteryExempt and coreAvailable start as true. onResume and onCreate replace them before
     * render reads them.
     */
    public boolean batteryExempt = true;
    public boolean coreAvailable = true;
    /**
     * render schedules the refresher while the core is still starting. Every call to render
     * cancels it first, so repeated renders never stack copies of it.
     */
    public final ActivityAction refresher = new ActivityAction(this, 0);

    /**
     * Builds the task prompt area: a multi-line input that grows from three to eight lines, a
     * column of model, limit and today lines beside the start button, and a footer hint. It stores
     * the input, the three lines, the start button, the footer and the box itself in fields. It
     * must therefore run before render or updateStartButton reads any of them.
     */
    public final LinearLayout buildAskBox() {
        EditText text = new EditText(this);
        text.setId(R.id.task_input);
        text.setHint(getString(R.string.phone_task_hint));
        text.setTextColor(look.ink);
        text.setHintTextColor(look.ink3);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0F);
        text.setMinLines(3);
        text.setMaxLines(8);
        text.setGravity(Gravity.TOP | Gravity.START);
        text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        text.setBackground(look.roundedBackground(look.group, 14));
        text.setPadding(look.dp(14), look.dp(12), look.dp(14), look.dp(12));
        text.addTextChangedListener(new ActionTextWatcher(2, this));
        text.setOnKeyListener(new CtrlEnterListener(this));
        this.input = text;
        // The model line is drawn with a stronger ink and weight than the limit and today lines
        // below it.
        this.modelLine = look.createText("", 13.0F, look.ink2, 500);
        this.limitLine = look.createText("", 13.0F, look.ink3, 400);
        this.todayLine = look.createText("", 13.0F, look.ink3, 400);
        LinearLayout lines = new LinearLayout(this);
        lines.setOrientation(1);
        lines.addView(modelLine);
        lines.addView(limitLine);
        lines.addView(todayLine);
        this.startButton = look.createButton(getString(R.string.phone_start), ButtonStyle.PRIMARY,
                new TaskAction(this, 20));
        LinearLayout actions = new LinearLayout(this);
        actions.setOrientation(0);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        actions.setPadding(look.dp(4), look.dp(10), 0, 0);
        // The lines column has zero width and weight 1, so it takes all the spare width and pushes
        // the optional voice button and the start button to the end of the row.
        actions.addView(lines, new LinearLayout.LayoutParams(0, -2, 1.0F));
        PackageManager packageManager = getPackageManager();
        // Here the speech-recognition action and its extras are only used to ask the package
        // manager whether any activity can handle them. MAX_RESULTS of 1 matches onActivityResult,
        // which reads just the first result.
        Intent intent = new Intent("android.speech.action.RECOGNIZE_SPEECH")
                .putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form")
                .putExtra("android.speech.extra.MAX_RESULTS", 1);
        Collection recognizers = packageManager.queryIntentActivities(intent, 0);
        // The voice button only appears when a speech recognizer is installed.
        if (!recognizers.isEmpty()) {
            actions.addView(look.createIconButton(R.drawable.ic_mic, getString(R.string.phone_voice),
                    new TaskAction(this, 21)));
        }
        actions.addView(startButton);
        this.askFooter = look.createHint(getString(R.string.phone_task_footer));
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(1);
        box.addView(input, UiFactory.matchWidthParams());
        box.addView(actions, UiFactory.matchWidthParams());
        box.addView(askFooter, UiFactory.matchWidthParams());
        askBox = box;
        return box;
    }

    /**
     * Sends a follow-up to a finished task, or just the messages already pending when the box is
     * empty. It refuses while a send is in flight or while the snapshot has a computer object,
     * which is the same rule updateContinueButton uses to dim the button. For example, an empty
     * box with two pending messages still sends, but an empty box with none returns without doing
     * anything.
     */
    public final void sendContinue() {
        String message = CompanionUtils.trim(continueInput.getText().toString()).toString();
        JSONObject state = this.state;
        boolean computerBusy = (state != null ? state.optJSONObject("computer") : null) != null;
        JSONObject current = this.state;
        int pendingCount = CompanionUtils.parsePending(current != null ? current.optJSONObject("agent") : null).size();
        boolean busy = continueBusy;
        if (CompanionUtils.isBlank(message) && pendingCount <= 0 || busy || computerBusy) {
            return;
        }
        // Marking the send busy before posting means a second tap hits the guard above, and the
        // refreshed button shows as dimmed.
        continueBusy = true;
        CompanionUtils.setTextOrHide(continueError, "");
        updateContinueButton();
        JSONObject latest = this.state;
        JSONObject agent;
        if (latest != null) {
            agent = latest.optJSONObject("agent");
        } else {
            agent = null;
        }
        // The key name is taken from the agent's key_name, then from its provider, then from the
        // active service's configured key name. For example, an agent with an empty key_name and a
        // non-empty provider posts that provider string. When both are empty, or there is no
        // agent, the current settings decide.
        String keyName;
        if (agent != null) {
            keyName = agent.optString("key_name");
        } else {
            keyName = null;
        }
        if (keyName == null) {
            keyName = "";
        }
        if (keyName.length() == 0) {
            String provider;
            if (agent != null) {
                provider = agent.optString("provider");
            } else {
                provider = null;
            }
            keyName = provider != null ? provider : "";
        }
        if (keyName.length() == 0) {
            keyName = settings.getServiceConfig(settings.getActiveService()).keyName();
        }
        // key_optional is read only from the agent, so with no agent it is false.
        boolean keyOptional = agent != null && agent.optBoolean("key_optional");
        CoreClient.post(new RunJob(this, keyName, keyOptional, message, 1));
    }

    /**
     * Lays out a text field and its button side by side. The field has zero width and weight 1, so
     * it takes all the space the button leaves. The button keeps its own size and has an 8 dp
     * start margin.
     */
    public final LinearLayout inputRow(EditText text, TextView button) {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(0);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.addView(text, new LinearLayout.LayoutParams(0, -2, 1.0F));
        ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(-2, -2);
        params.setMarginStart(look.dp(8));
        layout.addView(button, params);
        return layout;
    }

    /**
     * Turns a failed steer into the text for steerError, where an empty string means there is
     * nothing to show. An exception without a code is logged and shown with its message, or with
     * its toString when the message is null. A coded exception is first sorted into a ReadOutcome
     * by the switch below, and any code not listed there becomes FAILED.
     */
    public final String steerErrorText(Exception e) {
        if (!(e instanceof CodedException)) {
            Log.w("PinkyScreens", "could not send the message", e);
            String message = e.getMessage();
            return getString(R.string.phone_steer_failed, message == null ? e.toString() : message);
        }
        String code = ((CodedException) e).code;
        ReadOutcome result;
        switch (code) {
            case "not_running":
                result = ReadOutcome.ENDED;
                break;
            case "read":
                result = ReadOutcome.READ;
                break;
            case "empty":
                result = ReadOutcome.EMPTY;
                break;
            case "no_message":
                result = ReadOutcome.GONE;
                break;
            default:
                result = ReadOutcome.FAILED;
                break;
        }
        // These tests depend on the declaration order of ReadOutcome, not on the names chosen
        // above. Reordering that enum changes which message each code gets. Ordinal 0 shows the
        // "read" text, ordinals 1 to 3 show no error at all, ordinal 4 logs and shows the core's
        // message, and any other value throws.
        int ordinal = result.ordinal();
        if (ordinal != 0) {
            if (ordinal != 1 && ordinal != 2 && ordinal != 3) {
                if (ordinal != 4) {
                    throw new CoreException();
                }
                Log.w("PinkyScreens", "the core refused the message [" + code + "]: " + e.getMessage());
                String message = e.getMessage();
                return getString(R.string.phone_steer_failed, message != null ? message : "");
            }
            return "";
        }
        return getString(R.string.phone_steer_read);
    }

    /**
     * Builds the single-line field used for both steering and continuing. The same imeAction sets
     * the keyboard's action key and is passed to EditorDoneListener together with onDone, so the
     * key and its handler always match. onChange is attached through an ActionTextWatcher and runs
     * as the text changes.
     */
    public final EditText makeInput(int id, int label, int hint, int imeAction, Task onDone, Callback onChange) {
        EditText text = new EditText(this);
        text.setId(id);
        text.setContentDescription(getString(label));
        text.setHint(getString(hint));
        text.setTextColor(look.ink);
        text.setHintTextColor(look.ink3);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0F);
        text.setSingleLine(true);
        text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        text.setImeOptions(imeAction);
        text.setBackground(look.roundedBackground(look.group, 14));
        text.setPadding(look.dp(14), look.dp(10), look.dp(14), look.dp(10));
        text.setMinHeight(look.dp(44));
        text.addTextChangedListener(new ActionTextWatcher(3, onChange));
        text.setOnEditorActionListener(new EditorDoneListener(imeAction, onDone));
        return text;
    }

    /**
     * Recomputes which cards show and what they say from state and the local flags. Each pass
     * first cancels any pending refresher. The only work it posts is the delayed refresher and a
     * history load that shownTaskId guards, so repeated calls do not stack requests.
     */
    public final void render() {
        Handler handler = this.handler;
        ActivityAction refresher = this.refresher;
        handler.removeCallbacks(refresher);
        // Without the arm64 core, only the no-core card stays. Every other top-level view is
        // hidden and nothing else is computed.
        CompanionUtils.setVisible(noCoreCard, !this.coreAvailable);
        if (!this.coreAvailable) {
            for (View view : (List<View>) Arrays.asList(new View[]{updateCard, coreCard, setupCard, batteryCard,
                    computerCard, runCard, steerBox, endCard.container, continueBox, askBox, error, stepsHeading,
                    steps.container, historyHeading, historyGroup})) {
                CompanionUtils.setVisible(view, false);
            }
            return;
        }
        JSONObject state = this.state;
        JSONObject device;
        if (state != null) {
            device = state.optJSONObject("device");
        } else {
            device = null;
        }
        // ready needs the accessibility service to be on and a device object whose ready flag is
        // true.
        boolean ready = this.serviceOn && device != null && device.optBoolean("ready");
        long uptimeMillis = SystemClock.uptimeMillis();
        // The wait timer starts at the first render that sees the service on but not ready, and it
        // keeps that start time across later renders. It resets to zero once the device is ready
        // or the service is off.
        if (!ready && this.serviceOn) {
            if (coreWaitSince == 0L) {
                coreWaitSince = uptimeMillis;
            }
        } else {
            coreWaitSince = 0L;
        }
        // The core gets three seconds to come up before it is reported as failed.
        boolean coreStarting = !ready && this.serviceOn && uptimeMillis - coreWaitSince < 3000L;
        if (coreStarting) {
            // The refresher fires when the three seconds run out. For example, a wait that began
            // at uptime 1000 and a render at 2200 give 1200 ms elapsed, so the refresher is posted
            // to run 1800 ms later.
            handler.postDelayed(refresher, 3000L - (uptimeMillis - coreWaitSince));
        }
        JSONObject agent;
        if (state != null) {
            agent = state.optJSONObject("agent");
        } else {
            agent = null;
        }
        boolean running = agent != null && agent.optBoolean("running");
        // A model counts as ready only when a key is available and the active service has a
        // non-empty model name. Without a key, the model name is not checked.
        boolean modelReady;
        if (keyReady) {
            modelReady = settings.getModel(settings.getActiveService()).length() > 0;
        } else {
            modelReady = false;
        }
        UpdateInfo update = this.update;
        CompanionUtils.setVisible(updateCard, update != null);
        if (update != null) {
            CompanionUtils.setTextOrHide(updateTitle, getString(R.string.phone_update_available, update.version));
            CompanionUtils.setTextOrHide(updateNotes, update.notes);
        }
        // The setup card shows while the service is off, or while no model is ready and no task is
        // running. A running task therefore hides the card even when no model is ready.
        CompanionUtils.setVisible(setupCard, !this.serviceOn || !modelReady && !running);
        boolean serviceOn = this.serviceOn;
        // Each step receives its done flag first. The model step's second flag is true only when
        // the service is on and the model is not ready.
        serviceStep.setState(serviceOn, !serviceOn);
        modelStep.setState(modelReady, this.serviceOn && !modelReady);
        // The setup button offers key setup until a key is stored or not required, and model setup
        // after that.
        setupButton.setText(getString(keyReady ? R.string.phone_setup_model : R.string.phone_setup_key));
        CompanionUtils.setVisible(coreCard, this.serviceOn && !ready);
        if (this.serviceOn && !ready) {
            CompanionUtils.setTextOrHide(coreTitle, getString(coreStarting ? R.string.phone_core_starting
                    : R.string.phone_core_failed));
            // While the core is still starting, the detail stays empty. With no snapshot at all it
            // shows the failure hint. Otherwise it joins the device's line and detail.
            String detail;
            if (coreStarting) {
                detail = "";
            } else if (this.state == null) {
                detail = getString(R.string.phone_core_failed_hint);
            } else {
                String line;
                if (device != null) {
                    line = DurationFormat.optShown("line", device);
                } else {
                    line = null;
                }
                if (line == null) {
                    line = "";
                }
                String deviceDetail;
                if (device != null) {
                    deviceDetail = device.optString("detail");
                } else {
                    deviceDetail = null;
                }
                // Empty parts are dropped, and the LinkedHashSet removes duplicates while keeping
                // their order. A line and detail with the same text therefore show once, and a
                // single non-empty part shows alone with no newline.
                Iterable parts = Arrays.asList(new String[]{line, deviceDetail == null ? "" : deviceDetail});
                ArrayList nonEmpty = new ArrayList<>();
                for (Object part : parts) {
                    if (((String) part).length() > 0) {
                        nonEmpty.add(part);
                    }
                }
                detail = CompanionUtils.joinToString(new LinkedHashSet(nonEmpty), "\n", null);
            }
            CompanionUtils.setTextOrHide(coreDetail, detail);
        }
        boolean showBattery;
        // The battery card shows only when the device and model are ready and nothing is running,
        // unless the battery_put_off preference is set. When the app is already exempt from
        // battery optimisation, the card still shows if OemSettingsHelper offers an autostart
        // intent, with the exemption text and allow button hidden. Exempt with no autostart intent
        // means no card at all.
        if (ready && modelReady && !running) {
            showBattery = !settings.prefs.getBoolean("battery_put_off", false)
                    && (!batteryExempt || OemSettingsHelper.autostartIntent() != null);
        } else {
            showBattery = false;
        }
        CompanionUtils.setVisible(batteryCard, showBattery);
        CompanionUtils.setVisible(batteryBody, !batteryExempt);
        CompanionUtils.setVisible(batteryAllow, !batteryExempt);
        JSONObject computer;
        // A computer object is ignored while the agent is running, so the computer card and the
        // run card never show together.
        if (state == null || (computer = state.optJSONObject("computer")) == null || running) {
            computer = null;
        }
        CompanionUtils.setVisible(computerCard, ready && computer != null);
        if (computer != null) {
            CompanionUtils.setTextOrHide(computerTask, computer.optString("task"));
            CompanionUtils.setVisible(computerStop, computer.optBoolean("stoppable"));
        } else {
            // While no computer card is shown, its stop button is reset through setEnabledDimmed
            // with true. The run card's stop button gets the same treatment further down whenever
            // no task is running.
            UiFactory.setEnabledDimmed(computerStop, true);
        }
        CompanionUtils.setVisible(runCard, running);
        if (agent != null && running) {
            CompanionUtils.setTextOrHide(runTask, agent.optString("task"));
            Resources resources = getResources();
            CompanionUtils.setTextOrHide(runUsage, DurationFormat.buildSummary(resources, agent));
            JSONArray needs;
            JSONObject need;
            // Only the first entry of the needs array is used. When it exists, it fills the
            // waiting line and reveals the hint. A null text is passed when there is none.
            if (state != null && (needs = state.optJSONArray("needs")) != null) {
                need = needs.optJSONObject(0);
            } else {
                need = null;
            }
            CompanionUtils.setTextOrHide(runWaiting,
                    need != null ? getString(R.string.phone_waiting_for, DurationFormat.optShown("title", need)) : null);
            CompanionUtils.setVisible(runHint, need != null);
        } else {
            UiFactory.setEnabledDimmed(stopButton, true);
        }
        // Pending messages are parsed from the agent even when there is no agent. The same list
        // feeds the steer area while a task runs and the continue area once it has stopped.
        List pending = CompanionUtils.parsePending(agent);
        CompanionUtils.setVisible(steerBox, running);
        if (running) {
            showPending(steerPending, pending, true);
        } else {
            // The steer error is cleared once nothing is running, so an old failure is not shown
            // with the next task.
            CompanionUtils.setTextOrHide(steerError, "");
        }
        updateSteerButton();
        // The end card and its suggestions show only for an agent that exists and has stopped
        // running.
        CompanionUtils.setVisible(endCard.container, agent != null && !running);
        if (agent != null && !running) {
            endCard.bindResult(agent);
            // Memories the finished task suggests keeping.
            StepRow suggestions = this.suggestions;
            UiFactory memoryLook = suggestions.look;
            TextView note = suggestions.numberView;
            ViewGroup body = suggestions.contentLayout;
            Context context = this;
            JSONArray suggested = agent.optJSONArray("suggested");
            if (suggested == null) {
                suggested = new JSONArray();
            }
            CompanionUtils.setVisible(body, suggested.length() > 0);
            // The JSON text of the list is kept in suggestions.number as a cache key, so the rows
            // are rebuilt only when the suggested list changes. A list that becomes empty still
            // updates the key, clears the body and clears the note.
            String json = suggested.toString();
            if (!json.equals(suggestions.number)) {
                suggestions.number = json;
                body.removeAllViews();
                CompanionUtils.setTextOrHide(note, "");
                // A heading comes before the rows. The note is cleared on every rebuild and
                // appended after the last row, so it always ends the list.
                if (suggested.length() != 0) {
                    String ask = context.getString(R.string.phone_memory_ask);
                    int textColor = memoryLook.ink;
                    int mutedColor = memoryLook.ink3;
                    body.addView(memoryLook.createText(ask, 13.0F, textColor, 600), UiFactory.matchWidthParams());
                    Resources resources = context.getResources();
                    int length = suggested.length();
                    for (int index = 0; index < length; index++) {
                        // The index counts entries that are not objects and are skipped, so it
                        // always matches the item's position in the suggested array.
                        JSONObject item = suggested.optJSONObject(index);
                        if (item != null) {
                            LinearLayout row = new LinearLayout(context);
                            row.setOrientation(1);
                            row.setPadding(0, memoryLook.dp(8), 0, 0);
                            String itemText = item.optString("text");
                            TextView itemView = memoryLook.createText(itemText, 15.0F, memoryLook.ink, 400);
                            itemView.setTextIsSelectable(true);
                            row.addView(itemView, UiFactory.matchWidthParams());
                            LinearLayout footer = new LinearLayout(context);
                            footer.setOrientation(0);
                            footer.setGravity(Gravity.CENTER_VERTICAL);
                            String kind = item.optString("kind");
                            String app = item.optString("app");
                            String origin;
                            // Any item whose kind is not learned is shown as coming from the user.
                            // Learned items name their app when one is given.
                            if (!kind.equals("learned")) {
                                origin = resources.getString(R.string.phone_memory_from_you);
                            } else if (app.length() > 0) {
                                origin = resources.getString(R.string.phone_memory_learned_in, app);
                            } else {
                                origin = resources.getString(R.string.phone_memory_learned);
                            }
                            footer.addView(memoryLook.createText(origin, 13.0F, mutedColor, 400),
                                    new LinearLayout.LayoutParams(0, -2, 1.0F));
                            // kept wins over dropped when both are set. Only items with neither
                            // flag get drop and keep buttons, each bound to the item's index, with
                            // 0 for drop and 1 for keep.
                            if (item.optBoolean("kept")) {
                                String kept = context.getString(R.string.phone_memory_kept);
                                footer.addView(memoryLook.createText(kept, 13.0F, memoryLook.green, 400));
                            } else if (item.optBoolean("dropped")) {
                                String dropped = context.getString(R.string.phone_memory_dropped);
                                footer.addView(memoryLook.createText(dropped, 13.0F, mutedColor, 400));
                            } else {
                                String drop = context.getString(R.string.phone_memory_drop);
                                CoreRequestTask dropAction = new CoreRequestTask(suggestions, index, 0);
                                TextView dropButton = memoryLook.createButton(drop, ButtonStyle.PLAIN, dropAction);
                                String keep = context.getString(R.string.phone_memory_keep);
                                CoreRequestTask keepAction = new CoreRequestTask(suggestions, index, 1);
                                View buttons = memoryLook.createButtonRow(dropButton,
                                        memoryLook.createButton(keep, ButtonStyle.PRIMARY, keepAction));
                                buttons.setPadding(0, 0, 0, 0);
                                footer.addView(buttons);
                            }
                            row.addView(footer, UiFactory.matchWidthParams());
                            body.addView(row, UiFactory.matchWidthParams());
                        }
                    }
                    body.addView(note, UiFactory.matchWidthParams());
                }
            }
        }
        // Continuing needs a ready device and model, and an agent that has stopped and is marked
        // continuable.
        boolean canContinue = ready && modelReady && agent != null
                && (!agent.optBoolean("running") && agent.optBoolean("continuable"));
        CompanionUtils.setVisible(continueBox, canContinue);
        if (canContinue) {
            // The unread note and the pending list show together, and only while messages are
            // still waiting.
            CompanionUtils.setVisible(continueUnread, !pending.isEmpty());
            CompanionUtils.setVisible(continuePending, !pending.isEmpty());
            showPending(continuePending, pending, false);
        } else {
            // Hiding the continue box also clears its old error text.
            CompanionUtils.setTextOrHide(continueError, "");
        }
        updateContinueButton();
        CompanionUtils.setVisible(askBox, ready && modelReady && !running);
        CompanionUtils.setVisible(askFooter, ready && modelReady && !running && agent == null);
        String provider = settings.getActiveService();
        // The model line shows the active service's label for the model chosen for it.
        CompanionUtils.setTextOrHide(modelLine, settings.getServiceConfig(provider).getModelLabel(settings.getModel(provider)));
        CompanionUtils.setTextOrHide(todayLine, todayText);
        CompanionUtils.setVisible(todayLine, todayText != null);
        Resources resources = getResources();
        boolean showsCost = settings.isModelPriced(settings.getActiveService());
        double limit = settings.getMaxCost();
        // The limit line reads one stored maximum either as dollars or as tokens. With a priced
        // model, 0.5 is shown as dollars. Otherwise it becomes 0.5 × 1,000,000 = 500,000 tokens.
        long tokens = (long) (settings.getMaxCost() * 1E06);
        CompanionUtils.setTextOrHide(limitLine, getString(R.string.phone_task_limit,
                showsCost ? DurationFormat.formatDollars(resources, limit) : DurationFormat.formatTokens(resources, tokens)));
        updateStartButton();
        JSONObject task;
        if (state != null) {
            task = state.optJSONObject("task");
        } else {
            task = null;
        }
        JSONArray stepArray;
        // A missing task or steps array gives an empty list, which hides the heading and
        // container. That list is still passed to renderRows, along with the task state or an
        // empty string.
        if (task == null || (stepArray = task.optJSONArray("steps")) == null) {
            stepArray = new JSONArray();
        }
        CompanionUtils.setVisible(stepsHeading, stepArray.length() > 0);
        CompanionUtils.setVisible(steps.container, stepArray.length() > 0);
        String taskState;
        if (task != null) {
            taskState = task.optString("state");
        } else {
            taskState = null;
        }
        steps.renderRows(stepArray, taskState == null ? "" : taskState);
        String taskId;
        // taskId is null while a task is running or before any snapshot arrives, which hides the
        // history and skips loading it. Otherwise it is the task's id, or an empty string when
        // there is no task object, so an empty id is also requested once.
        if (state != null && !running) {
            JSONObject currentTask = state.optJSONObject("task");
            if (currentTask != null) {
                taskId = currentTask.optString("id");
            } else {
                taskId = null;
            }
            if (taskId == null) {
                taskId = "";
            }
        } else {
            taskId = null;
        }
        // Reload the history only when another task is shown.
        if (taskId != null && !taskId.equals(shownTaskId)) {
            // shownTaskId is updated before posting, so a render that runs while the load is in
            // flight does not post it again.
            shownTaskId = taskId;
            int request = ++historyRequest;
            CoreClient.post(new TaskJob(this, request, taskId, 2));
        }
        boolean showHistory = taskId != null && historyCount > 0;
        CompanionUtils.setVisible(historyHeading, showHistory);
        CompanionUtils.setVisible(historyGroup, showHistory);
    }

    /**
     * Sends a steering message to the running task. Unlike continuing, a blank box never sends,
     * and a computer object does not block it. busy is set before posting, so a second tap is
     * ignored.
     */
    public final void sendSteer() {
        String message = CompanionUtils.trim(steerInput.getText().toString()).toString();
        boolean busy = steerBusy;
        if (!CompanionUtils.isBlank(message) && !busy) {
            steerBusy = true;
            CompanionUtils.setTextOrHide(steerError, "");
            updateSteerButton();
            CoreClient.post(new TaskActivityAction(message, this));
        }
    }

    /**
     * Rebuilds a pending-message area only when messages differs from the list last shown there,
     * judged by List equality and so by PendingMessage's equals. Steering rows get a pending
     * status line and edit and withdraw actions, numbered 0 and 1, bound to the message. Continue
     * rows show only the text, with 12 dp of bottom padding instead of 4.
     */
    public final void showPending(LinearLayout layout, List messages, boolean steer) {
        if (!Objects.equals(steer ? this.pendingSteers : pendingContinues, messages)) {
            if (steer) {
                this.pendingSteers = messages;
            } else {
                pendingContinues = messages;
            }
            layout.removeAllViews();
            CompanionUtils.setVisible(layout, !messages.isEmpty());
            for (PendingMessage message : (List<PendingMessage>) messages) {
                LinearLayout row = new LinearLayout(this);
                row.setOrientation(1);
                row.setPadding(look.dp(16), look.dp(12), look.dp(16), look.dp(steer ? 4 : 12));
                TextView text = look.createText(message.text, 15.0F, look.ink, 400);
                row.addView(text, UiFactory.matchWidthParams());
                if (steer) {
                    TextView status = look.createText(getString(R.string.phone_steer_pending), 13.0F, look.ink3, 400);
                    status.setPadding(0, look.dp(2), 0, 0);
                    row.addView(status, UiFactory.matchWidthParams());
                    PendingMessageAction editAction = new PendingMessageAction(this, message, 0);
                    TextView edit = look.createButton(getString(R.string.phone_steer_edit), ButtonStyle.PLAIN, editAction);
                    View buttons = look.createButtonRow(edit, look.createButton(getString(R.string.phone_steer_withdraw),
                            ButtonStyle.PLAIN, new PendingMessageAction(this, message, 1)));
                    buttons.setPadding(0, look.dp(2), 0, 0);
                    row.addView(buttons, UiFactory.matchWidthParams());
                }
                look.addDivided(layout, row);
            }
        }
    }

    /**
     * Maps a start refusal code to the text for the error line. no_task gives an empty string, and
     * any code not listed is logged and shown as the general start error.
     */
    public final String startErrorText(CodedException exception) {
        String code = exception.code;
        switch (code) {
            case "no_key":
                return getString(R.string.phone_no_key);
            case "computer":
                return getString(R.string.phone_err_computer);
            case "busy":
                return getString(R.string.phone_err_busy);
            case "no_device":
                return getString(R.string.phone_err_no_device);
            case "no_model":
                return getString(R.string.phone_err_no_model);
            case "no_task":
                return "";
            default:
                break;
        }
        Log.w("PinkyScreens", "the core refused the task [" + code + "]: " + exception.getMessage());
        return getString(R.string.phone_err_start);
    }

    /**
     * Starts a task from the prompt, using the active service's key name and whether that key is
     * optional. A prompt that is blank after trimming, or a start already flagged in flight, does
     * nothing. startingTask is set before posting, and updateStartButton then dims the button.
     */
    public final void startTask() {
        String task = CompanionUtils.trim(input.getText().toString()).toString();
        if (task.length() == 0 || startingTask) {
            return;
        }
        startingTask = true;
        CompanionUtils.setTextOrHide(error, "");
        updateStartButton();
        String provider = settings.getActiveService();
        String keyName = settings.getServiceConfig(provider).keyName();
        boolean keyOptional = settings.getServiceConfig(provider).keyOptional;
        CoreClient.post(new StartTaskAction(this, keyName, keyOptional, task, provider));
    }

    /**
     * Enables the continue button under the same rule sendContinue checks: there must be text or
     * pending messages, no send in flight, and no computer object. For example, blank text with
     * one pending message and nothing busy gives an enabled button.
     */
    public final void updateContinueButton() {
        JSONObject state = this.state;
        JSONObject computer = state != null ? state.optJSONObject("computer") : null;
        boolean computerBusy = computer != null;
        JSONObject current = this.state;
        int pendingCount = CompanionUtils.parsePending(current != null ? current.optJSONObject("agent") : null).size();
        Editable text = continueInput.getText();
        boolean busy = continueBusy;
        UiFactory.setEnabledDimmed(continueButton, (!CompanionUtils.isBlank(text) || pendingCount > 0) && !busy && !computerBusy);
    }

    /**
     * Steering only needs non-blank text and no send in flight.
     */
    public final void updateSteerButton() {
        Editable text = steerInput.getText();
        boolean busy = steerBusy;
        UiFactory.setEnabledDimmed(steerSend, !CompanionUtils.isBlank(text) && !busy);
    }

    /**
     * Starting needs non-blank text, no start in flight, and no computer object in the snapshot.
     */
    public final void updateStartButton() {
        JSONObject state = this.state;
        JSONObject computer = state != null ? state.optJSONObject("computer") : null;
        boolean computerBusy = computer != null;
        Editable text = input.getText();
        UiFactory.setEnabledDimmed(startButton, !CompanionUtils.isBlank(text) && !startingTask && !computerBusy);
    }

    /**
     * Appends recognised speech to what is already typed. For example, typed text "open mail  "
     * has its trailing spaces trimmed, and spoken "and reply" turns it into "open mail and reply".
     * An empty box takes the spoken text alone, and the cursor is moved to the end.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 is the speech recognizer started by the voice button.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            ArrayList<String> results;
            String first;
            String spoken;
            if (data != null
                    && (results = data.getStringArrayListExtra("android.speech.extra.RESULTS")) != null
                    && (first = results.isEmpty() ? null : results.get(0)) != null) {
                spoken = CompanionUtils.trim(first).toString();
            } else {
                spoken = null;
            }
            // A missing extra, an empty result list, or a result that is blank after trimming all
            // end up here as an empty string, which leaves the input untouched.
            if (spoken == null) {
                spoken = "";
            }
            if (spoken.length() != 0) {
                String typed = CompanionUtils.trimEnd(input.getText().toString()).toString();
                input.setText(typed.length() != 0 ? typed + " " + spoken : spoken);
                input.setSelection(input.getText().length());
            }
        }
    }

    /**
     * Builds the whole screen once, from top to bottom: the header actions, then the no-core,
     * update, setup, core, battery, computer, run, steer, end, continue and ask sections, followed
     * by the error line, the steps and the history. Section visibility is left to render, which
     * onResume calls after this.
     */
    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.look = new UiFactory(this);
        this.settings = new TaskPrefs(this);
        this.secrets = new SecretStore(this);
        // coreAvailable is decided only here. When it is false, onStart opens no socket and render
        // shows only the no-core card.
        coreAvailable = Core.hasArm64Core(this);
        LinearLayout root = look.createColumn();
        ViewGroup header = UiFactory.createIconRow(2, look, getString(R.string.app_name));
        header.addView(look.createIconButton(R.drawable.ic_activity, getString(R.string.phone_activity),
                new TaskAction(this, 25)));
        header.addView(look.createIconButton(R.drawable.ic_alarm, getString(R.string.phone_schedules),
                new TaskAction(this, 26)));
        header.addView(look.createIconButton(R.drawable.ic_settings, getString(R.string.phone_settings),
                new TaskAction(this, 27)));
        root.addView(header, UiFactory.matchWidthParams());

        LinearLayout noCore = look.createCard(look.group);
        noCore.addView(look.createText(getString(R.string.phone_no_core_title), 17.0F, look.ink, 600));
        TextView noCoreBody = look.createText(getString(R.string.phone_no_core_body), 15.0F, look.ink2, 400);
        noCoreBody.setPadding(0, look.dp(6), 0, 0);
        noCore.addView(noCoreBody);
        this.noCoreCard = noCore;
        root.addView(noCore, look.topSpacing(12));

        this.updateTitle = look.createText("", 15.0F, look.ink, 600);
        TextView notes = look.createText("", 13.0F, look.ink2, 400);
        notes.setMaxLines(4);
        notes.setEllipsize(TextUtils.TruncateAt.END);
        notes.setPadding(0, look.dp(4), 0, 0);
        this.updateNotes = notes;
        LinearLayout updateBox = look.createCard(look.accentTint);
        updateBox.addView(updateTitle);
        updateBox.addView(updateNotes);
        TextView later = look.createButton(getString(R.string.phone_update_later), ButtonStyle.PLAIN,
                new TaskAction(this, 15));
        LinearLayout updateButtons = look.createButtonRow(later, look.createButton(getString(R.string.phone_update_download),
                ButtonStyle.PRIMARY, new TaskAction(this, 16)));
        updateBox.addView(updateButtons, UiFactory.matchWidthParams());
        updateCard = updateBox;
        root.addView(updateBox, look.topSpacing(12));

        LinearLayout setup = look.createCard(look.group);
        setup.addView(look.createText(getString(R.string.phone_setup_title), 17.0F, look.ink, 600));
        TextView setupIntro = look.createText(getString(R.string.phone_setup), 13.0F, look.ink2, 400);
        setupIntro.setPadding(0, look.dp(4), 0, look.dp(2));
        setup.addView(setupIntro);
        StepRow service = this.serviceStep = new StepRow(1, look, getString(R.string.phone_setup_service));
        TextView serviceBody = look.createText(getString(R.string.phone_off_body), 13.0F, look.ink2, 400);
        service.contentLayout.addView(serviceBody, UiFactory.matchWidthParams());
        LinearLayout accessibilityRow = look.createButtonRow(look.createButton(getString(R.string.phone_open_accessibility),
                ButtonStyle.PRIMARY, new TaskAction(this, 1)));
        accessibilityRow.setGravity(Gravity.START);
        serviceStep.contentLayout.addView(accessibilityRow, UiFactory.matchWidthParams());
        // On API 33 and later, the service step adds a restricted-settings note and an app-info
        // button below the accessibility button.
        if (Build.VERSION.SDK_INT >= 33) {
            TextView restricted = look.createText(getString(R.string.phone_restricted), 13.0F, look.ink3, 400);
            restricted.setPadding(0, look.dp(12), 0, 0);
            serviceStep.contentLayout.addView(restricted, UiFactory.matchWidthParams());
            LinearLayout appInfoRow = look.createButtonRow(look.createButton(getString(R.string.phone_app_info),
                    ButtonStyle.SECONDARY, new TaskAction(this, 2)));
            appInfoRow.setGravity(Gravity.START);
            appInfoRow.setPadding(0, look.dp(8), 0, 0);
            serviceStep.contentLayout.addView(appInfoRow, UiFactory.matchWidthParams());
        }
        setup.addView((LinearLayout) serviceStep.root, UiFactory.matchWidthParams());
        StepRow model = this.modelStep = new StepRow(2, look, getString(R.string.phone_setup_model_step));
        TextView modelBody = look.createText(getString(R.string.phone_setup_model_body), 13.0F, look.ink2, 400);
        model.contentLayout.addView(modelBody, UiFactory.matchWidthParams());
        // setupButton is created with empty text, and render sets it to either key setup or model
        // setup.
        TextView setupAction = setupButton = look.createButton("", ButtonStyle.PRIMARY, new TaskAction(this, 3));
        LinearLayout setupRow = look.createButtonRow(setupAction);
        setupRow.setGravity(Gravity.START);
        modelStep.contentLayout.addView(setupRow, UiFactory.matchWidthParams());
        setup.addView((LinearLayout) modelStep.root, UiFactory.matchWidthParams());
        setupCard = setup;
        root.addView(setup, look.topSpacing(12));

        this.coreTitle = look.createText("", 15.0F, look.ink, 600);
        TextView detail = look.createText("", 13.0F, look.ink3, 400);
        detail.setPadding(0, look.dp(6), 0, 0);
        this.coreDetail = detail;
        CompanionUtils.setTextOrHide(detail, "");
        LinearLayout core = look.createCard(look.group);
        core.addView(coreTitle);
        core.addView(coreDetail);
        coreCard = core;
        root.addView(core, look.topSpacing(12));

        LinearLayout battery = look.createCard(look.group);
        battery.addView(look.createText(getString(R.string.phone_battery_title), 15.0F, look.ink, 600));
        TextView batteryText = look.createText(getString(R.string.phone_battery_body), 13.0F, look.ink2, 400);
        batteryText.setPadding(0, look.dp(6), 0, 0);
        batteryBody = batteryText;
        battery.addView(batteryText, UiFactory.matchWidthParams());
        // The later button always comes first and the allow button last. The autostart button sits
        // between them only when OemSettingsHelper offers an intent.
        ArrayList buttons = new ArrayList(Arrays.asList(new View[]{look.createButton(getString(R.string.phone_update_later),
                ButtonStyle.PLAIN, new TaskAction(this, 6))}));
        // The autostart text and button are added only when an intent exists. This matches render,
        // which keeps the battery card on exempt devices in that same case.
        if (OemSettingsHelper.autostartIntent() != null) {
            TextView autostart = look.createText(getString(R.string.phone_autostart_body), 13.0F, look.ink2, 400);
            autostart.setPadding(0, look.dp(6), 0, 0);
            battery.addView(autostart, UiFactory.matchWidthParams());
            buttons.add(look.createButton(getString(R.string.phone_autostart_open), ButtonStyle.SECONDARY,
                    new TaskAction(this, 7)));
        }
        buttons.add(batteryAllow = look.createButton(getString(R.string.phone_battery_allow), ButtonStyle.PRIMARY,
                new TaskAction(this, 8)));
        View[] views = (View[]) buttons.toArray(new View[0]);
        LinearLayout batteryButtons = look.createButtonRow(Arrays.copyOf(views, views.length));
        battery.addView(batteryButtons, UiFactory.matchWidthParams());
        batteryCard = battery;
        root.addView(battery, look.topSpacing(12));

        LinearLayout computerHeader = new LinearLayout(this);
        computerHeader.setOrientation(0);
        computerHeader.setGravity(Gravity.CENTER_VERTICAL);
        TextView computerDot = look.createText("\u25cf", 13.0F, look.accent, 400);
        computerDot.setPadding(0, 0, look.dp(8), 0);
        computerHeader.addView(computerDot);
        computerHeader.addView(look.createText(getString(R.string.phone_computer_title), 15.0F, look.ink, 600),
                new LinearLayout.LayoutParams(0, -2, 1.0F));
        computerHeader.addView(computerStop = look.createButton(getString(R.string.phone_stop), ButtonStyle.DANGER,
                new TaskAction(this, 0)));
        TextView computerText = look.createText("", 15.0F, look.ink2, 400);
        computerText.setPadding(0, look.dp(8), 0, 0);
        computerTask = computerText;
        CompanionUtils.setTextOrHide(computerText, "");
        TextView computerDetail = look.createText(getString(R.string.phone_computer_detail), 13.0F, look.ink3, 400);
        computerDetail.setPadding(0, look.dp(6), 0, 0);
        LinearLayout computer = look.createCard(look.accentTint);
        computer.addView(computerHeader, UiFactory.matchWidthParams());
        computer.addView(computerTask, UiFactory.matchWidthParams());
        computer.addView(computerDetail, UiFactory.matchWidthParams());
        computerCard = computer;
        root.addView(computer, look.topSpacing(12));

        LinearLayout runHeader = new LinearLayout(this);
        runHeader.setOrientation(0);
        runHeader.setGravity(Gravity.CENTER_VERTICAL);
        TextView runDot = look.createText("\u25cf", 13.0F, look.green, 400);
        runDot.setPadding(0, 0, look.dp(8), 0);
        runHeader.addView(runDot);
        runHeader.addView(look.createText(getString(R.string.phone_task_working), 15.0F, look.ink, 600),
                new LinearLayout.LayoutParams(0, -2, 1.0F));
        runHeader.addView(stopButton = look.createButton(getString(R.string.phone_stop), ButtonStyle.DANGER,
                new TaskAction(this, 12)));
        TextView taskText = look.createText("", 15.0F, look.ink, 400);
        taskText.setPadding(0, look.dp(8), 0, 0);
        runTask = taskText;
        TextView usageText = look.createText("", 13.0F, look.ink2, 400);
        usageText.setPadding(0, look.dp(4), 0, 0);
        runUsage = usageText;
        TextView waitingText = look.createText("", 15.0F, look.amber, 600);
        waitingText.setPadding(0, look.dp(10), 0, 0);
        runWaiting = waitingText;
        TextView hintText = look.createText(getString(R.string.phone_waiting_hint), 13.0F, look.ink3, 400);
        hintText.setPadding(0, look.dp(2), 0, 0);
        runHint = hintText;
        LinearLayout run = look.createCard(look.accentTint);
        run.addView(runHeader, UiFactory.matchWidthParams());
        for (TextView view : (List<TextView>) Arrays.asList(new TextView[]{runTask, runUsage, runWaiting, runHint})) {
            run.addView(view, UiFactory.matchWidthParams());
        }
        runCard = run;
        root.addView(run, look.topSpacing(12));

        (steerPending = look.createClippedCard()).setVisibility(View.GONE);
        // The steer field's keyboard action and its onDone handler both use IME_ACTION_SEND. The
        // continue field below uses IME_ACTION_GO instead.
        steerInput = makeInput(R.id.steer_input, R.string.phone_steer_label, R.string.phone_steer_hint, EditorInfo.IME_ACTION_SEND,
                new TaskAction(this, 17), new TaskAction(this, 18));
        steerSend = look.createButton(getString(R.string.phone_steer_send), ButtonStyle.PRIMARY,
                new TaskAction(this, 19));
        TextView steerMessage = look.createText("", 13.0F, look.red, 400);
        steerMessage.setPadding(look.dp(4), look.dp(8), look.dp(4), 0);
        steerError = steerMessage;
        CompanionUtils.setTextOrHide(steerMessage, "");
        LinearLayout steer = new LinearLayout(this);
        steer.setOrientation(1);
        steer.addView(steerPending, UiFactory.matchWidthParams());
        LinearLayout steerRow = inputRow(steerInput, steerSend);
        steer.addView(steerRow, look.topSpacing(8));
        steer.addView(steerError, UiFactory.matchWidthParams());
        steerBox = steer;
        root.addView(steer, look.topSpacing(12));

        // The end card takes the suggestions body as its last child, so memory suggestions appear
        // inside the finished-task card.
        endCard = new TaskStatusRow(this, look, new TaskAction(this, 28));
        StepRow memory = suggestions = new StepRow(this, look, new TaskAction(this, 29));
        endCard.container.addView(memory.contentLayout, UiFactory.matchWidthParams());
        root.addView(endCard.container, look.topSpacing(12));

        TextView unread = look.createText(getString(R.string.phone_continue_unread), 13.0F, look.ink2, 400);
        unread.setPadding(look.dp(4), 0, look.dp(4), look.dp(8));
        continueUnread = unread;
        (continuePending = look.createClippedCard()).setVisibility(View.GONE);
        continueInput = makeInput(R.id.continue_input, R.string.phone_continue_label, R.string.phone_continue_hint, EditorInfo.IME_ACTION_GO,
                new TaskAction(this, 9), new TaskAction(this, 10));
        continueButton = look.createButton(getString(R.string.phone_continue), ButtonStyle.PRIMARY,
                new TaskAction(this, 11));
        TextView continueMessage = look.createText("", 13.0F, look.red, 400);
        continueMessage.setPadding(look.dp(4), look.dp(8), look.dp(4), 0);
        continueError = continueMessage;
        CompanionUtils.setTextOrHide(continueMessage, "");
        LinearLayout continuation = new LinearLayout(this);
        continuation.setOrientation(1);
        continuation.addView(continueUnread, UiFactory.matchWidthParams());
        continuation.addView(continuePending, UiFactory.matchWidthParams());
        LinearLayout continueRow = inputRow(continueInput, continueButton);
        continuation.addView(continueRow, look.topSpacing(8));
        continuation.addView(continueError, UiFactory.matchWidthParams());
        continueBox = continuation;
        root.addView(continuation, look.topSpacing(12));

        LinearLayout ask = buildAskBox();
        root.addView(ask, look.topSpacing(12));

        TextView errorText = look.createText("", 13.0F, look.red, 400);
        errorText.setPadding(look.dp(4), look.dp(8), look.dp(4), 0);
        this.error = errorText;
        CompanionUtils.setTextOrHide(errorText, "");
        root.addView(error, UiFactory.matchWidthParams());
        TextView stepsTitle = stepsHeading = look.createSectionHeader(getString(R.string.phone_task_steps));
        root.addView(stepsTitle, UiFactory.matchWidthParams());
        TaskListRenderer stepList = steps = new TaskListRenderer(this, look);
        root.addView(stepList.container, UiFactory.matchWidthParams());
        TextView historyTitle = historyHeading = look.createSectionHeader(getString(R.string.phone_activity));
        root.addView(historyTitle, UiFactory.matchWidthParams());
        LinearLayout history = historyGroup = look.createClippedCard();
        root.addView(history, UiFactory.matchWidthParams());
        look.setScrollContent(root);
    }

    /**
     * Drops every callback still queued on the handler, including a scheduled refresher, so none
     * of them runs after the screen is destroyed.
     */
    @Override
    public final void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Re-reads the flags render depends on each time the screen returns: the accessibility
     * service, the stored key, the battery exemption and any saved update. Clearing shownTaskId
     * makes the following render request the history again.
     */
    @Override
    public final void onResume() {
        super.onResume();
        serviceOn = look.isOwnAccessibilityServiceEnabled();
        boolean ready;
        // A service whose key is optional counts as having a key. Otherwise the secret store must
        // hold a key under the service's key name.
        if (!settings.getServiceConfig(settings.getActiveService()).keyOptional) {
            ready = secrets.hasKey(settings.getServiceConfig(settings.getActiveService()).keyName());
        } else {
            ready = true;
        }
        keyReady = ready;
        batteryExempt = OemSettingsHelper.isIgnoringBatteryOptimizations(this);
        update = CompanionUtils.savedUpdate(this);
        // checked defaults to 0, so the first resume always checks, because the elapsed time is
        // then the whole clock value, far beyond twelve hours. The BackgroundTask receives the
        // application context, which outlives this activity, alongside the activity itself.
        long checked = getSharedPreferences("update", 0).getLong("checked", 0L);
        long currentTimeMillis = System.currentTimeMillis();
        // Look for an update every twelve hours, or sooner when the clock was set back.
        if ((currentTimeMillis - checked >= 43200000L || currentTimeMillis < checked) && !checkingUpdate) {
            checkingUpdate = true;
            Context applicationContext = getApplicationContext();
            CoreClient.post(new BackgroundTask(applicationContext, this, 7));
        }
        shownTaskId = null;
        render();
    }

    /**
     * Opens the live socket only when the core exists. The returned subscription is what onStop
     * later closes.
     */
    @Override
    public final void onStart() {
        super.onStart();
        if (!coreAvailable) {
            return;
        }
        subscription = CoreClient.startSocket(this, new TaskAction(this, 5), new TaskAction(this, 14));
    }

    /**
     * Closes the subscription before the superclass call and nulls the field, so a stop with no
     * open subscription, or a second stop, does nothing.
     */
    @Override
    public final void onStop() {
        CoreSubscriber subscription = this.subscription;
        if (subscription != null) {
            subscription.close();
        }
        this.subscription = null;
        super.onStop();
    }
}
