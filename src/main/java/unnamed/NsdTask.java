/*
 * Applies one discovery event to NsdDiscovery on the thread that runs it, ignoring events from a
 * listener session that is no longer current.
 */
package unnamed;

import android.net.nsd.NsdServiceInfo;

public final class NsdTask
implements Runnable {
    public final int action;
    public final NsdDiscovery nsd;
    public final NsdDiscoveryListener session;
    public final NsdServiceInfo service;

    @Override
    public final void run() {
        int action = this.action;
        NsdServiceInfo info = this.service;
        NsdDiscoveryListener session = this.session;
        NsdDiscovery discovery = this.nsd;
        switch (action) {
            case 0: {
                // Action 0 acts only when the event names the service held in foundName; it then
                // clears foundName and signals the callback with 0.
                if (discovery.listener == session && CompanionUtils.equalsNullSafe(info.getServiceName(), discovery.foundName)) {
                    discovery.foundName = null;
                    discovery.callback.handle(0);
                }
                return;
            }
            default: {
                if (discovery.listener == session) {
                    // Other actions queue the service and let resolveNext take the next pending
                    // one.
                    discovery.pendingServices.addLast(info);
                    NsdDiscovery.resolveNext(discovery);
                }
                return;
            }
        }
    }

    public NsdTask(NsdDiscovery discovery, NsdDiscoveryListener session, NsdServiceInfo info, int action) {
        this.action = action;
        this.nsd = discovery;
        this.session = session;
        this.service = info;
    }
}
