/*
 * Static controller for wireless debugging pairing, using a main-looper handler. startPairingMode
 * resets state, runs any stored pairingTask, and starts discovery for the pairing service type. It
 * also arms a 10-minute timeout and shows a high-importance notification with a reply action for
 * the code. stopPairingMode cancels the timeout, then stops and drops the discovery.
 * submitPairingCode sets the PAIRING state, posts UI updates to the main handler and passes the
 * code to CoreClient.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import app.pinky.companion.BackgroundActivity;
import app.pinky.companion.PairingReceiver;
import app.pinky.companion.R;

import java.util.Objects;
import java.util.concurrent.ExecutorService;

public abstract class PairingController {
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static NsdDiscovery pairingServer;
    public static BackgroundAction pairingTask;
    /**
     * Pairing progress marker: null after startPairingMode and Sentinels.PAIRING after a code is
     * submitted; volatile so other threads see the latest value.
     */
    public static volatile CompanionUtils state;
    public static volatile int pairingState;
    /**
     * One shared timeout runnable, so removeCallbacks cancels exactly the one that was posted.
     */
    public static final ListenerRunnable timeoutRunnable = new ListenerRunnable(0);

    public static boolean canPostNotifications(Context context) {
        // Posting needs both the runtime permission and the app's notification switch to be on.
        return context.checkSelfPermission("android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED && ((NotificationManager) context.getSystemService(NotificationManager.class)).areNotificationsEnabled();
    }

    public static void showPairingNotification(Context context, String text, boolean askForCode) {
        if (!canPostNotifications(context)) {
            // Without either, the notification is skipped and the caller carries on.
            return;
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(NotificationManager.class);
        // Re-creating an existing channel does not change it.
        notificationManager.createNotificationChannel(new NotificationChannel("pinky_pairing", context.getString(R.string.phone_bg_pair_channel), NotificationManager.IMPORTANCE_HIGH));
        // setOnlyAlertOnce(false) makes each repost under the same id alert again.
        Notification.Builder base = new Notification.Builder(context, "pinky_pairing").setSmallIcon(R.drawable.ic_stat_pinky).setContentTitle(context.getString(R.string.phone_bg_pair_notify_title)).setContentText(text).setStyle(new Notification.BigTextStyle().bigText(text)).setOnlyAlertOnce(false).setCategory("status");
        Notification.Builder withVisibility = base.setVisibility(Notification.VISIBILITY_PRIVATE);
        // Tapping the notification opens BackgroundActivity; FLAG_UPDATE_CURRENT replaces the
        // extras of a matching existing PendingIntent.
        PendingIntent openScreen = PendingIntent.getActivity(context, 0, new Intent(context, BackgroundActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder withIntent = withVisibility.setContentIntent(openScreen);
        Notification.Builder builder = withIntent;
        // With askForCode set, add an "Enter code" reply action. Without it, the notification dismisses
        // itself when tapped.
        if (askForCode) {
            RemoteInput codeInput = new RemoteInput.Builder("code").setLabel(context.getString(R.string.phone_bg_code_hint)).build();
            // The broadcast is addressed to PairingReceiver in this package, with a fixed action
            // for the code.
            Intent codeIntent = new Intent(context, PairingReceiver.class).setAction("app.pinky.companion.PAIRING_CODE").setPackage(context.getPackageName());
            // FLAG_MUTABLE is required so the system can attach the typed
            // RemoteInput text to the broadcast.
            PendingIntent broadcast = PendingIntent.getBroadcast(context, 1, codeIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction(new Notification.Action.Builder(null, context.getString(R.string.phone_bg_enter_code), broadcast).addRemoteInput(codeInput).build());
        } else {
            // Without the reply action, tapping the notification dismisses it.
            builder.setAutoCancel(true);
        }
        // Fixed id 7301: each call replaces the previous pairing notification instead of adding
        // another.
        notificationManager.notify(7301, builder.build());
    }

    public static void openWirelessDebugging(UiFactory uiFactory) {
        // The fragment args key asks Settings to highlight the wireless
        // debugging toggle. If no Settings activity handles the intent, it is ignored.
        Intent intent = new Intent("android.settings.APPLICATION_DEVELOPMENT_SETTINGS").putExtra(":settings:fragment_args_key", "toggle_adb_wireless").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            uiFactory.context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
    }

    public static void submitPairingCode(Context context, String code, Task task) {
        // The posted tasks get the application context rather than the caller's context.
        Context applicationContext = context.getApplicationContext();
        state = Sentinels.PAIRING;
        Handler handler = mainHandler;
        handler.post(new ListenerRunnable(1));
        if (pairingServer == null) {
            // With no discovery running, PhoneUiTask kind 1 is also posted.
            handler.post(new PhoneUiTask(applicationContext, 1));
        }
        ExecutorService executorService = CoreClient.executor;
        // The context, code and completion task go to ActionRunner kind 0 through CoreClient.post.
        CoreClient.post(new ActionRunner(applicationContext, code, task, 0));
    }

    public static void startPairingMode(Context context) {
        Context applicationContext = context.getApplicationContext();
        state = null;
        // A stored pairingTask runs before the new session starts.
        BackgroundAction pending = pairingTask;
        if (pending != null) {
            pending.run();
        }
        pairingState = 0;
        // The discovery is created once and reused if pairing mode starts again before stop; only
        // stopPairingMode clears it.
        if (pairingServer == null) {
            pairingServer = new NsdDiscovery(Objects.requireNonNull(applicationContext), "_adb-tls-pairing._tcp", new OverlayCallback(4));
        }
        NsdDiscovery nsdDiscovery = pairingServer;
        if (nsdDiscovery != null) {
            nsdDiscovery.start();
        }
        Handler handler = mainHandler;
        ListenerRunnable listenerRunnable = timeoutRunnable;
        // Removing before posting restarts the 600000 ms (10 minute) timeout instead of queueing a
        // second one.
        handler.removeCallbacks(listenerRunnable);
        handler.postDelayed(listenerRunnable, 600000L);
        String body = applicationContext.getString(R.string.phone_bg_pair_notify_body);
        showPairingNotification(applicationContext, body, true);
    }

    public static void stopPairingMode() {
        mainHandler.removeCallbacks(timeoutRunnable);
        NsdDiscovery nsdDiscovery = pairingServer;
        if (nsdDiscovery != null) {
            nsdDiscovery.stop();
        }
        // Clearing the field lets the next startPairingMode build a fresh discovery, and makes
        // submitPairingCode see pairing as inactive.
        pairingServer = null;
    }
}
