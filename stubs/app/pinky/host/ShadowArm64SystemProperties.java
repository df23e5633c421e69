/*
 * Stand-in for a 64-bit Arm phone's CPU properties. Robolectric's android-all describes a 32-bit
 * armeabi-v7a device; this shadow of SystemProperties (it replaces Robolectric's own, which it
 * extends) answers the ro.product.cpu.* keys as an arm64-v8a phone does, so Build.SUPPORTED_ABIS
 * is [arm64-v8a, armeabi-v7a, armeabi] in every test, also after Robolectric re-reads Build.
 * Everything else comes from Robolectric's build properties.
 */
package app.pinky.host;

import android.os.SystemProperties;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSystemProperties;

@Implements(value = SystemProperties.class, isInAndroidSdk = false)
public class ShadowArm64SystemProperties extends ShadowSystemProperties {
    static final Map<String, String> ABI = new HashMap<>();

    static {
        ABI.put("ro.product.cpu.abi", "arm64-v8a");
        ABI.put("ro.product.cpu.abilist", "arm64-v8a,armeabi-v7a,armeabi");
        ABI.put("ro.product.cpu.abilist64", "arm64-v8a");
        ABI.put("ro.product.cpu.abilist32", "armeabi-v7a,armeabi");
    }

    // Both overloads are declared here so neither falls through to the base shadow unchanged.
    @Implementation
    protected static String native_get(String key) {
        return native_get(key, "");
    }

    @Implementation
    protected static String native_get(String key, String def) {
        String v = ABI.get(key);
        return v != null ? v : ShadowSystemProperties.native_get(key, def);
    }
}
