/*
 * Background task with two modes, chosen by kind. Kind 0 takes a resolved network service and
 * checks that its host is loopback or one of this device's interface addresses. For the wireless
 * debugging connect type it also checks that a TCP connect to the given port on loopback succeeds
 * within 500 ms. The verdict goes to the discovery's handler as an NsdResolveTask. Kind 1 sends a
 * JSON request through CoreClient and posts the response, or a Failure wrapping the error, to the
 * activity's handler as a MemoryRefresh. run returns ModelCatalog.UNIT in both modes.
 */
package unnamed;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import app.pinky.companion.MemoryActivity;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

/** kind 0 = NSD service resolved (check whether it runs on this device + handler.post); kind 1 = memory request sent (result posted to the activity) */
public final class DeferredTask implements Task {
    /**
     * 0 or 1, fixed by the constructor used; it decides how run casts the untyped fields below.
     */
    public final int kind;
    public final Object subject;
    /**
     * Holds the local port for kind 0 and the request id for kind 1.
     */
    public final int port;
    public final Object target;
    public final Object callback;


    /**
     * NSD mode: subject is the service, target the discovery and callback its listener.
     */
    public DeferredTask(NsdServiceInfo service, int localPort, NsdDiscovery nsd, NsdManager.DiscoveryListener listener) {
        this.kind = 0;
        this.subject = service;
        this.port = localPort;
        this.target = nsd;
        this.callback = listener;
    }

    @Override
    public final Object run() {
        if (kind == 0) {
            NsdServiceInfo service = (NsdServiceInfo) this.subject;
            final NsdDiscovery nsd = (NsdDiscovery) this.target;
            final NsdManager.DiscoveryListener listener = (NsdManager.DiscoveryListener) this.callback;
            final int localPort = this.port;
            // hostAlive stays false unless every check passes; a null host, a non-local address or
            // a port of zero or less all leave it false.
            boolean hostAlive = false;
            InetAddress host = service.getHost();
            // Labeled block: break check jumps straight to posting the result with hostAlive still
            // false.
            check:
            if (host != null) {
                if (!host.isLoopbackAddress()) {
                    try {
                        Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
                        // getNetworkInterfaces can return null; that is treated as an empty list,
                        // which leaves ownAddress false.
                        Collection<NetworkInterface> nics = ifaces != null ? Collections.list(ifaces) : null;
                        Collection<NetworkInterface> list = nics != null ? nics : Collections.<NetworkInterface>emptyList();
                        // the host must be one of this device's own addresses
                        boolean ownAddress = false;
                        Iterator<NetworkInterface> it = list.iterator();
                        outer:
                        while (true) {
                            if (!it.hasNext()) {
                                break;
                            }
                            NetworkInterface nif = it.next();
                            ArrayList<InetAddress> addresses = Collections.list(nif.getInetAddresses());
                            if (addresses.isEmpty()) {
                                continue;
                            } else {
                                for (InetAddress addr : addresses) {
                                    if (CompanionUtils.equalsNullSafe(addr, host)) {
                                        ownAddress = true;
                                        // Leaves both loops at the first interface address equal
                                        // to the host.
                                        break outer;
                                    }
                                }
                            }
                        }
                        if (!ownAddress) {
                            break check;
                        }
                    } catch (Exception e) {
                        // Any error while listing interfaces counts as a non-local host.
                        break check;
                    }
                }
                if (localPort > 0) {
                    // Only the wireless debugging connect service gets a live probe; any other
                    // service type with a positive port is accepted without one.
                    if (nsd.serviceType.equals("_adb-tls-connect._tcp")) {
                        try {
                            Socket probe = new Socket();
                            try {
                                // Connects to loopback, not the advertised host, with a 500 ms
                                // timeout; a refused or timed-out connect throws and leaves
                                // hostAlive false.
                                probe.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), localPort), 500);
                            } catch (Throwable th) {
                                try {
                                    throw th;
                                } catch (Throwable th2) {
                                    // The probe and the first error are passed to
                                    // CompanionUtils.closeFinally, then the error is rethrown to
                                    // the outer catch, which ignores it.
                                    CompanionUtils.closeFinally(probe, th);
                                    throw th2;
                                }
                            }
                            // The probe only tests reachability, so it is closed as soon as it
                            // connects.
                            probe.close();
                            hostAlive = true;
                        } catch (Exception e2) {
                        }
                    } else {
                        hostAlive = true;
                    }
                }
            }
            // The verdict is handed to the discovery's handler rather than acted on in this
            // thread.
            nsd.handler.post(new NsdResolveTask(nsd, listener, hostAlive, service, localPort));
            return ModelCatalog.UNIT;
        }
        // kind = 1: send the request and post the result back to the activity.
        MemoryActivity memoryActivity = (MemoryActivity) this.subject;
        JSONObject pageRequest = (JSONObject) this.target;
        Callback onPage = (Callback) this.callback;
        int requestId = this.port;
        Object pageResult;
        try {
            ExecutorService executorService = CoreClient.executor;
            // Any Throwable from the request becomes a Failure, so the posted result is either the
            // response or a Failure.
            pageResult = CoreClient.request(pageRequest);
        } catch (Throwable th3) {
            pageResult = new Failure(th3);
        }
        // The result, request id, original request and callback are posted together to the
        // activity's handler.
        memoryActivity.handler.post(new MemoryRefresh(memoryActivity, pageResult, requestId, pageRequest, onPage));
        return ModelCatalog.UNIT;
    }

    /**
     * Memory mode: subject is the activity, target the request, port the request id and callback
     * the result callback.
     */
    public DeferredTask(MemoryActivity activity, JSONObject request, int requestId, Callback onResult) {
        this.kind = 1;
        this.subject = activity;
        this.target = request;
        this.port = requestId;
        this.callback = onResult;
    }
}
