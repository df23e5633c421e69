/*
 * The host's start: runs the app in Robolectric the way a phone would. It turns the accessibility
 * service on (as the system does when the user enables it), launches the launcher activity named
 * in the manifest (with the stand-in release server serving the update feed), runs the main looper so the core's state arrives, prints the texts on the
 * screen and, where Robolectric draws natively (graphics mode NATIVE), writes a PNG of the screen
 * to target/start/screen.png. With -Dpinky.hold=SECONDS it keeps the app running that long, so
 * that a program outside the JVM can use the sockets in LocalSockets.dir() (printed). It asserts
 * nothing: it is the host's part. When it holds, it launches the activity after 5 s, so that a
 * client can connect and subscribe first and see the window event the system sends. Run it with `bash stubs/start` (see the README).
 */
package app.pinky.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.pinky.companion.PinkyAccessibilityService;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class Start {
    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ReleaseServer.start();
        PinkyAccessibilityService service = HostPhone.turnOnService(PinkyAccessibilityService.class);
        System.out.println("pinky: service on; sockets in " + LocalSockets.dir());
        long hold = Long.getLong("pinky.hold", 0L) * 1000;
        if (hold > 0) {
            System.out.println("pinky: launching the app in 5 s");
            HostPhone.idleUntil(() -> false, 5000);
        }
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().visible().get();
        HostPhone.windowOpened(service, activity);
        HostPhone.idleUntil(() -> false, 2000);
        show(activity);
        if (hold > 0) {
            System.out.println("pinky: holding for " + hold / 1000 + " s");
            HostPhone.idleUntil(() -> false, hold);
            show(activity);
        }
        shadowOf(Looper.getMainLooper()).idle();
        service.onDestroy();
        ReleaseServer.stop();
    }

    static void show(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("pinky: screen " + activity.getClass().getSimpleName());
        printTexts(root, "  ");
        if (GraphicsMode.Mode.NATIVE.name().equalsIgnoreCase(System.getProperty("robolectric.graphicsMode"))) {
            Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bmp));
            File out = new File("target/start/screen.png");
            out.getParentFile().mkdirs();
            try (FileOutputStream f = new FileOutputStream(out)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, f);
            }
            System.out.println("pinky: wrote " + out.getAbsolutePath());
        }
    }

    /** Prints the text of every shown TextView (buttons and inputs included), in layout order. */
    static void printTexts(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            CharSequence s = t.getText().length() > 0 ? t.getText() : t.getHint();
            if (s != null && s.length() > 0) System.out.println(indent + s.toString().replace("\n", " / "));
        } else if (v.getContentDescription() != null) {
            System.out.println(indent + "[" + v.getContentDescription() + "]");
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) printTexts(g.getChildAt(i), indent);
        }
    }
}
