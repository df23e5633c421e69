/*
 * Stand-in for android.net.LocalServerSocket under Robolectric, which cannot bind local sockets
 * ("socket not created"). new LocalServerSocket("pinky_companion") listens on the Unix-domain
 * socket file LocalSockets.pathFor("pinky_companion"); a name already listened on fails with
 * "Address already in use", as on Android. accept() hands back a LocalSocket whose peer
 * credentials carry the app's own uid when the client was opened in this JVM, and uid 2000 (the
 * shell uid of adb) when the client is another program on this machine. Members replaced: the
 * name constructor, accept, getFileDescriptor, close (which also wakes a blocked accept).
 * A new Robolectric test is a new app process: what the last test left open is closed first
 * (LocalSockets.sameProcess), as a process exit would.
 */
package app.pinky.host;

import android.net.Credentials;
import android.net.LocalServerSocket;
import android.net.LocalSocket;

import java.io.Closeable;
import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Path;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(LocalServerSocket.class)
public class ShadowLocalServerSocket implements Closeable {
    /** Test hook: the uid the next accepted peer reports instead (used once), e.g. 0 for root or an app's uid. */
    public static volatile Integer nextPeerUid;

    private ServerSocketChannel channel;
    private Path path;
    // Os.shutdown gets this; under Robolectric Os.shutdown is a no-op, and close() wakes accept().
    private final FileDescriptor fd = new FileDescriptor();

    @Implementation
    protected void __constructor__(String name) throws IOException {
        LocalSockets.sameProcess();
        path = LocalSockets.pathFor(name);
        channel = LocalSockets.listen(path);
        LocalSockets.OPEN.add(this);
    }

    @Implementation
    protected LocalSocket accept() throws IOException {
        // Blocks; close() from another thread makes it throw AsynchronousCloseException.
        SocketChannel c = channel.accept();
        boolean inJvm = LocalSockets.IN_JVM_CLIENTS.contains(LocalSockets.peerPath(c));
        LocalSocket s = new LocalSocket();
        ShadowLocalSocket shadow = Shadow.extract(s);
        Integer uid = nextPeerUid;
        nextPeerUid = null;
        shadow.attach(c, uid != null ? new Credentials(0, uid, uid) : inJvm ? ShadowLocalSocket.own() : ShadowLocalSocket.shell());
        return s;
    }

    @Implementation
    protected FileDescriptor getFileDescriptor() {
        return fd;
    }

    @Implementation
    @Override
    public void close() throws IOException {
        LocalSockets.OPEN.remove(this);
        if (channel != null && channel.isOpen()) {
            channel.close();
            LocalSockets.forget(path);
        }
    }
}
