/*
 * Packs many small jobs into one Callback and Task: kind selects the job, and target holds the
 * object that job works on, cast to what it needs. handle turns its argument into a value: a
 * collection element as text, an Origin written into a JsonBuilder, a time in the device's format,
 * a stored preference, or whether an accessibility node is an editable field with the target id.
 * run performs an action: opening the ask screen from the quick tile, running a wrapped Task,
 * reloading history, finishing a broadcast, starting the event thread, listing display ids, or
 * setting the schedules' alarm from the core's next time.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.SparseArray;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import app.pinky.companion.AskActivity;
import app.pinky.companion.AskTileService;
import app.pinky.companion.HistoryActivity;
import app.pinky.companion.PinkyAccessibilityService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;

/** Several small tasks and callbacks in one class; {@code kind} picks which one. */
public final class MultiTask implements Callback, Task {
    public final int kind;
    public final Object target;

    public MultiTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public Object handle(Object object) {
        switch (kind) {
            case 0:
                // An element that is the collection itself prints as a placeholder, so a
                // collection holding itself does not recurse endlessly.
                return object == target ? "(this Collection)" : String.valueOf(object);
            case 6:
                var origin = (Origin) target;
                var json = (JsonBuilder) object;
                json.getClass();
                origin.writeTo(json);
                return ModelCatalog.UNIT;
            case 9:
                Context context = (Context) target;
                String time = (String) object;
                time.getClass();
                // A time that cannot be parsed keeps its original string. Otherwise, hour 19 and
                // minute 5 come out as, for example, 7:05 PM or 19:05, following the user's 12- or
                // 24-hour clock setting.
                Pair p = TimeUtils.parseTime(time);
                if (p != null) {
                    int hour = ((Number) p.first).intValue();
                    int minute = ((Number) p.second).intValue();
                    // Only the hour and minute of the current time are replaced; the date and
                    // seconds do not appear in this time format.
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(Calendar.HOUR_OF_DAY, hour);
                    calendar.set(Calendar.MINUTE, minute);
                    time = DateFormat.getTimeFormat(context).format(calendar.getTime());
                    time.getClass();
                }

                return time;
            case 11:
                String key = (String) object;
                key.getClass();
                // Returns null when the key is not stored.
                return ((TaskPrefs) target).prefs.getString(key, null);
            default:
                AccessibilityNodeInfo info = (AccessibilityNodeInfo) object;
                info.getClass();
                return Boolean.valueOf(info.isEditable() && CompanionUtils.equalsNullSafe(info.getViewIdResourceName(), (String) target));
        }
    }

    @Override
    public Object run() {
        switch (kind) {
            case 1:
                var service = (AskTileService) target;
                // NEW_TASK with CLEAR_TASK starts the ask screen in a fresh task, dropping
                // whatever that task already held.
                Intent intent = new Intent(service, AskActivity.class)
                        .putExtra("app.pinky.companion.extra.SCREEN", false)
                        .putExtra("app.pinky.companion.extra.VOICE", false)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.getClass();
                if (Build.VERSION.SDK_INT >= 34) {
                    // From Android 14 on, the tile starts the activity through a PendingIntent.
                    PendingIntent pending = PendingIntent.getActivity(service,
                        0,
                        intent,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                    );
                    // The PendingIntent is immutable, as Android 12 and later require, and
                    // FLAG_UPDATE_CURRENT makes an existing one with request code 0 take this
                    // intent's extras.
                    service.startActivityAndCollapse(pending);
                } else {
                    service.startActivityAndCollapse(intent);
                }
                return ModelCatalog.UNIT;

            case 2:
                ((Task) target).run();
                return ModelCatalog.UNIT;
            case 3:
                ((HistoryActivity) target).loadHistory(true);
                return ModelCatalog.UNIT;
            case 4:
                ((BroadcastReceiver.PendingResult) target).finish();
                return ModelCatalog.UNIT;
            case 5:
                EventQueue queue = (EventQueue) target;
                // A null queue starts nothing.
                if (queue != null) {
                    Thread thread = new Thread(new WorkRunnable(7, queue), "pinky-events");
                    // A daemon thread does not keep the process from exiting; the thread is stored
                    // on the queue only after it has started.
                    thread.setDaemon(true);
                    thread.start();
                    queue.thread = thread;
                }
                return ModelCatalog.UNIT;
            case 7:
                DisplayWindowTracker displayWindowTracker = ((PinkyAccessibilityService) ((RequestHandler) target).target).windowTracker;
                displayWindowTracker.getClass();
                // Without the all-displays call, only the default display, id 0, is reported.
                if (DisplayWindowTracker.supportsAllDisplays()) {
                    SparseArray<List<AccessibilityWindowInfo>> windowsOnAllDisplays = displayWindowTracker.service.getWindowsOnAllDisplays();
                    windowsOnAllDisplays.getClass();
                    // The range covers indexes 0 to size-1, and keyAt turns each index into a
                    // display id; windows on displays 0 and 2 give [0, 2].
                    IntProgression range = CompanionUtils.rangeOf(0, windowsOnAllDisplays.size());
                    ArrayList ids = new ArrayList<>(CompanionUtils.sizeOrDefault(range));
                    Iterator iterator = range.iterator();
                    while (true) {
                        IntRangeIterator rangeIterator = (IntRangeIterator) iterator;
                        if (!rangeIterator.hasNext()) {
                            break;
                        }
                        ids.add(Integer.valueOf(windowsOnAllDisplays.keyAt(rangeIterator.nextInt())));
                    }

                    var displays = new ArrayList(ids);
                    int size = windowsOnAllDisplays.size();
                    for (int i = 0; i < size; i++) {
                        List<AccessibilityWindowInfo> value = windowsOnAllDisplays.valueAt(i);
                        value.getClass();
                        Iterable windows = value;
                        // Before Android 13, each returned window info is recycled after use; from
                        // 13 on, recycling is not needed.
                        if (Build.VERSION.SDK_INT < 33) {
                            for (Object object : windows) {
                                AccessibilityWindowInfo windowInfo = (AccessibilityWindowInfo) object;
                                windowInfo.recycle();
                            }
                        }
                    }
                    return displays;
                }
                return CompanionUtils.singletonListOf(0);
            default:
                StartGuard guard = (StartGuard) target;
                try {
                    Context context = guard.context;
                    ExecutorService executor = CoreClient.executor;
                    // The core request blocks the calling thread; a reply without next_ms gives 0
                    // through optLong.
                    CompanionUtils.scheduleAlarm(context,
                        CoreClient.request(CompanionUtils.requestJson("schedules")).optLong("next_ms")
                    );
                } catch (Exception e) {
                    Log.w("PinkySchedules", "could not set the schedules' alarm", e);
                    // Any failure is logged and the guard's started flag goes back to false; on
                    // success the flag is left as it was.
                    guard.started.set(false);
                }
                return ModelCatalog.UNIT;
        }
    }
}
