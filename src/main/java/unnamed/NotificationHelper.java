/*
 * Turns one snapshot JSON object into Android notifications. Each notice in "notices" is posted on
 * the schedules channel under an id derived from its numeric id, opens the schedule editor when
 * tapped, and is reported as seen through CoreClient. While the snapshot's agent is running
 * unattended, each need in "needs" gets one high-importance waiting notification that opens the
 * task screen. postedIds remembers which need ids are shown, so a later snapshot posts only new
 * needs and cancels the ones that are gone.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import app.pinky.companion.R;
import app.pinky.companion.ScheduleEditActivity;
import app.pinky.companion.TaskActivity;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

// Android notifications for schedule notices and for unattended tasks waiting on input
public final class NotificationHelper {
    public static final NotificationHelper instance = new NotificationHelper();
    // Ids of the needs whose waiting notification is currently shown.
    public static final HashSet postedIds = new HashSet();

    public static Notification.Builder buildNotification(Context context, String channelId, String title, String text) {
        // Auto-cancel removes the notification when it is tapped; BigTextStyle lets long text
        // expand past one line.
        Notification.Builder builder = new Notification.Builder(context, channelId).setSmallIcon(R.drawable.ic_stat_pinky).setContentTitle(title).setContentText(text).setStyle(new Notification.BigTextStyle().bigText(text)).setAutoCancel(true);
        builder.getClass();
        return builder;
    }

    public static void createChannels(Context ctx, NotificationManager manager) {
        Resources res = ctx.getResources();
        // Creating a channel that already exists only refreshes its name and description, so this
        // can run before every post.
        NotificationChannel schedulesChannel = new NotificationChannel("schedules", res.getString(R.string.phone_sched_channel), NotificationManager.IMPORTANCE_DEFAULT);
        schedulesChannel.setDescription(res.getString(R.string.phone_sched_channel_desc));
        manager.createNotificationChannel(schedulesChannel);
        NotificationChannel waitingChannel = new NotificationChannel("schedule_waiting", res.getString(R.string.phone_sched_waiting_channel), NotificationManager.IMPORTANCE_HIGH);
        waitingChannel.setDescription(res.getString(R.string.phone_sched_waiting_channel_desc));
        manager.createNotificationChannel(waitingChannel);
    }

    // Posts every new notice, and keeps the waiting notifications in step with the current needs.
    public final synchronized void updateNotifications(Context ctx, JSONObject snapshot) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // Without a NotificationManager, nothing is posted or cancelled and postedIds stays as it
        // was.
        if (nm == null) {
            return;
        }
        Resources res = ctx.getResources();

        JSONArray notices = snapshot.optJSONArray("notices");
        if (notices != null && notices.length() > 0) {
            createChannels(ctx, nm);
            int noticeCount = notices.length();
            for (int i = 0; i < noticeCount; i = i + 1) {
                JSONObject notice = notices.optJSONObject(i);
                if (notice != null) {
                    long id = notice.optLong("id");
                    String text = CompanionUtils.endedLabel(res, notice);
                    // Notice ids map upward from 200000: for example, 1234567 % 100000 = 34567
                    // gives 234567. Ids sharing their last five digits share one notification
                    // slot.
                    int notificationId = (int) (id % 100000L) + 200000;
                    String title = res.getString(R.string.phone_sched_notify_title, notice.optString("task"));
                    title.getClass();
                    Notification.Builder builder = buildNotification(ctx, "schedules", title, text);
                    String name = notice.optString("schedule");
                    name.getClass();
                    Intent intent = new Intent(ctx, ScheduleEditActivity.class).putExtra("schedule", name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // The request code equals the schedule name's hash, so each schedule gets its
                    // own PendingIntent, whose extra FLAG_UPDATE_CURRENT refreshes.
                    PendingIntent contentIntent = PendingIntent.getActivity(ctx, Integer.valueOf(name.hashCode()).hashCode(), intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                    contentIntent.getClass();
                    Notification.Builder withIntent = builder.setContentIntent(contentIntent);
                    // A positive due_ms becomes the shown time; zero, negative or missing (optLong
                    // gives 0) falls back to now.
                    Long dueMs = (notice.optLong("due_ms") > 0L ? 1 : (notice.optLong("due_ms") == 0L ? 0 : -1)) > 0 ? Long.valueOf(notice.optLong("due_ms")) : null;
                    long when = dueMs != null ? dueMs.longValue() : System.currentTimeMillis();
                    Notification.Builder timed = withIntent.setWhen(when).setShowWhen(true);
                    nm.notify(notificationId, timed.build());

                    Long noticeId = id;
                    // Each posted notice is reported back by id, with OverlayCallback(0) as the
                    // callback.
                    CoreClient.requestAsync(CoreClient.command("notice_seen", new Pair[]{new Pair("notice", noticeId)}), new OverlayCallback(0));
                }
            }
        }

        JSONObject agent = snapshot.optJSONObject("agent");
        // Waiting notifications apply only while the agent is running and unattended; otherwise
        // wantedIds stays empty and every posted one is cancelled below.
        boolean unattended = agent != null && agent.optBoolean("running") && agent.optBoolean("unattended");
        HashSet wantedIds = new HashSet();
        JSONArray needs = snapshot.optJSONArray("needs");
        if (unattended && needs != null) {
            int needCount = needs.length();
            for (int i = 0; i < needCount; i = i + 1) {
                JSONObject need = needs.optJSONObject(i);
                if (need != null) {
                    String needId = need.optString("id");
                    // Every current need counts as wanted, but only ids not already in postedIds
                    // are posted, so a need that is seen again is not notified again.
                    wantedIds.add(needId);
                    if (!postedIds.contains(needId)) {
                        createChannels(ctx, nm);
                        String needText = DurationFormat.optShown("title", need);
                        needId.getClass();
                        // floorMod keeps negative hashes non-negative, so waiting ids lie in
                        // 300000 to 399999; for example, hash -7 gives 99993 + 300000 = 399993.
                        // The cancel below recomputes the same id.
                        int waitingId = Math.floorMod(needId.hashCode(), 100000) + 300000;
                        String waitingTitle = res.getString(R.string.phone_sched_waiting_title);
                        waitingTitle.getClass();
                        String task = agent != null ? agent.optString("task") : null;
                        if (task == null) {
                            task = "";
                        }
                        String waitingText = res.getString(R.string.phone_sched_waiting_text, task, needText);
                        waitingText.getClass();
                        Notification.Builder waitingBuilder = buildNotification(ctx, "schedule_waiting", waitingTitle, waitingText);
                        Intent taskIntent = new Intent(ctx, TaskActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // Every waiting notification uses request code 0, since they all open the
                        // same task screen.
                        PendingIntent taskContentIntent = PendingIntent.getActivity(ctx, 0, taskIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                        taskContentIntent.getClass();
                        Notification.Builder waitingWithIntent = waitingBuilder.setContentIntent(taskContentIntent);
                        nm.notify(waitingId, waitingWithIntent.setCategory(Notification.CATEGORY_REMINDER).build());
                    }
                }
            }
        }

        // Cancel the waiting notifications whose need is gone.
        Set toCancel;
        // With no wanted ids, every posted one is stale; otherwise only those posted but no longer
        // wanted are cancelled.
        if (wantedIds.isEmpty()) {
            toCancel = new LinkedHashSet(postedIds);
        } else {
            LinkedHashSet stale = new LinkedHashSet();
            for (Object posted : postedIds) {
                if (!wantedIds.contains(posted)) {
                    stale.add(posted);
                }
            }
            toCancel = stale;
        }
        for (Object element : toCancel) {
            String needId = (String) element;
            nm.cancel(Math.floorMod(needId.hashCode(), 100000) + 300000);
        }
        // postedIds becomes this snapshot's wanted ids, including ones already shown, so the next
        // call compares against this snapshot.
        postedIds.clear();
        postedIds.addAll(wantedIds);
    }
}
