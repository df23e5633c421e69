/*
 * Holds a zero constant and a volatile activity stamp, set from elapsed realtime when the class
 * loads.
 */
package unnamed;

import android.os.SystemClock;

public abstract class ElapsedClock {
    public static final int ZERO;
    public static volatile long lastActivityRealtime;

    static {
        ZERO = 0;
        lastActivityRealtime = SystemClock.elapsedRealtime();
    }
}
