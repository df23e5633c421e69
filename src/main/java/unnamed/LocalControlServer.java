/*
 * Accepts local-socket control connections and tracks which client currently drives the service.
 * handleConnection checks the peer uid, adds each accepted socket to the clients set as a
 * ClientConnection, and starts a daemon thread for it. computeOrigin works out the controlling
 * side from activeClient, or from remote subscribers that lack the claim command. updateOrigin
 * sends claim events through the service's event dispatcher when that origin changes or a client
 * is displaced. stop closes the listening socket, every client and the request handler's pool.
 */
package unnamed;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.os.SystemClock;
import android.system.Os;
import android.system.OsConstants;
import android.util.Log;

import app.pinky.companion.PinkyAccessibilityService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;

public final class LocalControlServer {
    /**
     * Written once to a rejected peer as a single newline-terminated JSON error line before its
     * socket is closed.
     */
    public static final byte[] REJECT_BYTES;
    public ClientConnection activeClient;
    public final CopyOnWriteArraySet clients;
    public Origin lastOrigin;
    /**
     * Starts empty and is put into the Origin reported for the active client.
     */
    public String caller;
    public final Object lock;
    public final RequestHandler requestHandler;
    public final PinkyAccessibilityService service;
    /**
     * These fields are volatile, so writes made by stop are visible to threads that read them.
     */
    public volatile LocalServerSocket serverSocket;
    public volatile boolean running;

    static {
        byte[] bytes = "{\"ok\":false,\"error\":{\"code\":\"forbidden\",\"message\":\"only adb may connect\"}}\n".getBytes(StandardCharsets.UTF_8);
        REJECT_BYTES = bytes;
    }

    public LocalControlServer(PinkyAccessibilityService service) {
        this.service = service;
        this.requestHandler = new RequestHandler(service, this);
        this.clients = new CopyOnWriteArraySet<>();
        this.lock = new Object();
        this.caller = "";
    }

    /**
     * Bit 1 of omitMask drops the first connection and bit 2 drops the second, as for omitted arguments.
     */
    public static void updateOrigin(LocalControlServer server, ClientConnection requester, ClientConnection displaced, int omitMask) {
        if ((omitMask & 1) != 0) {
            requester = null;
        }
        if ((omitMask & 2) != 0) {
            displaced = null;
        }
        // The origin is recomputed with no exclusion and compared by equalsNullSafe with the last
        // one sent.
        Origin origin = server.computeOrigin(null);
        // If the origin is unchanged and no client was displaced, only the requester's subscriber,
        // if it has one, is sent the current origin with flag value 4. Otherwise lastOrigin is
        // updated and a delivery with flag value 2 goes out, carrying the displaced client's
        // subscriber when there is one.
        if (CompanionUtils.equalsNullSafe(origin, server.lastOrigin) && displaced == null) {
            if (requester != null) {
                EventQueue queue = requester.subscriber;
                if (queue != null) {
                    EventDispatcher.deliverClaim(server.service.eventDispatcher, origin, queue, null, 4);
                }
            }
            return;
        }
        server.lastOrigin = origin;
        EventDispatcher.deliverClaim(server.service.eventDispatcher, origin, null, displaced != null ? displaced.subscriber : null, 2);
    }

    public final void handleConnection(LocalSocket socket) throws IOException {
        // uid stays -1 if the credentials cannot be read, and -1 fails the check below, so such a
        // peer is rejected.
        int uid = -1;
        try {
            uid = socket.getPeerCredentials().getUid();
        } catch (IOException unused) {
        }
        // Only the shell (adb), root or this app itself may connect.
        if (uid != 2000 && uid != 0 && uid != android.os.Process.myUid()) {
            Log.w("PinkyServer", "rejected a connection from uid " + uid);
            // The reject message is written on a best-effort basis: a write failure is ignored and
            // the socket is closed anyway.
            try {
                socket.getOutputStream().write(REJECT_BYTES);
            } catch (IOException unused2) {
            }
            CompanionUtils.closeQuietly(socket);
            return;
        }
        // fromPhone marks connections from this app's own uid. Only other peers update
        // lastActivityRealtime and are counted by countRemote.
        boolean fromPhone = uid == android.os.Process.myUid();
        ClientConnection connection = new ClientConnection(socket, this, fromPhone);
        this.clients.add(connection);
        if (!fromPhone) {
            ElapsedClock.lastActivityRealtime = SystemClock.elapsedRealtime();
        }
        // Each accepted client gets its own daemon thread, named pinky-conn, running WorkRunnable
        // kind 5 on the connection.
        Thread thread = new Thread(new WorkRunnable(5, connection), "pinky-conn");
        thread.setDaemon(true);
        thread.start();
    }

    public final int countRemote() {
        int count = 0;
        CopyOnWriteArraySet clients = this.clients;
        // An empty set returns 0 at once. Otherwise every client not from the phone is counted, so
        // two shell clients and one phone client give 2.
        if (clients != null && clients.isEmpty()) {
            return 0;
        }
        for (ClientConnection client : (CopyOnWriteArraySet<ClientConnection>) clients) {
            if (!client.fromPhone && ++count < 0) {
                throw new ArithmeticException("Count overflow has happened.");
            }
        }
        return count;
    }

    public final Origin computeOrigin(ClientConnection excluded) {
        ClientConnection active = this.activeClient;
        String computer = "computer";
        // An active client other than excluded takes precedence. Its origin is phone or computer
        // according to fromPhone, with the stored caller and a false flag.
        if (active != null && active != excluded) {
            return new Origin(active.fromPhone ? "phone" : computer, caller, false);
        }
        CopyOnWriteArraySet clients = this.clients;
        // Otherwise, a remote client with an open reader whose subscriber lacks the claim command
        // yields a computer origin with an empty caller and a true flag. If no client matches, the
        // result is null.
        if (clients == null || !clients.isEmpty()) {
            for (ClientConnection client : (CopyOnWriteArraySet<ClientConnection>) clients) {
                if (client != excluded && !client.fromPhone && !client.readerClosed) {
                    EventQueue queue = client.subscriber;
                    if (queue != null && !queue.allowedCommands.contains("claim")) {
                        return new Origin("computer", "", true);
                    }
                }
            }
        }
        return null;
    }

    public final void stop() {
        // running is cleared first. The descriptor is shut down before it is closed, and a failed
        // shutdown is ignored so the close still runs.
        this.running = false;
        LocalServerSocket localServerSocket = this.serverSocket;
        if (localServerSocket != null) {
            try {
                Os.shutdown(localServerSocket.getFileDescriptor(), OsConstants.SHUT_RDWR);
            } catch (Exception unused) {
            }
            CompanionUtils.closeQuietly(localServerSocket);
        }
        this.serverSocket = null;
        // CopyOnWriteArraySet iterates over a snapshot, so the set can change during these close
        // calls without disturbing the loop.
        for (ClientConnection client : (CopyOnWriteArraySet<ClientConnection>) this.clients) {
            client.close();
        }
        ((ExecutorService) this.requestHandler.pool).shutdownNow();
    }
}
