/*
 * Stand-in for the app's release server: the update feed and the release download, which the app
 * fetches over https from github.com (CompanionUtils.fetchLatestRelease / downloadRelease), and
 * which redirect to release-assets.githubusercontent.com as the real ones do. start() serves them
 * from this machine: a JDK HttpsServer on the loopback address, port 443, with a self-signed
 * certificate for those names made at run time by the JDK's keytool, and
 *  - points the names at the loopback address for this JVM: it writes the hosts file named by the
 *    system property jdk.net.hosts.file, which the JVM must get at its start (pom.xml's argLine),
 *    since the JDK reads that property once, before the first name lookup;
 *  - makes this JVM trust that certificate: HttpsURLConnection.setDefaultSSLSocketFactory (and,
 *    for the test that starts it, takes out the Conscrypt provider Robolectric puts first, under
 *    which the JDK's own https cannot start).
 * It serves latest.json (the feed's shape: version, notes, assets.android-arm64 {url,
 * version_code, sha256, size}) and the APK it names (a small zip; the feed gives its size and
 * SHA-256). Tests may change feed, apk and downloadRedirect before the app asks; reset() puts the
 * release back. HostApplication points the names here at every app start, before any lookup (so
 * no lookup is ever cached as failed); stop() closes the port, so a later fetch in this JVM finds
 * no server (as offline), never the network.
 */
package app.pinky.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

public final class ReleaseServer {
    public static final String[] NAMES = {"github.com", "objects.githubusercontent.com", "release-assets.githubusercontent.com"};
    public static final String REPO = "/author/pinky/releases";
    public static final String FEED_URL = "https://github.com" + REPO + "/latest/download/latest.json";
    public static final String VERSION = "2026.1201.1";
    public static final int VERSION_CODE = 1760;
    public static final String APK_URL = "https://github.com" + REPO + "/download/v" + VERSION + "/pinky-android.apk";
    static final String ASSETS = "https://release-assets.githubusercontent.com/stand-in/";
    private static final char[] PASSWORD = "stand-in".toCharArray();

    /** The feed as served; a test may change it. */
    public static volatile JSONObject feed;
    /** The APK as served. */
    public static volatile byte[] apk;
    /** Where github.com sends the APK's URL (the release host by default). */
    public static volatile String downloadRedirect;
    /** How many requests were served, by path. */
    public static final java.util.Map<String, Integer> hits = new java.util.concurrent.ConcurrentHashMap<>();

    private static HttpsServer server;

    private ReleaseServer() {}

