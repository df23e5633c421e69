package unnamed;

import android.net.nsd.NsdServiceInfo;

/**
 * Applies a discovery event to NsdDiscovery; events from a listener that is no longer current are
 * dropped.
 */
public final class NsdTask
implements Runnable {
    public final int action;
    public final NsdDiscovery nsd;
    public final NsdDiscoveryListener session;
    public final NsdServiceInfo service;

    @Override
    public final void run() {
        int n = this.action;
        NsdServiceInfo nsdServiceInfo = this.service;
        NsdDiscoveryListener nsdDiscoveryListener = this.session;
        NsdDiscovery nsdDiscovery = this.nsd;
        switch (n) {
            case 0: {
                // A lost service clears the found name only when it is the one found; the callback
                // then gets 0.
                if (nsdDiscovery.listener == nsdDiscoveryListener && CompanionUtils.equalsNullSafe(nsdServiceInfo.getServiceName(), nsdDiscovery.foundName)) {
                    nsdDiscovery.foundName = null;
                    nsdDiscovery.callback.handle(0);
                }
                return;
            }
            default: {
                if (nsdDiscovery.listener == nsdDiscoveryListener) {
                    // Found services queue up and resolveNext works through them.
                    nsdDiscovery.pendingServices.addLast(nsdServiceInfo);
                    NsdDiscovery.resolveNext(nsdDiscovery);
                }
                return;
            }
        }
    }

    public NsdTask(NsdDiscovery nsdDiscovery, NsdDiscoveryListener nsdDiscoveryListener, NsdServiceInfo nsdServiceInfo, int n) {
        this.action = n;
        this.nsd = nsdDiscovery;
        this.session = nsdDiscoveryListener;
        this.service = nsdServiceInfo;
    }
}
