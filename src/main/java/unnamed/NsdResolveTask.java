package unnamed;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

/**
 * Finishes one NSD resolve: drops the in-flight guard, hands a still-current result to the
 * callback, and then continues with the next resolve.
 */
public final class NsdResolveTask implements Runnable {
    public final NsdDiscovery owner;
    public final NsdManager.DiscoveryListener listener;
    public final boolean resolving;
    public final NsdServiceInfo serviceInfo;
    public final int token;

    /** Captures the listener, outcome and token of one service resolution attempt. */
    public NsdResolveTask(NsdDiscovery owner, NsdManager.DiscoveryListener listener, boolean resolving, NsdServiceInfo serviceInfo, int token) {
        this.owner = owner;
        this.listener = listener;
        this.resolving = resolving;
        this.serviceInfo = serviceInfo;
        this.token = token;
    }

    /** Drops the in-flight guard, reports a still-current hit to the callback, and continues with the next resolve. */
    @Override
    public void run() {
        NsdDiscovery owner = this.owner;
        // The guard is dropped for every outcome, so the next resolve can start.
        owner.resolving = false;
        // Only a result for the current listener with resolving set reaches the callback; a result
        // from a replaced listener is dropped.
        if (owner.listener == listener && resolving) {
            owner.foundName = serviceInfo.getServiceName();
            owner.callback.handle(token);
        }
        // Runs for every outcome, so a stale or unsuccessful attempt still moves on.
        NsdDiscovery.resolveNext(owner);
    }

}
