/*
 * Stand-in for the app process's start on the phone. Robolectric creates this Application for
 * every test and for the start (robolectric.properties names it; the app's manifest names no
 * Application class, so the app gets a plain Application on a phone): each one is a new app
 * process on a 64-bit Arm phone with the core's library in its APK (HostPhone) and the Android
 * Keystore (HostKeyStore), where the release server's names lead to this machine (ReleaseServer).
 * Robolectric keeps the last test's objects alive in the same JVM; a process's end would stop
 * their threads, so the activities the last process left open are destroyed first (their core
 * subscriptions close), as HostPhone ends the last service.
 */
package app.pinky.host;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.util.ReflectionHelpers;

public class HostApplication extends Application {
    private static final List<Activity> LIVE = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        for (Activity left : new ArrayList<>(LIVE)) {
            try {
                if (!left.isDestroyed()) ReflectionHelpers.callInstanceMethod(left, "performDestroy");
            } catch (RuntimeException ignored) {
            }
        }
        LIVE.clear();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity a, Bundle saved) { LIVE.add(a); }
            @Override public void onActivityStarted(Activity a) {}
            @Override public void onActivityResumed(Activity a) {}
            @Override public void onActivityPaused(Activity a) {}
            @Override public void onActivityStopped(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle out) {}
            @Override public void onActivityDestroyed(Activity a) { LIVE.remove(a); }
        });
        HostKeyStore.install();
        HostPhone.install(this);
        try {
            ReleaseServer.pointNames();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
