/*
 * Stand-in for the phone's local (Unix-domain) socket namespace, shared by ShadowLocalSocket,
 * ShadowLocalServerSocket and StandInCore. Android names a socket in the ABSTRACT namespace
 * ("pinky_core", "pinky_companion"); Java has no abstract names, so each name becomes a socket
 * file in one folder on this machine: the system property pinky.sockets.dir, or else
 * <java.io.tmpdir>/pinky-sockets-<pid>. Another program on this machine reaches "pinky_companion"
 * at <that folder>/pinky_companion, the way adb forwards a computer's connection to the phone.
 * Never an IP address.
 */
package app.pinky.host;

import android.net.LocalSocketAddress;

import org.robolectric.RuntimeEnvironment;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class LocalSockets {
    public static final String DIR_PROPERTY = "pinky.sockets.dir";

    /** Socket files of clients opened in this JVM: a peer bound to one of them is the app itself. */
    static final Set<Path> IN_JVM_CLIENTS = ConcurrentHashMap.newKeySet();
    /** Socket files this JVM listens on. */
    static final Set<Path> LISTENING = ConcurrentHashMap.newKeySet();
    /** Sockets and servers the app opened, closed together when a new test (a new app process) begins. */
    static final Set<Closeable> OPEN = ConcurrentHashMap.newKeySet();

    private static Path dir;
    /** The Application of the test (the app process) that opened what is in OPEN. */
    private static Object process;

    private LocalSockets() {}

    /** The folder that holds the socket files, created on first use. */
    public static synchronized Path dir() throws IOException {
        if (dir == null) {
            String set = System.getProperty(DIR_PROPERTY, "");
            Path d = set.isEmpty()
                    ? Paths.get(System.getProperty("java.io.tmpdir"), "pinky-sockets-" + ProcessHandle.current().pid())
                    : Paths.get(set);
            dir = Files.createDirectories(d.toAbsolutePath());
        }
        return dir;
    }

    /** The socket file for an abstract name, e.g. pathFor("pinky_companion"). */
    public static Path pathFor(String abstractName) throws IOException {
        return pathFor(new LocalSocketAddress(abstractName));
    }

    static Path pathFor(LocalSocketAddress a) throws IOException {
        switch (a.getNamespace()) {
            case FILESYSTEM: return Paths.get(a.getName()).toAbsolutePath();
            case RESERVED: return dir().resolve("reserved." + a.getName());
            default: return dir().resolve(a.getName());
        }
    }

    static UnixDomainSocketAddress address(Path p) throws IOException {
        // sun_path holds 108 bytes with the terminating zero.
        if (p.toString().getBytes(StandardCharsets.UTF_8).length > 107) {
            throw new IOException("socket path too long (set -D" + DIR_PROPERTY + " shorter): " + p);
        }
        return UnixDomainSocketAddress.of(p);
    }

    /** A client channel connected to path, bound first to a fresh file so servers here know it. */
    static SocketChannel connect(Path path) throws IOException {
        SocketChannel c = SocketChannel.open(StandardProtocolFamily.UNIX);
        Path me = dir().resolve(".c-" + UUID.randomUUID().toString().substring(0, 13));
        try {
            c.bind(address(me));
            IN_JVM_CLIENTS.add(me);
            c.connect(address(path));
            return c;
        } catch (IOException e) {
            c.close();
            forget(me);
            // The message Android gives for a name nobody listens on.
            throw new IOException("Connection refused", e);
        }
    }

    /** Binds a listening channel at path; a name that is in use fails as on Android. */
    static ServerSocketChannel listen(Path path) throws IOException {
        if (LISTENING.contains(path)) throw new IOException("Address already in use");
        if (Files.exists(path)) {
            // A file left by another JVM: in use if someone answers, else stale.
            boolean live;
            try (SocketChannel probe = SocketChannel.open(address(path))) {
                live = true;
            } catch (IOException refused) {
                live = false;
            }
            if (live) throw new IOException("Address already in use");
            Files.deleteIfExists(path);
        }
        ServerSocketChannel s = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        try {
            s.bind(address(path), 50);
        } catch (IOException e) {
            s.close();
            throw e;
        }
        LISTENING.add(path);
        return s;
    }

    /** The path a peer bound to, or "" when it did not bind. */
    static Path peerPath(SocketChannel c) {
        try {
            return ((UnixDomainSocketAddress) c.getRemoteAddress()).getPath();
        } catch (IOException | RuntimeException e) {
            return Paths.get("");
        }
    }

    static void forget(Path p) {
        if (p == null) return;
        IN_JVM_CLIENTS.remove(p);
        LISTENING.remove(p);
        try {
            Files.deleteIfExists(p);
        } catch (IOException ignored) {
        }
    }

    /** Robolectric does not reset custom shadows: a new Application means a new test, whose
     *  process does not inherit the last one's sockets, so those are closed. */
    static void sameProcess() {
        // The app is read before the lock: a subscriber reconnecting from the last test must not
        // hold this lock while Robolectric creates the next Application.
        Object app = RuntimeEnvironment.getApplication();
        synchronized (LocalSockets.class) {
            if (app != process) {
                closeAll();
                process = app;
            }
        }
    }

    /** Closes every socket and server the app opened. */
    public static void closeAll() {
        for (Closeable c : OPEN.toArray(new Closeable[0])) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
        OPEN.clear();
    }

    // Channels.newInputStream/newOutputStream share one lock, so a blocked read would stall a
    // write from another thread; these wrappers call the channel directly.
    static InputStream in(SocketChannel c, Closeable owner) {
        return new InputStream() {
            @Override public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) == 1 ? one[0] & 0xff : -1;
            }
            @Override public int read(byte[] b, int off, int len) throws IOException {
                if (len == 0) return 0;
                return c.read(ByteBuffer.wrap(b, off, len));
            }
            @Override public void close() throws IOException {
                owner.close();
            }
        };
    }

    static OutputStream out(SocketChannel c, Closeable owner) {
        return new OutputStream() {
            @Override public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }
            @Override public void write(byte[] b, int off, int len) throws IOException {
                ByteBuffer buf = ByteBuffer.wrap(b, off, len);
                while (buf.hasRemaining()) c.write(buf);
            }
            @Override public void close() throws IOException {
                owner.close();
            }
        };
    }
}
