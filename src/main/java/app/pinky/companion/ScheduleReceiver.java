package app.pinky.companion;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.ActionRunner;
import unnamed.CoreClient;

/**
 * The schedules' alarm (app.pinky.companion.action.SCHEDULE_DUE) runs the due schedules; after a
 * boot or a change of the clock or the time zone the alarm is set again. Both talk to the core off
 * the main thread, and the broadcast stays pending until ActionRunner finishes it.
 */
public final class ScheduleReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        CoreClient.post(new ActionRunner(intent, context.getApplicationContext(), goAsync()));
    }
}
