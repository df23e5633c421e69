/*
 * Stand-in for the native method of app.pinky.companion.Core, which lives in libpinkycore (not
 * in the tree, not rebuilt). Core.start loads the library (a no-op in Robolectric) and calls
 * nativeStart(filesDir, packageName, "pinky_companion", "pinky_core"); here that starts
 * StandInCore in this JVM, serving the core's socket. Core itself is not changed.
 * Each Robolectric test is a new app process, but Robolectric keeps the app's static fields and
 * does not reset custom shadows; HostPhone.install therefore stops the last test's core and clears
 * Core's per-process fields (started, abiCheck, error) through newProcess().
 */
package app.pinky.host;

import java.io.File;
import java.lang.reflect.Field;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "app.pinky.companion.Core", isInAndroidSdk = false)
public class ShadowCore {
    @Implementation
    protected static String nativeStart(String filesDir, String packageName, String component, String coreName) {
        return StandInCore.start(new File(filesDir), packageName, component, coreName);
    }

    /** What a process exit would do: the core stops, Core's static fields start over. */
    static void newProcess() {
        StandInCore.stopCurrent();
        clearCoreFields(ShadowCore.class.getClassLoader());
    }

    /** Sets Core.started=false, Core.abiCheck=null and Core.error=null, if Core is there. */
    static void clearCoreFields(ClassLoader loader) {
        try {
            Class<?> core = Class.forName("app.pinky.companion.Core", false, loader);
            set(core, "started", false);
            set(core, "abiCheck", null);
            set(core, "error", null);
        } catch (ClassNotFoundException ignored) {
        }
    }

    private static void set(Class<?> c, String name, Object value) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException ignored) {
        }
    }
}
