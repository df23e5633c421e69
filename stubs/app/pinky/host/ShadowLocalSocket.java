/*
 * Stand-in for android.net.LocalSocket under Robolectric, which has no working local sockets
 * ("socket not created"). The socket is a real Unix-domain SocketChannel on this machine; an
 * ABSTRACT name maps to a file in LocalSockets.dir(). Only the members the app calls are replaced
 * (connect, getInputStream, getOutputStream, getPeerCredentials, getFileDescriptor, close); the
 * real constructors stay, as they open nothing. Closing from another thread wakes a blocked read.
 * Peer credentials: a client opened in this JVM is the app itself (Process.myUid()); a peer that
 * is another program on this machine reports uid 2000, the shell uid adb connections carry.
 */
package app.pinky.host;

import android.net.Credentials;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Process;

import java.io.Closeable;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.SocketChannel;
import java.nio.file.Path;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocalSocket.class)
public class ShadowLocalSocket implements Closeable {
    private SocketChannel channel;
    private Path boundPath;
    private Credentials peer;
    private InputStream in;
    private OutputStream out;
    private volatile boolean closed;
    // Os.shutdown gets this; under Robolectric Os.shutdown is a no-op, and close() does the work.
    private final FileDescriptor fd = new FileDescriptor();

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        synchronized (this) {
            if (closed) throw new IOException("socket closed");
            if (channel != null) throw new IOException("already connected");
        }
        LocalSockets.sameProcess();
        Path target = LocalSockets.pathFor(endpoint);
        SocketChannel c = LocalSockets.connect(target);
        boundPath = ((UnixDomainSocketAddress) c.getLocalAddress()).getPath();
        attach(c, LocalSockets.LISTENING.contains(target) ? own() : shell());
    }

    /** Called by ShadowLocalServerSocket.accept for the server's end of a connection. */
    synchronized void attach(SocketChannel c, Credentials credentials) {
        channel = c;
        peer = credentials;
        in = LocalSockets.in(c, this);
        out = LocalSockets.out(c, this);
        LocalSockets.OPEN.add(this);
    }

    static Credentials own() {
        return new Credentials(Process.myPid(), Process.myUid(), Process.myUid());
    }

    static Credentials shell() {
        return new Credentials(0, 2000, 2000);
    }

    private synchronized SocketChannel open() throws IOException {
        if (closed) throw new IOException("socket closed");
        if (channel == null) throw new IOException("socket not created");
        return channel;
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        open();
        return in;
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        open();
        return out;
    }

    @Implementation
    protected Credentials getPeerCredentials() throws IOException {
        open();
        return peer;
    }

    @Implementation
    protected FileDescriptor getFileDescriptor() {
        return fd;
    }

    /** Closing wakes a thread blocked reading this socket (it gets an IOException). */
    @Implementation
    @Override
    public void close() throws IOException {
        SocketChannel c;
        synchronized (this) {
            if (closed) return;
            closed = true;
            c = channel;
        }
        LocalSockets.OPEN.remove(this);
        LocalSockets.forget(boundPath);
        if (c != null) c.close();
    }
}
