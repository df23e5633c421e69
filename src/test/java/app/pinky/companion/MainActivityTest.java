/*
 * Checks MainActivity's first screen in phone mode: the version line, the socket status line
 * settling at zero connections while refreshStatus is polled, and debug input echoed into
 * echoView.
 */
package app.pinky.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.pinky.host.HostPhone;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithVersionLineAndEchoesDebugInput() {
        // Phone mode with no computer: the core's own connection is the one the screen takes off.
        RuntimeEnvironment.getApplication().getSharedPreferences("mode", Context.MODE_PRIVATE)
                .edit().putBoolean("on_phone", true).commit();
        // Turned on so that a core runs; it is destroyed at the end so its subscriptions do not
        // outlive the test.
        PinkyAccessibilityService service = HostPhone.turnOnService(PinkyAccessibilityService.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.versionView.getText().toString().contains("2026.1126.8"));
        // refreshStatus is called on every poll, so each check reads a freshly computed status
        // line.
        assertTrue(HostPhone.idleUntil(() -> {
            activity.refreshStatus();
            return activity.socketView.getText().toString().endsWith("connections: 0");
        }, 5000));
        ((EditText) activity.findViewById(R.id.debug_input)).setText("hello pinky");
        assertEquals("hello pinky", activity.echoView.getText().toString());
        service.onDestroy();
    }
}
