package app.pinky.companion;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;
import java.util.Objects;

import org.json.JSONObject;

import unnamed.BackgroundAction;
import unnamed.CompanionUtils;
import unnamed.ConnectionState;
import unnamed.CoreClient;
import unnamed.CoreException;
import unnamed.CoreSubscriber;
import unnamed.DetailRow;
import unnamed.ModelCatalog;
import unnamed.Pair;
import unnamed.PairingController;
import unnamed.PairingFailed;
import unnamed.Sentinels;
import unnamed.UiFactory;

/**
 * Pinky in the background: one switch to turn it on, and then the steps the
 * phone needs for it.
 * 
 * Activity base class 'android.app.Activity', everything on screen is built
 * from code
 * 
 * #### For Rookies
 * 
 * One screen, four steps: turn on developer options, enable wireless
 * debugging, pair Pinky, and enter the pairing code.
 * 
 * The rows show what the core and the phone's settings report.
 */
public final class BackgroundActivity extends Activity
{
    public UiFactory look;

    public TextView statusNote;          // what is true right now: on, off, or why it failed

    public TextView stepsTitle;
    public LinearLayout steps;

    /**
     * optString gives an empty string, never null, for a missing key.
     */
    public JSONObject status;            // the core's last status report, null = no answer
    /**
     * The switch and the steps stay off while this is false.
     */
    public boolean coreRunning;

    public DetailRow switchRow, devRow, wirelessRow, pairRow, codeRow;
    public LinearLayout forgetGroup;

    public CoreSubscriber connection;
    /**
     * Runs on the UI thread; onDestroy drops anything still queued on it.
     */
    public final Handler mainActivityHandler = new Handler(Looper.getMainLooper());

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        look = new UiFactory(this);

        LinearLayout page = look.createColumn(); // the page: title, switch, note, steps
        page.addView(UiFactory.createIconRow(6, look, getString(R.string.phone_bg_title)),
                     UiFactory.matchWidthParams());

        page.addView(look.createSubtitle(getString(R.string.phone_bg_intro)),
                     UiFactory.matchWidthParams());

        this.switchRow = UiFactory.createDetailRowWithDefaults(look, getString(R.string.phone_bg_switch), null, null, new BackgroundAction(this, 6), 6);
        this.statusNote = look.createHint(""); // 'refreshUi' fills it

        LinearLayout switchGroup = look.createClippedCard();
        look.addDivided(switchGroup, this.switchRow.container);
        page.addView(switchGroup, look.topSpacing(8));

        page.addView(this.statusNote, UiFactory.matchWidthParams());

        this.devRow = UiFactory.createDetailRowWithDefaults(look, getString(R.string.phone_bg_step_dev), null, getString(R.string.phone_bg_step_dev_desc), new BackgroundAction(this, 7), 2);

        this.wirelessRow = UiFactory.createDetailRowWithDefaults(look, getString(R.string.phone_bg_step_wireless), null, getString(R.string.phone_bg_step_wireless_desc), new BackgroundAction(this, 8), 2);

        this.pairRow = UiFactory.createDetailRowWithDefaults(look, getString(R.string.phone_bg_step_pair), null, getString(R.string.phone_bg_step_pair_desc), new BackgroundAction(this, 9), 2);

        this.codeRow = UiFactory.createDetailRowWithDefaults(look, getString(R.string.phone_bg_enter_code), null, getString(R.string.phone_bg_code_desc), new BackgroundAction(this, 10), 2);

        // the steps, in order
        this.stepsTitle = look.createSectionHeader(getString(R.string.phone_bg_steps));
        page.addView(this.stepsTitle, UiFactory.matchWidthParams());
        this.steps = look.createClippedCard();
        for (DetailRow row : Arrays.asList(this.devRow, this.wirelessRow, this.pairRow, this.codeRow)) {
            look.addDivided(this.steps, row.container);
        }
        page.addView(this.steps, UiFactory.matchWidthParams());

        // Forget Pinky: undo the pairing from this screen.
        this.forgetGroup = look.createClippedCard();
        look.addDivided(this.forgetGroup, UiFactory.createDetailRowWithDefaults(look, getString(R.string.phone_bg_forget), null, getString(R.string.phone_bg_forget_desc), new BackgroundAction(this, 11), 2).container);
        page.addView(this.forgetGroup, look.topSpacing(24));

