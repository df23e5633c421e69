/*
 * Forwards network service discovery callbacks to the owning NsdDiscovery by posting them to its
 * handler. They are therefore handled on that handler's thread, not on the NSD callback thread.
 */
package unnamed;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;

public final class NsdDiscoveryListener implements NsdManager.DiscoveryListener {

    public final NsdDiscovery discovery;

    public NsdDiscoveryListener(NsdDiscovery discovery) {
        this.discovery = discovery;
    }

    @Override
    public final void onDiscoveryStarted(String serviceType) {
    }

    @Override
    public final void onDiscoveryStopped(String serviceType) {
    }

    @Override
    public final void onServiceFound(NsdServiceInfo service) {
        NsdDiscovery discovery = this.discovery;
        // Found services post NsdTask kind 1 and lost ones kind 0.
        discovery.handler.post(new NsdTask(discovery, this, service, 1));
    }

    @Override
    public final void onServiceLost(NsdServiceInfo service) {
        NsdDiscovery discovery = this.discovery;
        discovery.handler.post(new NsdTask(discovery, this, service, 0));
    }

    @Override
    public final void onStartDiscoveryFailed(String serviceType, int errorCode) {
        NsdDiscovery discovery = this.discovery;
        // Logs the discovery's own serviceType, then posts UiActionRunnable kind 0; the stop
        // callbacks do nothing.
        Log.w("PinkyAdbServices", "discovery of " + discovery.serviceType + " failed: " + errorCode);
        discovery.handler.post(new UiActionRunnable(discovery, this, 0));
    }

    @Override
    public final void onStopDiscoveryFailed(String serviceType, int errorCode) {
    }
}
