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
    public final boolean hostAlive;
    public final NsdServiceInfo serviceInfo;
    public final int port;

    /** Captures the listener, outcome and port of one service resolution attempt. */
    public NsdResolveTask(NsdDiscovery owner, NsdManager.DiscoveryListener listener, boolean hostAlive, NsdServiceInfo serviceInfo, int port) {
        this.owner = owner;
        this.listener = listener;
        this.hostAlive = hostAlive;
        this.serviceInfo = serviceInfo;
        this.port = port;
    }

    /** Drops the in-flight guard, reports a still-current hit to the callback, and continues with the next resolve. */
    @Override
    public void run() {
        NsdDiscovery owner = this.owner;
        // The guard is dropped for every outcome, so the next resolve can start.
        owner.resolving = false;
        // Only a result for the current listener with hostAlive set reaches the callback; a result
        // from a replaced listener is dropped.
        if (owner.listener == listener && hostAlive) {
            owner.foundName = serviceInfo.getServiceName();
            owner.callback.handle(port);
        }
        // Runs for every outcome, so a stale or unsuccessful attempt still moves on.
        NsdDiscovery.resolveNext(owner);
    }

}
