/*
 * Stand-in for the phone's installed APK. Robolectric installs the app as its resource APK
 * (target/aapt/resources.ap_), which has no native libraries. HostPhone.install(context) points
 * the app's ApplicationInfo (and the PackageManager's copy) at a copy of that APK holding the
 * entry lib/arm64-v8a/libpinkycore.so, as the phone's APK does, so Core.hasArm64Core answers true
 * through its own code. The entry's bytes are a note, not a library: nothing loads it here
 * (ShadowCore stands in for the library). ShadowArm64SystemProperties supplies the 64-bit Arm ABIs.
 * Call it at the start of every test (and of the start run), before the accessibility service or
 * an activity asks Core. A new Application is a new app process: the first call for it also
 * closes the sockets the last test left open, stops its stand-in core and clears Core's static
 * fields (Robolectric keeps the app's statics between tests and does not reset custom shadows).
 */
package app.pinky.host;

import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.app.Activity;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Enumeration;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public final class HostPhone {
    public static final String CORE_ENTRY = "lib/arm64-v8a/libpinkycore.so";

    private static Object installedFor;
    /** The service the last test turned on; a new process has none running. */
    private static AccessibilityService lastService;

    private HostPhone() {}

    /** Makes the installed APK hold the core's library entry; returns the APK's path. */
    public static synchronized String install(Context context) {
        Context app = context.getApplicationContext();
        if (app != installedFor) {
            if (lastService != null) {
                try {
                    lastService.onDestroy();
                } catch (RuntimeException ignored) {
                }
                lastService = null;
            }
            LocalSockets.sameProcess();
            ShadowCore.newProcess();
            installedFor = app;
        }
        ApplicationInfo ai = context.getApplicationInfo();
        String apk = withCoreEntry(ai.sourceDir);
        apply(ai, apk);
        PackageInfo pi = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        if (pi != null && pi.applicationInfo != null && pi.applicationInfo != ai) apply(pi.applicationInfo, apk);
        return apk;
    }

    /**
     * What the system does when the user turns the app's accessibility service on: the service is
     * created and connected (onServiceConnected, which Robolectric's setupService skips) and the
     * AccessibilityManager lists it as enabled (HostApplication installed the phone).
     */
    public static <S extends AccessibilityService> S turnOnService(Class<S> service) {
        Context app = RuntimeEnvironment.getApplication();
        ResolveInfo resolve = new ResolveInfo();
        resolve.serviceInfo = new ServiceInfo();
        resolve.serviceInfo.packageName = app.getPackageName();
        resolve.serviceInfo.name = service.getName();
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        ReflectionHelpers.setField(info, "mResolveInfo", resolve);
        shadowOf(app.getSystemService(AccessibilityManager.class))
                .setEnabledAccessibilityServiceList(Collections.singletonList(info));
        S s = Robolectric.setupService(service);
        ReflectionHelpers.callInstanceMethod(s, "onServiceConnected");
        lastService = s;
        return s;
    }

    /**
     * What the system tells a connected accessibility service when an activity's window opens: the
     * window list now has that window in front, and a window event.
     */
    public static void windowOpened(AccessibilityService service, Activity activity) {
        AccessibilityWindowInfo window = AccessibilityWindowInfo.obtain();
        shadowOf(window).setType(AccessibilityWindowInfo.TYPE_APPLICATION);
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        root.setPackageName(activity.getPackageName());
        shadowOf(window).setRoot(root);
        shadowOf(service).setWindows(Collections.singletonList(window));
        AccessibilityEvent e = new AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        e.setPackageName(activity.getPackageName());
        e.setClassName(activity.getClass().getName());
        e.setEventTime(android.os.SystemClock.uptimeMillis());
        e.getText().add(activity.getTitle());
        service.onAccessibilityEvent(e);
    }

    /** Runs the main looper until the condition holds or the time is up; returns the condition. */
    public static boolean idleUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    private static void apply(ApplicationInfo ai, String apk) {
        ai.sourceDir = apk;
        ai.publicSourceDir = apk;
        ai.primaryCpuAbi = "arm64-v8a";
    }

    /** source itself when it has the entry, else a copy of it with the entry added. */
    static synchronized String withCoreEntry(String source) {
        File src = new File(source);
        try (ZipFile zip = new ZipFile(src)) {
            if (zip.getEntry(CORE_ENTRY) != null) return source;
            File dir = new File(System.getProperty("java.io.tmpdir"), "pinky-phone-" + ProcessHandle.current().pid());
            File out = new File(dir, "installed-" + Integer.toHexString((source + src.lastModified()).hashCode()) + ".apk");
            if (out.isFile()) return out.getPath();
            Files.createDirectories(dir.toPath());
            File tmp = new File(dir, out.getName() + ".tmp");
            try (ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(tmp.toPath()))) {
                Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry e = entries.nextElement();
                    ZipEntry copy = new ZipEntry(e);
                    // Stored entries (resources.arsc) stay stored; deflated ones are recompressed.
                    if (e.getMethod() != ZipEntry.STORED) copy.setCompressedSize(-1);
                    zos.putNextEntry(copy);
                    try (InputStream in = zip.getInputStream(e)) {
                        in.transferTo(zos);
                    }
                    zos.closeEntry();
                }
                zos.putNextEntry(new ZipEntry(CORE_ENTRY));
                zos.write(("stand-in entry for libpinkycore.so; the core here is " + StandInCore.class.getName() + "\n")
                        .getBytes(StandardCharsets.UTF_8));
                zos.closeEntry();
            }
            Files.move(tmp.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
            dir.deleteOnExit(); // registered first, so deleted after the file
            out.deleteOnExit();
            return out.getPath();
        } catch (IOException e) {
            throw new IllegalStateException("could not make the installed APK from " + source, e);
        }
    }
}
