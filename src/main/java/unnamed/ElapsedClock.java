package unnamed;

import android.os.SystemClock;

public abstract class ElapsedClock {
    public static final int ZERO;
    public static volatile long startRealtime;

    static {
        ZERO = 0;
        // Taken once, when the class is first initialized.
        startRealtime = SystemClock.elapsedRealtime();
    }
}
