/*
 * Robolectric tests that click the two quick-settings tiles and check what each click does. The
 * ask tile must start AskActivity with its screen and voice extras false, both normally and when
 * the tile reports the device as locked. The bubble tile must toggle a flag file, the tile's state
 * and a floating ImageView in the WindowManager. Each test builds its tile with
 * Robolectric.setupService. The bubble test also turns on PinkyAccessibilityService, which turnOff
 * destroys after each test.
 */
package app.pinky.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import app.pinky.host.HostPhone;

import java.io.File;
import java.lang.reflect.Proxy;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

/** The two quick-settings tiles. */
@RunWith(RobolectricTestRunner.class)
public class TileTest {
    final Context app = RuntimeEnvironment.getApplication();
    PinkyAccessibilityService service;

    @After
    public void turnOff() {
        // Only the bubble test sets service, so the ask test skips onDestroy.
        if (service != null) service.onDestroy();
    }

    @Test
    public void askTileOpensTheAskSheetUnlockingFirst() throws Exception {
        AskTileService tile = Robolectric.setupService(AskTileService.class);
        // Without this, startActivityAndCollapse has no binder to pass its PendingIntent to, and
        // getNextStartedActivity would find nothing.
        systemPanel(tile);
        tile.onClick();
        Intent ask = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AskActivity.class.getName(), ask.getComponent().getClassName());
        // The default is true, so these asserts pass only if the extra was put and is false.
        assertFalse(ask.getBooleanExtra("app.pinky.companion.extra.SCREEN", true));
        assertFalse(ask.getBooleanExtra("app.pinky.companion.extra.VOICE", true));

        // Locked: the phone is unlocked, then the sheet opens.
        shadowOf(tile).setLocked(true);
        // The click must leave the tile no longer reporting locked, and it must still start the
        // sheet.
        tile.onClick();
        assertFalse(tile.isLocked());
        assertEquals(AskActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bubbleTileTurnsTheFloatingButtonOnAndOff() {
        service = HostPhone.turnOnService(PinkyAccessibilityService.class);
        BubbleTileService tile = Robolectric.setupService(BubbleTileService.class);
        File flag = new File(app.getFilesDir(), "floating_button");

        // The first click turns the button on and the second turns it off, so the two halves must
        // run in this order.
        tile.onClick();
        assertTrue(flag.exists());
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        // The view appears only after the looper runs, so this polls for up to 5000 ms.
        assertTrue(HostPhone.idleUntil(() -> bubble() != null, 5000));

        tile.onClick();
        assertFalse(flag.exists());
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        assertTrue(HostPhone.idleUntil(() -> bubble() == null, 5000));
    }

    // ---- helpers ----

    /**
     * The system's quick-settings panel behind a tile: it starts the PendingIntent a tile hands to
     * startActivityAndCollapse (Android 14 on). Robolectric's TileService has no panel.
     */
    static void systemPanel(TileService tile) throws Exception {
        Class<?> qs = Class.forName("android.service.quicksettings.IQSService");
        Object panel = Proxy.newProxyInstance(qs.getClassLoader(), new Class<?>[] {qs}, (proxy, method, args) -> {
            // args[1] carries the PendingIntent, and sending it records the activity start in the
            // application's shadow.
            if (method.getName().equals("startActivity") && args[1] instanceof PendingIntent) {
                ((PendingIntent) args[1]).send();
            }
            // A null result unboxed into a primitive boolean would throw, so boolean methods
            // answer false.
            return method.getReturnType() == boolean.class ? false : null;
        });
        // This replaces the tile's private binder field with the proxy.
        ReflectionHelpers.setField(tile, "mService", panel);
    }

    ImageView bubble() {
        WindowManager wm = service.getSystemService(WindowManager.class);
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            // Only ImageViews created with the service's context count, so views from other
            // windows are ignored.
            if (v instanceof ImageView && v.getContext() == service) return (ImageView) v;
        }
        return null;
    }
}