        page.addView(look.createSectionHeader(getString(R.string.phone_bg_safety)), UiFactory.matchWidthParams());
        LinearLayout safety = this.look.createClippedCard();
        safety.addView(this.look.createSubtitle(getString(R.string.phone_bg_safety_body)), UiFactory.matchWidthParams());
        page.addView(safety, UiFactory.matchWidthParams());

        look.setScrollContent(page);

        // This listener is static, so it outlives the screen unless onDestroy clears it.
        PairingController.pairingTask = new BackgroundAction(this, 12);
    }

    @Override
    public final void onResume()
    {
        super.onResume();
        /* every step can be done outside this screen, so everything is
           re-read when we come back. */
        refreshUi();
    }

    @Override
    public final void onStart()
    {
        super.onStart();
        // connect to the core while the screen is visible
        this.connection = CoreClient.startSocket(this, new BackgroundAction(this, 0), new BackgroundAction(this, 5));
    }

    @Override
    public final void onStop()
    {
        CoreSubscriber connection = this.connection;
        if (connection != null) { connection.close(); }
        // Cleared so the next onStart opens a new connection and this one is not closed twice.
        this.connection = null;
        super.onStop();
    }

    @Override
    public final void onDestroy()
    {
        if (PairingController.pairingTask != null) {
            PairingController.pairingTask = null; // stop telling it about pairings
        }
        look.dismissDialog();
        mainActivityHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Pairing mode starts and wireless debugging opens whether or not notifications were
        // granted. A refusal only adds the toast.
        if (requestCode == 1) {
            PairingController.startPairingMode(this);
            PairingController.openWirelessDebugging(this.look);

            // tell the user when notifications stay off
            if (!PairingController.canPostNotifications(this)) {
                Toast.makeText(getApplicationContext(), getString(R.string.phone_bg_no_notify), Toast.LENGTH_LONG).show();
            }
        }
    }

    /* #### Translating what the core said into words
       One function turns what the core reported into what the rows say,
       also run when the user comes back to this screen since they may have
       turned something on in Android settings themselves */
    public final void refreshUi()
    {
        // With no report, parseStatus gets null. With a report but no "status" key, it gets an
        // empty string.
        ConnectionState state = ModelCatalog.parseState(this.status != null ? this.status.optString("status") : null);

        boolean phoneEnabled = this.status != null && this.status.optBoolean("on");
        CompanionUtils.setTextOrHide(this.switchRow.valueView, getString(phoneEnabled ? R.string.phone_on : R.string.phone_off));
        // The switch needs Android 13 or later, a running core and a status report.
        UiFactory.setEnabledDimmed(this.switchRow.container, this.coreRunning && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && this.status != null);

        // the note explains the state, and a failure always says what happened
        String statusText;
        // The order matters: Android version, then core down, then no report. Only a real report
        // reaches the switch on state.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            statusText = getString(R.string.phone_bg_needs_13);
        }
        else if (!this.coreRunning) {
            statusText = getString(R.string.phone_bg_core_down);
        }
        else if (this.status == null) {
            statusText = getString(R.string.phone_bg_unavailable);
        }
        else {
            // Every ConnectionState value needs a case here, because any other value throws.
            switch (state) {
                case OFF:
                    statusText = getString(R.string.phone_bg_status_off);
                    break;
                case UNPAIRED:
                    statusText = getString(R.string.phone_bg_status_unpaired);
                    break;
                case NO_PORT:
                    statusText = getString(R.string.phone_bg_status_no_port);
                    break;
                case READY:
                    statusText = getString(R.string.phone_bg_status_ready);
                    break;
                case CONNECTED:
                    statusText = getString(R.string.phone_bg_status_connected);
                    break;
                case REFUSED:
                    statusText = getString(R.string.phone_bg_status_refused);
                    break;
                case FAILED: {
                    String error = this.status.optString("error");
                    // A missing "error" key gives an empty reason, not the word null.
                    statusText = getString(R.string.phone_bg_status_failed, error != null ? error : "");
                    break;
                }
                default:
                    throw new CoreException();
            }
        }
        CompanionUtils.setTextOrHide(this.statusNote, statusText);

        // Only FAILED and REFUSED turn the note red.
        this.statusNote.setTextColor(
        state == ConnectionState.FAILED || state == ConnectionState.REFUSED ? this.look.red : this.look.ink3);

        // the steps are only worth showing for someone who turned it on
        boolean interested = phoneEnabled && this.coreRunning;
        CompanionUtils.setVisible(this.stepsTitle, interested);
        CompanionUtils.setVisible(this.steps, interested);

        // step 1 is a fact, not our guess: read it from the phone
        boolean devOptionsOn;
        try {
            // The setting defaults to 0 when it is unset, and a failed read counts as off.
            devOptionsOn = Settings.Global.getInt(getContentResolver(), "development_settings_enabled", 0) != 0;

        }
        catch (Exception e) { devOptionsOn = false; }
        CompanionUtils.setTextOrHide(this.devRow.valueView, getString(devOptionsOn ? R.string.phone_on : R.string.phone_off));

        /* step 2: the core's state wins when it knows, otherwise the
           phone's own setting is read */
        boolean wirelessReady = state == ConnectionState.READY || state == ConnectionState.CONNECTED;
        // READY and CONNECTED count as on. NO_PORT counts as off without asking the phone. Any
        // other state falls back to the phone's setting.
        if (!wirelessReady && state != ConnectionState.NO_PORT) {
            try {
                wirelessReady = Settings.Global.getInt(getContentResolver(), "adb_wifi_enabled", 0) != 0;
            }
            catch (Exception e) { wirelessReady = false; }
        }
        CompanionUtils.setTextOrHide(this.wirelessRow.valueView, getString(wirelessReady ? R.string.phone_on : R.string.phone_off));
        // Wireless debugging can only be changed once developer options are on.
        UiFactory.setEnabledDimmed(this.wirelessRow.container, devOptionsOn);

        // step 3: paired, pairing in progress, or nothing yet
        boolean needsPairing = state == ConnectionState.UNPAIRED || state == ConnectionState.REFUSED;
        // Any state that needs no pairing shows as paired, OFF included. Otherwise the row reads
        // "pairing" during a session and stays empty if none is running.
        String pairingNote = !needsPairing
            ? getString(R.string.phone_bg_paired_short)
            : Objects.equals(PairingController.state, Sentinels.PAIRING)
                ? getString(R.string.phone_bg_pairing) : "";
        CompanionUtils.setTextOrHide(this.pairRow.valueView, pairingNote);
        // Pairing is offered only with developer options on and pairing still needed.
        UiFactory.setEnabledDimmed(this.pairRow.container, devOptionsOn && needsPairing);

        // step 4 only shows while pairing is needed
        CompanionUtils.setVisible(this.codeRow.container, needsPairing);
        CompanionUtils pairingState = PairingController.state;
        // Checked in this order: wrong code, missing dialog, then any other failure with its
        // reason.
        String codeNote = Objects.equals(pairingState, Sentinels.WRONG_CODE)
            ? getString(R.string.phone_bg_wrong_code)
            : Objects.equals(pairingState, Sentinels.NO_DIALOG)
            ? getString(R.string.phone_bg_no_dialog)
            : pairingState instanceof PairingFailed
                ? getString(R.string.phone_bg_pair_failed, ((PairingFailed) pairingState).reason)
                : null;
        // With no problem to report, the default description comes back, so an old error does not
        // stay on screen.
        CompanionUtils.setTextOrHide(this.codeRow.summaryView, codeNote != null ? codeNote : getString(R.string.phone_bg_code_desc));

        // 'Forget Pinky' only shows once paired
        CompanionUtils.setVisible(this.forgetGroup, this.coreRunning && this.status != null
                   && !needsPairing && state != ConnectionState.OFF);
    }

    /**
     * Sends a shell op to the core.
     */
    public final void sendShellOp(String op)
    {
        CoreClient.requestAsync(CoreClient.command("shell", new Pair("op", op)),
             new BackgroundAction(this, 4));
    }
}
