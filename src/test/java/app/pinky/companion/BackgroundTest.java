/*
 * Drives BackgroundActivity under Robolectric against the core from StandInCore.current() and
 * checks the background screen. This covers rows that follow Settings.Global values and the core's
 * shell state, the shell ops that the switch and forget send, and pairing by code through the
 * notification reply or the screen's dialog. Tests move shell state forward by sending shell ops
 * straight to the core. NSD discovery is played by calling the shadow's discovery and resolve
 * listeners by hand. Setup resets PairingController's static fields before each test.
 */
package app.pinky.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.pinky.host.HostPhone;
import app.pinky.host.StandInCore;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.shadows.ShadowToast;

import unnamed.CompanionUtils;
import unnamed.PairingController;

/** The background screen and pairing, as the app starts them, against the stand-in core and Robolectric's NSD. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    /**
     * The service types the app browses for: the pairing type gives the port the code is paired
     * on, and the connect type gives the phone's adb port.
     */
    static final String PAIRING = "_adb-tls-pairing._tcp";
    static final String CONNECT = "_adb-tls-connect._tcp";

    Application app;
    /**
     * open sets controller and a, and the helpers below read them.
     */
    ActivityController<BackgroundActivity> controller;
    BackgroundActivity a;

    @Before
    public void phone() {
        app = RuntimeEnvironment.getApplication();
        // A new app process: no pairing mode from the last one.
        PairingController.stopPairingMode();
        PairingController.state = null;
        PairingController.pairingState = 0;
        HostPhone.turnOnService(PinkyAccessibilityService.class);
    }

    /**
     * Waits until the core is seen running and a status has arrived, so each test starts from a
     * screen that already shows the core's state.
     */
    BackgroundActivity open() {
        controller = Robolectric.buildActivity(BackgroundActivity.class).setup();
        a = controller.get();
        assertTrue(until(() -> a.coreRunning && a.status != null));
        return a;
    }

    /**
     * Each wait gives up after five seconds and returns false, and every caller asserts the
     * result.
     */
    static boolean until(java.util.function.BooleanSupplier c) {
        return HostPhone.idleUntil(c, 5000);
    }

    static String text(TextView v) {
        return v.getText().toString();
    }

    static boolean shown(View v) {
        return v.getVisibility() == View.VISIBLE;
    }

    String note() {
        return text(a.statusNote);
    }

    /**
     * Formats the resource with args, so notes that embed a reason can be compared exactly.
     */
    boolean noteIs(int res, Object... args) {
        return a.getString(res, args).equals(note());
    }

    /**
     * Writes the global setting as a change made outside the app; the screen picks it up when it
     * resumes.
     */
    void global(String name, int value) {
        Settings.Global.putInt(app.getContentResolver(), name, value);
    }

    /**
     * Sends a shell op straight to the core, bypassing the screen, to move its state forward.
     */
    static JSONObject shell(String op) throws Exception {
        return StandInCore.current().request(new JSONObject().put("cmd", "shell").put("op", op).put("port", 37001).put("code", "000000"));
    }

    /**
     * The NsdManager shadow keeps the discovery and resolve listeners the app registered.
     */
    ShadowNsdManager nsd() {
        return Shadow.extract(app.getSystemService(NsdManager.class));
    }

    /** Whether the app is looking for services of this type. */
    boolean looking(String type) {
        java.util.List<NsdManager.DiscoveryListener> l = nsd().getDiscoveryListeners(type);
        return l != null && !l.isEmpty();
    }

    /** The phone's own service of this type shows up on the network and resolves to its address and port. */
    void announce(String type, int port) {
        assertTrue(until(() -> looking(type)));
        // The found service carries only a name and type, so the app must ask to resolve it, and
        // that request is awaited before the address and port are handed over.
        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName("adb-stand-in-" + port);
        found.setServiceType(type);
        for (NsdManager.DiscoveryListener l : nsd().getDiscoveryListeners(type)) l.onServiceFound(found);
        assertTrue(until(() -> !nsd().getResolveListeners(found).isEmpty()));
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName(found.getServiceName());
        resolved.setServiceType(type);
        // The loopback address and the given port let the app reach a real socket in the connect
        // case.
        resolved.setHost(InetAddress.getLoopbackAddress());
        resolved.setPort(port);
        for (NsdManager.ResolveListener l : nsd().getResolveListeners(found)) l.onServiceResolved(resolved);
    }

    /** Taps "Pair with a code"; the user allows notifications when asked. */
    void startPairing() {
        a.pairRow.container.performClick();
        // The permission dialog is answered by granting on the shadow and then calling
        // onRequestPermissionsResult directly.
        assertEquals(1, shadowOf(a).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        a.onRequestPermissionsResult(1, new String[] {Manifest.permission.POST_NOTIFICATIONS},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // A condition that never holds makes idleUntil just run the looper for 50 ms, so work
        // posted after the grant gets done.
        HostPhone.idleUntil(() -> false, 50);
    }

    /**
     * The pairing notification is posted under id 7301; this returns null while it is not showing.
     */
    Notification pairingNotification() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(7301);
    }

    /**
     * String.valueOf gives the text "null" instead of throwing when the text is missing.
     */
    String notificationText() {
        return String.valueOf(pairingNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** Types the code into the pairing notification's reply field and sends it. */
    void reply(String code) throws Exception {
        Notification.Action action = pairingNotification().actions[0];
        Intent fill = new Intent();
        Bundle typed = new Bundle();
        typed.putCharSequence("code", code);
        // addResultsToIntent puts the typed code where the app reads RemoteInput results, as an
        // inline reply from the system would.
        RemoteInput.addResultsToIntent(action.getRemoteInputs(), fill, typed);
        // Sending the action's PendingIntent with the filled intent delivers the reply to the app.
        action.actionIntent.send(app, 0, fill);
    }

    /**
     * Moves the shell state forward op by op (on, pair, port) and then the link state, checking
     * the note and the rows at each step.
     */
    @Test
    public void screenShowsEachStepFromThePhoneAndTheCore() throws Exception {
        open();
        assertTrue(noteIs(R.string.phone_bg_status_off));
        assertEquals(a.getString(R.string.phone_off), text(a.switchRow.valueView));
        assertFalse(shown(a.steps));
        assertFalse(shown(a.forgetGroup));
        global("development_settings_enabled", 1);
        global("adb_wifi_enabled", 1);
        shell("on");
        assertTrue(until(() -> noteIs(R.string.phone_bg_status_unpaired)));
        assertEquals(a.getString(R.string.phone_on), text(a.switchRow.valueView));
        assertTrue(shown(a.steps));
        assertEquals(a.getString(R.string.phone_on), text(a.devRow.valueView));
        assertEquals(a.getString(R.string.phone_on), text(a.wirelessRow.valueView));
        assertTrue(shown(a.codeRow.container));
        assertFalse(shown(a.forgetGroup));
        // Once paired, wireless debugging shows off until a port is known, and the code row gives
        // way to the forget group.
        shell("pair");
        assertTrue(until(() -> noteIs(R.string.phone_bg_status_no_port)));
        assertEquals(a.getString(R.string.phone_off), text(a.wirelessRow.valueView));
        assertEquals(a.getString(R.string.phone_bg_paired_short), text(a.pairRow.valueView));
        assertFalse(shown(a.codeRow.container));
        assertTrue(shown(a.forgetGroup));
        shell("port");
        assertTrue(until(() -> noteIs(R.string.phone_bg_status_ready)));
        assertEquals(a.getString(R.string.phone_on), text(a.wirelessRow.valueView));
        // setShellLink changes the core's link state directly: connected shows the note in ink3,
        // and refused shows it in red and brings the code row back.
        StandInCore.current().setShellLink("connected", null);
        assertTrue(until(() -> noteIs(R.string.phone_bg_status_connected)));
        assertEquals(a.look.ink3, a.statusNote.getCurrentTextColor());
        StandInCore.current().setShellLink("refused", null);
        assertTrue(until(() -> noteIs(R.string.phone_bg_status_refused)));
        assertEquals(a.look.red, a.statusNote.getCurrentTextColor());
        assertTrue(shown(a.codeRow.container));
        StandInCore.current().setShellLink("failed", "adb said no");
        assertTrue(until(() -> noteIs(R.string.phone_bg_status_failed, "adb said no")));
        // Developer options turned off outside the app show on return.
        global("development_settings_enabled", 0);
        // Pause and resume make the screen read the settings again; the wireless row is then
        // disabled, dimmed, or both.
        controller.pause().resume();
        assertEquals(a.getString(R.string.phone_off), text(a.devRow.valueView));
        assertFalse(a.wirelessRow.container.isEnabled() && a.wirelessRow.container.getAlpha() == 1f);
    }

    /**
     * The switch sends on while off and off while on, forget asks for confirmation first, and a
     * refused op leaves the state unchanged and shows the core's message as a toast.
     */
    @Test
    public void switchAndForgetSendTheirShellOps() throws Exception {
        open();
        a.switchRow.container.performClick();
        assertTrue(until(() -> noteIs(R.string.phone_bg_status_unpaired)));
        assertEquals("on", StandInCore.current().lastRequest("shell").getString("op"));
        shell("pair");
        assertTrue(until(() -> shown(a.forgetGroup)));
        ((ViewGroup) a.forgetGroup).getChildAt(0).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(confirm.isShowing());
        // The last op is still pair while the dialog shows, so forget goes out only from the
        // positive button.
        assertEquals("pair", StandInCore.current().lastRequest("shell").getString("op"));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(until(() -> noteIs(R.string.phone_bg_status_unpaired)));
        assertEquals("forget", StandInCore.current().lastRequest("shell").getString("op"));
        // A refused op shows the core's error.
        StandInCore.current().refuseNext("shell", "adb_down", "adb is not answering");
        a.switchRow.container.performClick();
        assertTrue(until(() -> "adb is not answering".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(noteIs(R.string.phone_bg_status_unpaired));
        a.switchRow.container.performClick();
        assertTrue(until(() -> noteIs(R.string.phone_bg_status_off)));
        assertEquals("off", StandInCore.current().lastRequest("shell").getString("op"));
    }

    /**
     * With developer options off, the row opens device info; once they are on, both rows open
     * development settings, the wireless one with a fragment args key for its toggle.
     */
    @Test
    public void developerOptionsAndWirelessDebuggingRowsOpenTheSystemScreens() {
        open();
        a.devRow.container.performClick();
        assertEquals(Settings.ACTION_DEVICE_INFO_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        global("development_settings_enabled", 1);
        a.devRow.container.performClick();
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        a.wirelessRow.container.performClick();
        Intent wireless = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, wireless.getAction());
        assertEquals("toggle_adb_wireless", wireless.getStringExtra(":settings:fragment_args_key"));
    }

    /** A code sent through the notification's reply reaches the core as shell pair with the resolved port, and the link is ready. */
    @Test
    public void codeFromTheNotificationPairsAndTheLinkIsReady() throws Exception {
        global("development_settings_enabled", 1);
        open();
        a.switchRow.container.performClick();
        assertTrue(until(() -> noteIs(R.string.phone_bg_status_unpaired)));
        startPairing();
        // Starting pairing also opens development settings along with the notification.
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        assertEquals(a.getString(R.string.phone_bg_pair_notify_body), notificationText());
        assertEquals("code", pairingNotification().actions[0].getRemoteInputs()[0].getResultKey());
        announce(PAIRING, 37123);
        // pairingState takes the resolved pairing port once it is found, 37123 here.
        assertTrue(until(() -> PairingController.pairingState == 37123));
        // sixDigitCode drops the space, so the core receives 123456.
        reply("123 456");
        assertTrue(until(() -> noteIs(R.string.phone_bg_status_no_port)));
        JSONObject pair = StandInCore.current().lastRequest("shell");
        assertEquals("pair", pair.getString("op"));
        assertEquals(37123, pair.getInt("port"));
        assertEquals("123456", pair.getString("code"));
        assertTrue(until(() -> a.getString(R.string.phone_bg_paired).equals(notificationText())));
        // After pairing, the notification has no reply action left and the pairing server is gone.
        assertEquals(0, pairingNotification().actions == null ? 0 : pairingNotification().actions.length);
        assertNull(PairingController.pairingServer);
        // The service finds the phone's adb port and gives it to the core: the link is ready.
        try (ServerSocket adb = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            announce(CONNECT, adb.getLocalPort());
            assertTrue(until(() -> noteIs(R.string.phone_bg_status_ready)));
        }
        // A while later the "paired" notification goes away.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(pairingNotification());
    }

    /**
     * sixDigitCode accepts exactly six digits with a separator such as a dash or a space, and
     * returns null for five digits, seven digits, a letter or a dot.
     */
    @Test
    public void wrongOrFailedCodesAreToldAndPairingModeTimesOut() throws Exception {
        assertNull(CompanionUtils.sixDigitCode("12345"));
        assertNull(CompanionUtils.sixDigitCode("1234567"));
        assertNull(CompanionUtils.sixDigitCode("123456a"));
        assertNull(CompanionUtils.sixDigitCode("123.456"));
        assertEquals("123456", CompanionUtils.sixDigitCode("123-456"));
        global("development_settings_enabled", 1);
        open();
        shell("on");
        assertTrue(until(() -> noteIs(R.string.phone_bg_status_unpaired)));
        startPairing();
        announce(PAIRING, 37123);
        String wrong = a.getString(R.string.phone_bg_wrong_code);
        // Not six digits in the notification: asked again, and the core hears nothing.
        reply("12345");
        assertTrue(until(() -> wrong.equals(notificationText()) && wrong.equals(text(a.codeRow.summaryView))));
        // The last op is still the on sent at the start, so the short code never reached the core.
        assertEquals("on", StandInCore.current().lastRequest("shell").getString("op"));
        assertEquals(1, pairingNotification().actions.length);
        // The screen's code dialog checks the code too; the core's wrong_code is told the same way.
        a.codeRow.container.performClick();
        // Lets the dialog finish showing before it is fetched.
        HostPhone.idleUntil(() -> false, 50);
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        EditText field = findField(d.getWindow().getDecorView());
        field.setText("12a456");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(d.isShowing());
        assertNotNull(findText(d.getWindow().getDecorView(), wrong));
        // The notification is cancelled first, so the next wait proves the refusal posts it again.
        app.getSystemService(NotificationManager.class).cancel(7301);
        StandInCore.current().refuseNext("shell", "wrong_code", "wrong pairing code");
        field.setText("654 321");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(until(() -> pairingNotification() != null && wrong.equals(notificationText())));
        assertEquals(wrong, text(a.codeRow.summaryView));
        assertEquals("654321", StandInCore.current().lastRequest("shell").getString("code"));
        // Any other failure shows its reason.
        StandInCore.current().refuseNext("shell", "adb_down", "adb is not answering");
        reply("111111");
        String failed = a.getString(R.string.phone_bg_pair_failed, "adb is not answering");
        assertTrue(until(() -> failed.equals(text(a.codeRow.summaryView)) && failed.equals(notificationText())));
        // Ten minutes without pairing end pairing mode.
        assertNotNull(PairingController.pairingServer);
        // Ten minutes of looper time end pairing mode: the server is dropped and browsing for the
        // pairing type stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        assertNull(PairingController.pairingServer);
        assertFalse(looking(PAIRING));
    }

    /**
     * Depth-first search for the first TextView showing exactly this text.
     */
    static View findText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View e = findText(((ViewGroup) v).getChildAt(i), text);
                if (e != null) return e;
            }
        }
        return null;
    }

    /**
     * Depth-first search for the first EditText, which is the dialog's code field.
     */
    static EditText findField(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = findField(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }
}
