/*
 * Runnable posted to perform deferred work, with kind selecting one of two unrelated jobs. Kind 0
 * ends one NSD resolve step: it clears the discovery's resolving flag, queues the resolved service
 * when code is 3 and the listener is still current, and schedules the next WorkRunnable. Any other
 * kind redraws TaskActivity's history after an entry is removed. It filters out that id, draws at
 * most five rows, adds a show-all row when more exist, records the drawn count, and calls render.
 */
package unnamed;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.pinky.companion.R;
import app.pinky.companion.TaskActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class HistoryRenderer implements Runnable {
    public final int kind;
    /**
     * The meaning of these fields depends on kind. For kind 0, owner is an NsdDiscovery, first the
     * discovery listener and second the resolved service. Otherwise owner is an ItemList, first
     * the TaskActivity and second the id of the removed entry.
     */
    public final Object owner;
    public final int code;
    public final Object first;
    public final Object second;

    public HistoryRenderer(Object owner, int code, Object first, Object second, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.code = code;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        Object second = this.second;
        Object first = this.first;
        int code = this.code;
        Object owner = this.owner;
        int index = 0;
        switch (kind) {
            case 0: {
                NsdDiscovery discovery = (NsdDiscovery) owner;
                NsdManager.DiscoveryListener discoveryListener = (NsdManager.DiscoveryListener) first;
                NsdServiceInfo nsdServiceInfo = (NsdServiceInfo) second;
                discovery.resolving = false;
                // The listener is compared by identity, so a result whose listener is no longer
                // discovery.listener is not queued.
                if (code == 3 && discovery.listener == discoveryListener) {
                    discovery.pendingServices.addLast(nsdServiceInfo);
                }
                // The next step is posted whatever the outcome, so a failed resolve does not stop
                // the follow-up work. Code 3 waits 300 ms, and any other code reposts with no
                // delay.
                discovery.handler.postDelayed(new WorkRunnable(0, discovery), code == 3 ? 300L : 0L);
                return;
            }
            default: {
                ItemList itemList = (ItemList) owner;
                TaskActivity activity = (TaskActivity) first;
                String id = (String) second;
                if (itemList == null) {
                    return;
                } else if (code != activity.historyRequest || activity.isDestroyed()) {
                    return;
                } else {
                    ArrayList items = itemList.items;
                    List remaining = new ArrayList<>();
                    int size = items.size();
                    // Every item whose id equals the removed id is dropped, including duplicates,
                    // and the others keep their order.
                    while (index < size) {
                        Object item = items.get(index);
                        index++;
                        if (!CompanionUtils.equalsNullSafe(((JSONObject) item).optString("id"), id)) {
                            remaining.add(item);
                        }
                    }
                    LinearLayout historyGroup = activity.historyGroup;
                    if (historyGroup == null) {
                        CompanionUtils.throwLateinit("historyGroup");
                        throw null;
                    }
                    // The group is emptied before refilling, so the new rows replace the old ones
                    // instead of being appended.
                    historyGroup.removeAllViews();
                    // Only the first five remaining entries get rows, each bound to a
                    // TaskActivityAction for its own id. For example, with 8 remaining, entries 0
                    // to 4 are drawn and the show-all row follows.
                    for (JSONObject entry : (List<JSONObject>) remaining.subList(0, Math.min(5, remaining.size()))) {
                        String entryId = entry.optString("id");
                        UiFactory factory = activity.look;
                        if (factory == null) {
                            CompanionUtils.throwLateinit("look");
                            throw null;
                        }
                        LinearLayout group = activity.historyGroup;
                        if (group == null) {
                            CompanionUtils.throwLateinit("historyGroup");
                            throw null;
                        }
                        factory.addDivided(group, CompanionUtils.bindRunRow(activity, factory, entry, true, new TaskActivityAction(activity, entryId)).container);
                    }
                    // The show-all row is added when the list is flagged truncated or when more
                    // than five entries remain after the removal.
                    if (itemList.truncated || remaining.size() > 5) {
                        UiFactory rowFactory = activity.look;
                        if (rowFactory == null) {
                            CompanionUtils.throwLateinit("look");
                            throw null;
                        }
                        String label = activity.getString(R.string.phone_history_all);
                        // The row's label is tinted with the factory's accent color, and the row
                        // is appended after the entry rows.
                        DetailRow panel = UiFactory.createDetailRowWithDefaults(rowFactory, label, null, null, new TaskAction(activity, 22), 6);
                        TextView labelView = panel.labelView;
                        UiFactory colorFactory = activity.look;
                        if (colorFactory == null) {
                            CompanionUtils.throwLateinit("look");
                            throw null;
                        }
                        labelView.setTextColor(colorFactory.accent);
                        UiFactory factory = activity.look;
                        if (factory == null) {
                            CompanionUtils.throwLateinit("look");
                            throw null;
                        }
                        LinearLayout group = activity.historyGroup;
                        if (group == null) {
                            CompanionUtils.throwLateinit("historyGroup");
                            throw null;
                        }
                        factory.addDivided(group, panel.container);
                    }
                    // The count is the number of rows actually drawn, capped at five: 3 remaining
                    // gives 3, and 12 gives 5. render runs after it is stored.
                    activity.historyCount = Math.min(remaining.size(), 5);
                    activity.render();
                    return;
                }
            }
        }
    }
}
