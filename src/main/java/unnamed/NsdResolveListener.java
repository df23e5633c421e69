/*
 * Receives the resolve result for one discovered network service. On failure, a HistoryRenderer of
 * kind 0 is posted to the owner's handler with the error code, the discovery listener and the
 * originally discovered service info. On success, the resolved info and its port go to a
 * DeferredTask posted through CoreClient.
 */
package unnamed;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

/** handles the resolve result of one discovered service */
public final class NsdResolveListener implements NsdManager.ResolveListener {
	public final NsdDiscovery owner;
	public final NsdManager.DiscoveryListener discoveryListener;
	public final NsdServiceInfo serviceInfo;

	public NsdResolveListener(NsdDiscovery owner, NsdDiscoveryListener discoveryListener, NsdServiceInfo serviceInfo) {
		this.owner = owner;
		this.discoveryListener = discoveryListener;
		this.serviceInfo = serviceInfo;
	}

	@Override
	public final void onResolveFailed(NsdServiceInfo info, int errorCode) {
		owner.handler.post(new HistoryRenderer(owner, errorCode, discoveryListener, serviceInfo, 0));
	}

	@Override
	public final void onServiceResolved(NsdServiceInfo info) {
		CoreClient.post(new DeferredTask(info, info.getPort(), owner, discoveryListener));
	}
}
