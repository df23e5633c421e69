/*
 * Shows a status screen that reports whether this package's accessibility service is enabled, plus
 * a version line that includes the current display id. Launch intents carrying "toast" or "notify"
 * extras produce a toast or a notification, and the two debug buttons and the input field are
 * wired to listener objects created with this activity. refreshStatus runs on every resume. Each
 * time, it runs one PingTask on a single background thread and, while the activity is resumed,
 * schedules another PingTask on the main thread after three seconds. Pausing cancels the scheduled
 * work and destroying the activity shuts the executor down.
 */
package app.pinky.companion;

import android.Manifest;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.ActionTextWatcher;
import unnamed.ClickListener;
import unnamed.CompanionUtils;
import unnamed.PingTask;

public final class MainActivity extends Activity {
    public TextView serviceView;
    public TextView socketView;
    public TextView echoView;
    public TextView versionView;

    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single thread means ping work submitted here runs one task at a time, in order, off the
     * main thread.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * This flag is true only between onResume and onPause, and it gates the delayed PingTask in
     * refreshStatus.
     */
    public boolean resumed;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        serviceView = (TextView) findViewById(R.id.status_service);
        socketView = (TextView) findViewById(R.id.status_socket);
        echoView = (TextView) findViewById(R.id.debug_echo);
        versionView = (TextView) findViewById(R.id.status_version);

        EditText input = findViewById(R.id.debug_input);
        input.addTextChangedListener(new ActionTextWatcher(1, this));
        ((Button) findViewById(R.id.debug_toast)).setOnClickListener(new ClickListener(this, 0));
        ((Button) findViewById(R.id.debug_notify)).setOnClickListener(new ClickListener(this, 1));

        // The launching intent is handled here; intents delivered later to the same instance
        // arrive through onNewIntent.
        handleIntent(getIntent());
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the newest intent rather than the one that first
        // launched the activity.
        setIntent(intent);
        handleIntent(intent);
    }

    public final void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String toast = intent.getStringExtra("toast");
        if (toast != null) {
            Toast.makeText(this, toast, Toast.LENGTH_SHORT).show();
        }
        String notify = intent.getStringExtra("notify");
        if (notify != null) {
            showNotification(notify);
        }
        // The extras are removed after handling, so a later handleIntent call on the same Intent
        // object neither toasts nor notifies again.
        intent.removeExtra("toast");
        intent.removeExtra("notify");
    }

    @Override
    public final void onResume() {
        super.onResume();
        resumed = true;
        refreshStatus();
    }

    @Override
    public final void onPause() {
        resumed = false;
        // Clearing the handler cancels the pending delayed PingTask, so no scheduled ping fires
        // while the activity is not in the foreground.
        handler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override
    public final void onDestroy() {
        // shutdownNow interrupts a running ping and discards any queued ones; the executor cannot
        // accept tasks afterwards.
        executor.shutdownNow();
        super.onDestroy();
    }

    public final void showNotification(String text) {
        // On Android 13 and later, posting requires the POST_NOTIFICATIONS runtime permission;
        // without it a toast is shown instead and nothing is posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, getString(R.string.notification_denied), Toast.LENGTH_SHORT).show();
            return;
        }
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager == null) {
            return;
        }
        // Creating a channel whose id already exists does not reset the settings the user has
        // changed, so calling this for every notification is harmless.
        manager.createNotificationChannel(new NotificationChannel(
                "pinky_test",
                getString(R.string.notification_channel),
                NotificationManager.IMPORTANCE_DEFAULT));
        // The notification is removed when tapped (auto-cancel) or after 15 seconds (timeout).
        Notification notification = new Notification.Builder(
                this, "pinky_test")
                .setSmallIcon(R.drawable.ic_stat_pinky)
                .setContentTitle(getString(R.string.notification_title))
                .setContentText(text)
                .setAutoCancel(true)
                .setTimeoutAfter(15_000)
                .build();
        // The fixed id 1 makes each new notification replace the previous one instead of stacking.
        manager.notify(1, notification);
    }

    public final void refreshStatus() {
        AccessibilityManager accessibilityManager = getSystemService(AccessibilityManager.class);
        boolean serviceOn = false;
        if (accessibilityManager != null) {
            // FEEDBACK_ALL_MASK lists enabled services of every feedback type; the service counts
            // as on only if one of them belongs to this package.
            List<AccessibilityServiceInfo> enabled = accessibilityManager.getEnabledAccessibilityServiceList(
                    AccessibilityServiceInfo.FEEDBACK_ALL_MASK);
            if (enabled != null) {
                for (AccessibilityServiceInfo service : enabled) {
                    if (CompanionUtils.equalsNullSafe(service.getResolveInfo().serviceInfo.packageName, getPackageName())) {
                        serviceOn = true;
                        break;
                    }
                }
            }
        }
        String serviceText = getString(serviceOn
                ? R.string.status_service_on
                : R.string.status_service_off);
        // The text is set only when it changed, which avoids redundant setText calls and relayouts
        // on repeated refreshes.
        if (!CompanionUtils.equalsNullSafe(serviceView.getText().toString(), serviceText)) {
            serviceView.setText(serviceText);
        }
        int displayId;
        // From API 30 the activity's own display is used; it can be null, and then 0 is reported.
        // Older releases read the window manager's default display.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Display display = getDisplay();
            displayId = display != null ? display.getDisplayId() : 0;
        } else {
            displayId = getWindowManager().getDefaultDisplay().getDisplayId();
        }
        // The version string, the number 1748 and the display id fill the status_version format
        // resource.
        String versionText = getString(R.string.status_version, "2026.1126.8", 1748, displayId);
        if (!CompanionUtils.equalsNullSafe(versionView.getText().toString(), versionText)) {
            versionView.setText(versionText);
        }

        // One ping runs at once on the executor; the delayed one is posted only while resumed, so
        // a refresh after onPause schedules nothing.
        executor.execute(new PingTask(this, 0));
        if (resumed) {
            handler.postDelayed(new PingTask(this, 1),
                    3000L);
        }
    }
}
