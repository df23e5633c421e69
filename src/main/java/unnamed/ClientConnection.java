/*
 * Wraps one accepted local socket client. Replies go out as newline-terminated UTF-8 lines through
 * a 64 KiB buffered stream. close ends the client's event subscription, shuts down and closes the
 * socket, unregisters the client from the server and clears it as the server's active client.
 * WorkRunnable kind 5 reads this client's lines and calls close in its finally block. Kind 7
 * writes events through sendLine, so writeLock keeps lines from different threads from
 * interleaving.
 */
package unnamed;

import android.net.LocalSocket;
import android.os.SystemClock;
import android.system.Os;
import android.system.OsConstants;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class ClientConnection {
    /**
     * Set by close; volatile so the reader loop on another thread sees it and stops.
     */
    public volatile boolean closed;
    public final LocalSocket socket;
    public final LocalControlServer server;
    public final boolean fromPhone;
    public final BufferedOutputStream output;
    /**
     * Event queue that feeds this client, or null; close stops it and then clears the field.
     */
    public volatile EventQueue subscriber;
    public volatile boolean readerClosed;
    public final Object writeLock;

    public ClientConnection(LocalSocket socket, LocalControlServer server, boolean fromPhone) throws IOException {
        this.socket = socket;
        this.server = server;
        this.fromPhone = fromPhone;
        this.output = new BufferedOutputStream(socket.getOutputStream(), 65536);
        this.writeLock = new Object();
    }

    public final void close() {
        // Repeat calls return at once, so the reader loop's finally block and other callers can
        // both call close.
        if (this.closed) {
            return;
        }
        this.closed = true;
        EventQueue eventQueue = this.subscriber;
        if (eventQueue != null) {
            // Unregister the queue from the dispatcher, then mark it stopped and interrupt its
            // thread so a pump blocked in poll wakes up and exits.
            this.server.service.eventDispatcher.subscribers.remove(eventQueue);
            eventQueue.stopped = true;
            Thread thread = eventQueue.thread;
            if (thread != null) {
                thread.interrupt();
            }
        }
        this.subscriber = null;
        try {
            // Shutting down both directions unblocks a thread waiting in readLine on this socket;
            // errors are ignored because the socket is closed next anyway.
            Os.shutdown(this.socket.getFileDescriptor(), OsConstants.SHUT_RDWR);
        } catch (Exception e) {
        }
        CompanionUtils.closeQuietly(this.socket);
        LocalControlServer localControlServer = this.server;
        // Activity time is updated only if this connection was still registered and
        // fromPhone is false.
        if (localControlServer.clients.remove(this) && !this.fromPhone) {
            ElapsedClock.lastActivityRealtime = SystemClock.elapsedRealtime();
        }
        // Under the server lock, drop this client if it is the active one and reset caller to
        // empty, then update the server's origin.
        synchronized (localControlServer.lock) {
            if (localControlServer.activeClient == this) {
                localControlServer.activeClient = null;
                localControlServer.caller = "";
            }
            LocalControlServer.updateOrigin(localControlServer, null, null, 3);
        }
    }

    public final void sendLine(String line) throws IOException {
        byte[] bytes = line.getBytes(StandardCharsets.UTF_8);
        synchronized (this.writeLock) {
            this.output.write(bytes);
            // Byte 10 is the newline that ends each line; flush sends it at once instead of
            // waiting for the 64 KiB buffer to fill.
            this.output.write(10);
            this.output.flush();
        }
    }
}
