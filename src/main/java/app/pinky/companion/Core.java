package app.pinky.companion;

import android.content.ContextWrapper;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The bridge between the companion app and the `pinkycore` native library.
 * What it does:
 *
 *   - checks that the APK has the core library for this phone at all, and says so before
 *     the app tries to start it
 *   - loads that library (System.loadLibrary("pinkycore"))
 *   - starts the core with file paths and app details
 *   - starts the core only once, even if the service is created more than one time.
 */
public final class Core
{
    /**
     * start is synchronized on this one object, so calls through it run one at a time.
     */
    public static final Core instance = new Core();

    public static volatile boolean started = false;

    /**
     * Cached result of the ABI check.
     */
    public static volatile Boolean abiCheck = null;

    public static volatile String error = null;

    /**
     * Makes sure core starts only once.
     */
    public synchronized void start(PinkyAccessibilityService accessibilityService)
    {
        // The flag is set before any work. Later calls return at once, even after a failed start,
        // so nothing is retried while the process lives.
        if (!started) {
            started = true;
        } else { return; }
        // This is checked before loadLibrary, so a missing library gives a readable error instead
        // of a link failure.
        if (!hasArm64Core(accessibilityService)) {
            error = "the core library is missing: Pinky runs tasks on the phone only on 64-bit ARM phones";
            Log.e("PinkyCore", "core did not start: " + error);
            return;
        }
        String workerError;
        try {
            System.loadLibrary("pinkycore");
            workerError = nativeStart(accessibilityService.getFilesDir().getAbsolutePath(), accessibilityService.getPackageName(), "pinky_companion", "pinky_core");
        }
        /* if the library cannot be loaded, say why instead of crashing
           the app. */
        catch (UnsatisfiedLinkError e) {
            workerError = "the core library is missing: " + e;
        }

        // An empty string means success. Any other text is the error.
        if (workerError.length() > 0) {
            error = workerError;
            Log.e("PinkyCore", "core did not start: " + workerError);
        }
        else {
            Log.i("PinkyCore", "core started");
        }
    }

    /**
     * asks the installed APK (zip) which native libraries it HAS CORE FOR,
     * and turns that into 1 unique verdict: true if this phone can run the core
     */
    public static boolean hasArm64Core(ContextWrapper contextWrapper)
    {
        List<String> abis = Collections.emptyList();
        Boolean cached = abiCheck;
        // Racing callers may each scan the APK, but they reach the same result.
        if (cached != null) { return cached; }

        boolean result;
        try (ZipFile zipFile = new ZipFile(contextWrapper.getApplicationInfo().sourceDir)) {
            List<String> contents = new ArrayList<>();
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                contents.add(entries.nextElement().getName());
            }

            // "lib/<abi>/<file>" entries name the ABIs the APK has libraries for
            Set<String> availableAbis = new LinkedHashSet<>();
            for (String entry : contents) {
                // Keeping trailing empty parts gives "lib/arm64-v8a/" three parts too.
                // "lib/x86/sub/a.so" has four parts and is skipped.
                String[] parts = entry.split("/", -1);
                if (parts.length == 3 && "lib".equals(parts[0])) {
                    availableAbis.add(parts[1]);
                }
            }

            result = false;
            // The core file alone is not enough. The phone's first listed ABI that the APK covers
            // must be arm64-v8a. If the phone lists [x86_64, arm64-v8a] and the APK holds
            // libraries for both, x86_64 is picked and the result is false.
            if (contents.contains("lib/arm64-v8a/libpinkycore.so")) {
                abis = Arrays.asList(Build.SUPPORTED_ABIS);
                // the first ABI of the phone that the APK has libraries for
                String picked = null;
                for (String abi : abis) {
                    if (availableAbis.contains(abi)) {
                        picked = abi;
                        break;
                    }
                }
                result = "arm64-v8a".equals(picked);
            }
        }
        catch (Exception e) {
            Log.w("PinkyCore", "could not read the APK's libraries", e);
            // An unreadable APK counts as having no core, and that result is cached too.
            result = false;
        }

        abiCheck = result;
        if (!result) {
            Log.i("PinkyCore", "no core for this phone (" + String.join(", ", Build.SUPPORTED_ABIS) + ")");
        }
        return result;
    }

    /* implemented in the native library. Returns "" on success, otherwise
       the error text. */
    private static native String nativeStart(String filesDir, String packageName, String component, String coreName);
}
