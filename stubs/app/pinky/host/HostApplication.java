/*
 * Stand-in for the app process's start on the phone. Robolectric creates this Application for
 * every test and for the start (robolectric.properties names it; the app's manifest names no
 * Application class, so the app gets a plain Application on a phone): each one is a new app
 * process on a 64-bit Arm phone with the core's library in its APK (HostPhone) and the Android
 * Keystore (HostKeyStore), where the release server's names lead to this machine (ReleaseServer).
 */
package app.pinky.host;

import android.app.Application;

public class HostApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        HostKeyStore.install();
        HostPhone.install(this);
        try {
            ReleaseServer.pointNames();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
