package unnamed;

import android.os.SystemClock;
import android.util.Log;

import app.pinky.companion.PinkyAccessibilityService;

/**
 * Checks every 10 s and re-posts itself until the service disables itself or acceptServer is null.
 */
public final class IdleShutdownChecker implements Runnable {

    public final PinkyAccessibilityService service;

    public IdleShutdownChecker(PinkyAccessibilityService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        PinkyAccessibilityService service = this.service;
        LocalControlServer server = service.acceptServer;
        if (server == null) {
            return;
        }
        // On the phone the limit is 0, which never disables. idle counts from
        // ElapsedClock.lastActivityRealtime: the service's start or the last remote connect, request or
        // disconnect. With idleDisableMs 600000 and no client, the first check at 600 s or later
        // disables the service.
        long limit = service.onPhone ? 0L : service.idleDisableMs;
        long idle = SystemClock.elapsedRealtime() - ElapsedClock.lastActivityRealtime;
        if (limit > 0L && server.countRemote() == 0 && idle >= limit) {
            Log.i(
                "PinkyService",
                "no client for " + idle / 1000L + " s (limit " + limit / 1000L + " s), turning the service off"
            );
            this.service.disableSelf();
            return;
        }
        this.service.mainHandler.postDelayed(this, 10000L);
    }
}
