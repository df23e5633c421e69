package app.pinky.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithVersionLineAndEchoesDebugInput() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.versionView.getText().toString().contains("2026.1126.8"));
        ((EditText) activity.findViewById(R.id.debug_input)).setText("hello pinky");
        assertEquals("hello pinky", activity.echoView.getText().toString());
    }
}
