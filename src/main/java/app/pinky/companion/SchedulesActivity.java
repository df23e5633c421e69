/*
 * Builds one scrolling page: a card of three rows for notifications, exact alarms and battery
 * optimization, a card for the schedule list, a hint, and a centered button to add a schedule.
 * refreshStatus reads the system state and shows only the rows whose setting still holds schedules
 * back, and it hides their heading and card when none does. Each resume refreshes that status and
 * posts a CoreRequestTask tagged with a new requestSeq value. Each row and the button get a
 * ScheduleAction with its own code, 0 to 3. onDestroy drops pending handler work and closes any
 * dialog.
 */
package app.pinky.companion;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;

import unnamed.ButtonStyle;
import unnamed.CompanionUtils;
import unnamed.CoreClient;
import unnamed.CoreRequestTask;
import unnamed.DetailRow;
import unnamed.OemSettingsHelper;
import unnamed.ScheduleAction;
import unnamed.UiFactory;

/**
 * Schedules: the list of schedules, and what can stop one from arriving on time — notifications,
 * exact alarms and the battery optimization.
 */
public final class SchedulesActivity extends Activity {

    public static final int NONE = 0;

    public UiFactory look;
    /**
     * Bound to the main looper, so what is posted here runs on the UI thread; onDestroy clears
     * everything still queued on it.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    /** Counts the refreshes; each load started in onResume carries its number. */
    public int requestSeq;

    // --- The schedule list. ---
    public LinearLayout scheduleList;
    public TextView note;

    // --- What can stop a schedule from arriving on time. ---
    public DetailRow notifyRow;
    public DetailRow exactRow;
    public DetailRow batteryRow;
    public LinearLayout allowGroup;
    public TextView allowHeading;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        look = new UiFactory(this);
        LinearLayout page = look.createColumn();

        page.addView(UiFactory.createIconRow(6,
            look,
            getString(R.string.phone_schedules)
        ), UiFactory.matchWidthParams());
        page.addView(look.createSubtitle(getString(R.string.phone_sched_note)), UiFactory.matchWidthParams());

        notifyRow = UiFactory.createDetailRowWithDefaults(look,
            getString(R.string.phone_sched_notifications),
            null,
            getString(R.string.phone_sched_notifications_desc),
            new ScheduleAction(this, 0),
            2
        );
        exactRow = UiFactory.createDetailRowWithDefaults(look,
            getString(R.string.phone_sched_exact),
            null,
            getString(R.string.phone_sched_exact_desc),
            new ScheduleAction(this, 1),
            2
        );
        batteryRow = UiFactory.createDetailRowWithDefaults(look,
            getString(R.string.phone_battery),
            null,
            getString(R.string.phone_sched_battery_desc),
            new ScheduleAction(this, 2),
            2
        );

        allowHeading = look.createSectionHeader(getString(R.string.phone_sched_allow));
        page.addView(allowHeading, UiFactory.matchWidthParams());
        // Kept in a field, like allowHeading, so refreshStatus can hide the whole group at once.
        allowGroup = look.createClippedCard();
        look.addDivided(allowGroup, notifyRow.container);
        look.addDivided(allowGroup, exactRow.container);
        look.addDivided(allowGroup, batteryRow.container);
        page.addView(allowGroup, UiFactory.matchWidthParams());

        page.addView(look.createSectionHeader(getString(R.string.phone_sched_list)), UiFactory.matchWidthParams());
        scheduleList = look.createClippedCard();
        page.addView(scheduleList, UiFactory.matchWidthParams());
        note = look.createHint("");
        CompanionUtils.setTextOrHide(note, "");
        page.addView(note, UiFactory.matchWidthParams());

        TextView newButton = look.createButton(getString(R.string.phone_sched_new), ButtonStyle.PRIMARY, new ScheduleAction(this, 3));
        LinearLayout buttons = look.createButtonRow(newButton);
        buttons.setGravity(Gravity.CENTER);
        page.addView(buttons, look.topSpacing(12));

        look.setScrollContent(page);
    }

    /** What's stopping the schedules from arriving ON TIME — read again every time this screen shows,
     *  because they can be fixed outside it. */
    public final void refreshStatus() {
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        // A missing NotificationManager is treated the same as notifications being off.
        boolean notifications = notificationManager != null
            && notificationManager.areNotificationsEnabled();
        boolean exact;
        // Before Android 12 (S) there is no exact-alarm permission and canScheduleExactAlarms does
        // not exist, so exact alarms count as allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            exact = true;
        } else {
            AlarmManager alarmManager = getSystemService(AlarmManager.class);
            exact = alarmManager != null && alarmManager.canScheduleExactAlarms();
        }
        boolean unrestricted = OemSettingsHelper.isIgnoringBatteryOptimizations(this);

        // A row shows only while its setting blocks schedules; once the setting is granted, its
        // row is hidden.
        CompanionUtils.setVisible(notifyRow.container, !notifications);
        CompanionUtils.setVisible(exactRow.container, !exact);
        CompanionUtils.setVisible(batteryRow.container, !unrestricted);
        // The value texts can be fixed, since a row is visible only in its blocked state.
        String off = getString(R.string.phone_off);
        CompanionUtils.setTextOrHide(notifyRow.valueView, off);
        CompanionUtils.setTextOrHide(exactRow.valueView, off);
        CompanionUtils.setTextOrHide(batteryRow.valueView, getString(R.string.phone_battery_optimized));
        // The heading and card show while at least one of the three is blocked; with only exact
        // alarms denied, the card holds one visible row.
        CompanionUtils.setVisible(allowHeading, !notifications || !exact || !unrestricted);
        CompanionUtils.setVisible(allowGroup, !notifications || !exact || !unrestricted);
    }

    @Override
    public final void onResume() {
        super.onResume();
        refreshStatus();
        // Pre-increment: the first load after creation carries 1, the next carries 2, and so on.
        int seq = ++requestSeq;
        ExecutorService executor = CoreClient.executor;
        CoreClient.post(new CoreRequestTask(this, seq, 2));
    }

    @Override
    public final void onDestroy() {
        // Removing callbacks with a null token clears every pending runnable and message, so none
        // of them runs after the activity is destroyed.
        handler.removeCallbacksAndMessages(null);
        look.dismissDialog();
        super.onDestroy();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A permission dialog may have changed a setting, so the rows are recomputed as soon as it
        // answers.
        refreshStatus();
    }

}
