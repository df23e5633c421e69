package unnamed;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayDeque;

/** Discovers services of one type on the local network and resolves them one at a time. */
public final class NsdDiscovery {
     public final NsdManager nsdManager;
     public final String serviceType;
     public final Callback callback;
     public final Handler handler;
     /** The running session's listener, or null when not looking. */
    public NsdDiscoveryListener listener;
    public String foundName;
     /** Whether a resolve is in flight; only one runs at a time. */
     public boolean resolving;
     public final ArrayDeque pendingServices;

     public NsdDiscovery(Context context, String serviceType, Callback callback) {
         this.serviceType = serviceType;
         this.callback = callback;
         // Results are posted to the main looper through handler.
         nsdManager = context.getSystemService(NsdManager.class);
         handler = new Handler(Looper.getMainLooper());
         pendingServices = new ArrayDeque();
     }

     /** Resolves the next pending service, unless a resolve is running or the session has stopped. */
     public static final void resolveNext(NsdDiscovery discovery) {
         // After stop clears the listener, queued services are never resolved.
         if (!discovery.resolving && discovery.listener != null) {
             ArrayDeque pending = discovery.pendingServices;
             NsdServiceInfo info = (NsdServiceInfo) (pending.isEmpty() ? null : pending.removeFirst());
             if (info != null) {
                 // The flag is set before the call so that no second resolve starts while this one
                 // runs.
                 discovery.resolving = true;
                 NsdDiscoveryListener session = discovery.listener;
                 try {
                     discovery.nsdManager.resolveService(info, new NsdResolveListener(discovery, session, info));
                 } catch (Exception cause) {
                     Log.w("PinkyAdbServices", "could not resolve " + info.getServiceName(), cause);
                     // On a throw the flag is cleared so later services can proceed; this service
                     // is dropped, not requeued.
                     discovery.resolving = false;
                     resolveNext(discovery);
                 }
             }
         }
     }

     /** Begin looking. Repeat calls while a session is running accomplish nothing. */
     public final void start() {
         String type = serviceType;
         // A running session makes start a no-op.
         if (listener != null) return;
         NsdDiscoveryListener created = new NsdDiscoveryListener(this);
         // The listener is set before discovery starts and reset on failure, so start can be
         // retried.
         listener = created;
         try {
             nsdManager.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, created);
         } catch (Exception cause) {
             Log.w("PinkyAdbServices", "could not look for ".concat(type), cause);
             listener = null;
         }
     }

     /** Stop looking and forget the services still waiting to be resolved. */
    public final void stop() {
         NsdDiscoveryListener session = listener;
         if (session == null) return;
         // Clearing the listener first stops resolveNext from taking further services.
         listener = null;
         foundName = null;
         pendingServices.clear();
         try {
             // Any exception here is ignored; the session has already been forgotten.
             nsdManager.stopServiceDiscovery(session);
         } catch (Exception ignored) {
             // ignored
         }
    }
}