    /** Serves the release on port 443 and points the names here; the release is reset. */
    public static synchronized void start() throws Exception {
        reset();
        // Robolectric puts Conscrypt first among the providers for each test (unless the test
        // says @ConscryptMode(OFF)); the JDK's own https cannot start under it, so it goes for
        // this test. Robolectric sets the providers again for the next one.
        Security.removeProvider("Conscrypt");
        if (server != null) return;
        File dir = hostsFile().getParentFile();
        KeyStore keys = keyStore(new File(dir, "release-server.p12"));
        pointNames();
        // The JDK's own TLS, whatever providers the sandbox adds.
        SSLContext serverSide = SSLContext.getInstance("TLS", "SunJSSE");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keys, PASSWORD);
        serverSide.init(kmf.getKeyManagers(), null, null);
        KeyStore trusted = KeyStore.getInstance("PKCS12", "SUN");
        trusted.load(null, null);
        Certificate cert = keys.getCertificate("release");
        trusted.setCertificateEntry("release", cert);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        tmf.init(trusted);
        SSLContext clientSide = SSLContext.getInstance("TLS", "SunJSSE");
        clientSide.init(null, tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(clientSide.getSocketFactory());

        InetSocketAddress at = new InetSocketAddress(InetAddress.getLoopbackAddress(), 443);
        HttpsServer s = null;
        long until = System.currentTimeMillis() + 15_000;
        while (s == null) {
            try {
                s = HttpsServer.create(at, 16);
            } catch (BindException busy) {
                // Port 443 needs root (or CAP_NET_BIND_SERVICE) here; a run as another user cannot serve it.
                if (String.valueOf(busy.getMessage()).contains("Permission denied")) throw busy;
                // Another test run on this machine serves it just now: wait for the port.
                if (System.currentTimeMillis() > until) throw new BindException("port 443 stays in use: " + busy.getMessage());
                Thread.sleep(200);
            }
        }
        s.setHttpsConfigurator(new HttpsConfigurator(serverSide));
        s.createContext("/", ReleaseServer::serve);
        s.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "release-server");
            t.setDaemon(true);
            return t;
        }));
        s.start();
        server = s;
    }

    /** Closes the port; the names still point here, so a fetch finds no server (as offline). */
    public static synchronized void stop() throws IOException {
        if (server == null) return;
        server.stop(0);
        server = null;
    }

    /** The release as published: the APK and a feed that names it with its size and SHA-256. */
    public static synchronized void reset() throws Exception {
        apk = apkBytes();
        feed = new JSONObject()
                .put("version", VERSION)
                .put("notes", "Stand-in release")
                .put("assets", new JSONObject().put("android-arm64", new JSONObject()
                        .put("url", APK_URL)
                        .put("version_code", VERSION_CODE)
                        .put("sha256", sha256(apk))
                        .put("size", apk.length)));
        downloadRedirect = ASSETS + "pinky-android.apk";
        hits.clear();
    }

    /** The feed's android-arm64 asset, to change in a test. */
    public static JSONObject asset() throws JSONException {
        return feed.getJSONObject("assets").getJSONObject("android-arm64");
    }

    public static String sha256(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }

    private static void serve(HttpExchange x) throws IOException {
        try {
            String host = String.valueOf(x.getRequestHeaders().getFirst("Host")).replaceFirst(":443$", "");
            String path = x.getRequestURI().getRawPath();
            hits.merge(path, 1, Integer::sum);
            if (host.equals("github.com") && path.equals(REPO + "/latest/download/latest.json")) {
                redirect(x, ASSETS + "latest.json");
            } else if (host.equals("github.com") && path.startsWith(REPO + "/download/") && path.endsWith("/pinky-android.apk")) {
                redirect(x, downloadRedirect);
            } else if (host.equals("release-assets.githubusercontent.com") && path.equals("/stand-in/latest.json")) {
                send(x, 200, "application/json", feed.toString().getBytes(StandardCharsets.UTF_8));
            } else if (host.equals("release-assets.githubusercontent.com") && path.equals("/stand-in/pinky-android.apk")) {
                send(x, 200, "application/vnd.android.package-archive", apk);
            } else {
                send(x, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            x.close();
        }
    }

    private static void redirect(HttpExchange x, String to) throws IOException {
        x.getResponseHeaders().set("Location", to);
        x.sendResponseHeaders(302, -1);
    }

    private static void send(HttpExchange x, int status, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, body.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(body);
        }
    }

    /** A small APK-shaped zip, the same bytes every time. */
    static byte[] apkBytes() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : new String[] {"AndroidManifest.xml", "classes.dex"}) {
                ZipEntry e = new ZipEntry(name);
                e.setTime(0L);
                zip.putNextEntry(e);
                zip.write(("stand-in release " + VERSION + ": " + name + "\n").getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    static File hostsFile() {
        String p = System.getProperty("jdk.net.hosts.file");
        if (p == null || p.isEmpty()) {
            throw new IllegalStateException("the JVM was started without -Djdk.net.hosts.file=FILE (pom.xml's argLine):"
                    + " the release server cannot point github.com at this machine");
        }
        return new File(p).getAbsoluteFile();
    }

    private static boolean pointed;

    /**
     * Writes the hosts file once per JVM: this machine's own entries, and the release names on the
     * loopback address.
     */
    static synchronized void pointNames() throws IOException {
        if (pointed) return;
        writeHosts();
        for (String name : NAMES) {
            if (!InetAddress.getByName(name).isLoopbackAddress()) {
                throw new IllegalStateException(name + " does not resolve to this machine: jdk.net.hosts.file must be set at the JVM's start");
            }
        }
        pointed = true;
    }

    private static void writeHosts() throws IOException {
        File f = hostsFile();
        StringBuilder text = new StringBuilder();
        Path system = Paths.get("/etc/hosts");
        if (Files.isReadable(system)) text.append(new String(Files.readAllBytes(system), StandardCharsets.UTF_8)).append('\n');
        text.append(InetAddress.getLoopbackAddress().getHostAddress()).append(' ').append(String.join(" ", NAMES)).append('\n');
        Files.createDirectories(f.getParentFile().toPath());
        Path tmp = Files.createTempFile(f.getParentFile().toPath(), "hosts", ".tmp");
        Files.write(tmp, text.toString().getBytes(StandardCharsets.UTF_8));
        Files.move(tmp, f.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING, java.nio.file.StandardCopyOption.ATOMIC_MOVE);
    }

    /** The certificate for the names, made once per build folder with the JDK's keytool. */
    static KeyStore keyStore(File file) throws Exception {
        if (!file.isFile()) {
            File tmp = new File(file.getPath() + "." + ProcessHandle.current().pid());
            tmp.delete();
            StringBuilder san = new StringBuilder();
            for (String n : NAMES) san.append(san.length() == 0 ? "SAN=" : ",").append("dns:").append(n);
            String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "release", "-keyalg", "EC", "-groupname", "secp256r1",
                    "-dname", "CN=github.com", "-ext", san.toString(), "-validity", "3650", "-storetype", "PKCS12",
                    "-keystore", tmp.getPath(), "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD))
                    .redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0) throw new IOException("keytool failed: " + out);
            Files.move(tmp.toPath(), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = new FileInputStream(file)) {
            ks.load(in, PASSWORD);
        }
        return ks;
    }
}
