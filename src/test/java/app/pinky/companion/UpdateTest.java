/*
 * Robolectric tests drive the Settings screen's update row against ReleaseServer, a local feed run
 * by the host test code. They cover checking for an update, offering a version, downloading,
 * refusing files that don't match the feed, and handing the file to the package installer. start
 * turns on the accessibility service, starts the server, registers a session callback that fills
 * finished, and builds SettingsActivity, and stop shuts the server down. checkForUpdate must run
 * before download, since download asserts that the row already offers Download.
 * urlValidatorRefusals tests UrlValidator's checks directly.
 */
package app.pinky.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import app.pinky.host.HostPhone;
import app.pinky.host.ReleaseServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import unnamed.UrlValidator;

/** App updates from the Settings screen's update row, against the stand-in release server. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    Application app;
    SettingsActivity settings;
    /** Sessions the package installer finished: "id:true" when installed, "id:false" when abandoned. */
    final List<String> finished = new ArrayList<>();

    @Before
    public void start() throws Exception {
        HostPhone.turnOnService(PinkyAccessibilityService.class);
        ReleaseServer.start();
        app = RuntimeEnvironment.getApplication();
        app.getPackageManager().getPackageInstaller().registerSessionCallback(new PackageInstaller.SessionCallback() {
            @Override public void onCreated(int id) {}
            @Override public void onBadgingChanged(int id) {}
            @Override public void onActiveChanged(int id, boolean active) {}
            @Override public void onProgressChanged(int id, float progress) {}
            // Entries look like "5:true", which is why tests check the suffix with endsWith.
            @Override public void onFinished(int id, boolean success) { finished.add(id + ":" + success); }
        });
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @After
    public void stop() throws Exception {
        ReleaseServer.stop();
    }

    /** Taps the update row and waits until the feed's answer is on it. */
    String checkForUpdate() {
        settings.updateRow.container.performClick();
        // The summary must read "checking" right after the tap, before any idling.
        assertEquals(settings.getString(R.string.phone_update_checking), settings.updateRow.summaryView.getText().toString());
        assertTrue(HostPhone.idleUntil(() -> !settings.updateDismissed, 10000));
        return settings.updateRow.summaryView.getText().toString();
    }

    /** Taps Download and waits for the download's end: an installer session finished. */
    String download() {
        assertEquals(settings.getString(R.string.phone_update_download), settings.updateRow.valueView.getText().toString());
        settings.updateRow.container.performClick();
        assertEquals(settings.getString(R.string.phone_update_downloading), ShadowToast.getTextOfLatestToast());
        assertTrue(HostPhone.idleUntil(() -> !finished.isEmpty(), 10000));
        // Only the first entry is returned, so callers clear finished before each further
        // download.
        return finished.get(0);
    }

    @Test
    public void updateRowOffersAndInstallsTheRelease() {
        assertEquals(settings.getString(R.string.phone_update_available, ReleaseServer.VERSION), checkForUpdate());
        assertTrue(download().endsWith(":true"));
        // Exactly one request for the APK must reach the server.
        assertEquals(Integer.valueOf(1), ReleaseServer.hits.get("/stand-in/pinky-android.apk"));
        // The committed session tells UpdateStatusReceiver; the installer's question is then started.
        Intent[] sent = new Intent[1];
        // The result is not checked here; assertNotNull below catches a timeout.
        HostPhone.idleUntil(() -> {
            for (Intent i : shadowOf(app).getBroadcastIntents()) {
                if ("app.pinky.companion.UPDATE_STATUS".equals(i.getAction())) sent[0] = i;
            }
            return sent[0] != null;
        }, 5000);
        Intent status = sent[0];
        assertNotNull(status);
        Intent question = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // This copies the status intent and adds what the installer sends when it needs the user:
        // a pending-action status with the confirm intent attached.
        app.sendBroadcast(new Intent(status).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, question));
        // The condition is never true, so this only idles 100 ms to let the broadcast be
        // delivered.
        HostPhone.idleUntil(() -> false, 100);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", started.getAction());
        // An activity started from outside an activity needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // A failed installation is told with a toast.
        app.sendBroadcast(new Intent(status).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_INVALID));
        HostPhone.idleUntil(() -> false, 100);
        assertEquals(settings.getString(R.string.phone_update_install_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadNotMatchingTheFeedIsNotInstalled() {
        String mismatch = settings.getString(R.string.phone_update_mismatch);
        checkForUpdate();
        // There are four rounds: a changed hash, one byte too many, one byte too few, and the
        // right bytes redirected to another host.
        byte[] release = ReleaseServer.apk;
        byte[] otherBytes = release.clone();
        // Flipping the lowest bit of the last byte changes the SHA-256 but keeps the length.
        otherBytes[otherBytes.length - 1] ^= 1;
        byte[] longer = java.util.Arrays.copyOf(release, release.length + 1);
        byte[] shorter = java.util.Arrays.copyOf(release, release.length - 1);
        // Another SHA-256, a longer and a shorter file than the feed says, and the download sent
        // to a host outside the release hosts: none is installed.
        for (Runnable serve : new Runnable[] {
                () -> ReleaseServer.apk = otherBytes,
                () -> ReleaseServer.apk = longer,
                () -> ReleaseServer.apk = shorter,
                () -> { ReleaseServer.apk = release; ReleaseServer.downloadRedirect = "https://downloads.invalid/pinky-android.apk"; }}) {
            serve.run();
            // Clearing finished makes download() return this round's session and not an earlier
            // one.
            finished.clear();
            assertTrue(download().endsWith(":false"));
            assertTrue(HostPhone.idleUntil(() -> mismatch.equals(ShadowToast.getTextOfLatestToast()), 5000));
        }
        // Three of the four rounds reach the APK path; the redirected round is not counted there.
        assertEquals(Integer.valueOf(3), ReleaseServer.hits.get("/stand-in/pinky-android.apk"));
    }

    @Test
    public void feedNamingAnApkOutsideTheReleasePathOffersNothing() throws Exception {
        // The asset now points at a file outside the releases download path, so no update is
        // offered and the value view stays empty.
        ReleaseServer.asset().put("url", "https://github.com/author/pinky/raw/main/pinky-android.apk");
        assertEquals(settings.getString(R.string.phone_update_current), checkForUpdate());
        assertEquals("", settings.updateRow.valueView.getText().toString());
        // With nothing serving the feed, the row says there is no connection.
        ReleaseServer.stop();
        assertEquals(settings.getString(R.string.phone_update_offline), checkForUpdate());
    }

    @Test
    public void urlValidatorRefusals() {
        String ok = "https://github.com/author/pinky/releases/download/v1.2/pinky-android.apk";
        // The accepted form is https, the expected owner and repository, a single tag segment and
        // the exact file name.
        assertTrue(UrlValidator.isReleaseUrl(ok));
        // In order, these are refused for: plain http, another owner, another file name, an empty
        // tag, a dot-dot tag, an encoded slash, a two-segment tag and a query string.
        for (String bad : new String[] {
                "http://github.com/author/pinky/releases/download/v1.2/pinky-android.apk",
                "https://github.com/other/pinky/releases/download/v1.2/pinky-android.apk",
                "https://github.com/author/pinky/releases/download/v1.2/other.apk",
                "https://github.com/author/pinky/releases/download//pinky-android.apk",
                "https://github.com/author/pinky/releases/download/../pinky-android.apk",
                "https://github.com/author/pinky/releases/download/v1%2F2/pinky-android.apk",
                "https://github.com/author/pinky/releases/download/a/b/pinky-android.apk",
                "https://github.com/author/pinky/releases/download/v1.2/pinky-android.apk?x=1"}) {
            assertFalse(bad, UrlValidator.isReleaseUrl(bad));
        }
        // An explicit port 443 is accepted. Another port, plain http, user info and a host that
        // only begins with an allowed name are refused.
        assertTrue(UrlValidator.isTrustedHost("https://release-assets.githubusercontent.com:443/x"));
        assertFalse(UrlValidator.isTrustedHost("https://github.com:8443/x"));
        assertFalse(UrlValidator.isTrustedHost("http://github.com/x"));
        assertFalse(UrlValidator.isTrustedHost("https://user@github.com/x"));
        assertFalse(UrlValidator.isTrustedHost("https://github.com.invalid/x"));
        // An uppercase 64-character value and a 63-character value are both refused.
        assertFalse(UrlValidator.isSha256Hex("AB" + "0".repeat(62)));
        assertFalse(UrlValidator.isSha256Hex("0".repeat(63)));
        // The limit is 200 * 1024 * 1024 = 209715200 bytes, inclusive. Zero and 209715201 are
        // refused.
        assertFalse(UrlValidator.isValidSize(0));
        assertFalse(UrlValidator.isValidSize(200L * 1024 * 1024 + 1));
        assertTrue(UrlValidator.isValidSize(200L * 1024 * 1024));
    }
}
