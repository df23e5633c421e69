package unnamed;

import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;

/** Holds a context together with an atomic flag recording whether it has started. */
public final class StartGuard {
    public final Context context;
    public final AtomicBoolean started;

    public StartGuard(Context context) {
        this.context = context;
        // Starts false; AtomicBoolean keeps reads and updates of the flag consistent across
        // threads.
        this.started = new AtomicBoolean(false);
    }
}
