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

    /**
     * Kind 0 finishes one network-service resolve step. Any other kind redraws the history list
     * and hides the entry whose id matches.
     */
    @Override
    public final void run() {
        int i = this.kind;
        Object obj = this.second;
        Object obj2 = this.first;
        int i2 = this.code;
        Object obj3 = this.owner;
        int index = 0;
        switch (i) {
            case 0: {
                NsdDiscovery discovery = (NsdDiscovery) obj3;
                NsdManager.DiscoveryListener discoveryListener = (NsdManager.DiscoveryListener) obj2;
                NsdServiceInfo nsdServiceInfo = (NsdServiceInfo) obj;
                // Cleared first so the follow-up task can start another resolve whatever the
                // outcome.
                discovery.resolving = false;
                // Only code 3 re-queues the service, and only when the listener is still the
                // active one; results from an older discovery listener are dropped.
                if (i2 == 3 && discovery.listener == discoveryListener) {
                    discovery.pendingServices.addLast(nsdServiceInfo);
                }
                // A re-queued service waits 300 ms before the next step; every other outcome
                // continues at once.
                discovery.handler.postDelayed(new WorkRunnable(0, discovery), i2 == 3 ? 300L : 0L);
                return;
            }
            default: {
                ItemList itemList = (ItemList) obj3;
                TaskActivity activity = (TaskActivity) obj2;
                String id = (String) obj;
                if (itemList == null) {
                    return;
                } else if (i2 != activity.historyRequest || activity.isDestroyed()) {
                    return;
                } else {
                    ArrayList items = itemList.items;
                    // Keeps every item except the one with the given id. Ids are compared as
                    // optString values, so items without an id compare as empty text.
                    List listFilter = new ArrayList<>();
                    int size = items.size();
                    while (index < size) {
                        Object item = items.get(index);
                        index++;
                        if (!CompanionUtils.equalsNullSafe(((JSONObject) item).optString("id"), id)) {
                            listFilter.add(item);
                        }
                    }
                    LinearLayout linearLayout = activity.historyGroup;
                    if (linearLayout == null) {
                        CompanionUtils.throwLateinit("historyGroup");
                        throw null;
                    }
                    // The group is cleared before rebuilding, so repeated renders don't stack
                    // duplicate rows.
                    linearLayout.removeAllViews();
                    // At most five rows are shown, in list order.
                    for (JSONObject jSONObject : (List<JSONObject>) listFilter.subList(0, Math.min(5, listFilter.size()))) {
                        String idd = jSONObject.optString("id");
                        UiFactory uiFactory = activity.look;
                        if (uiFactory == null) {
                            CompanionUtils.throwLateinit("look");
                            throw null;
                        }
                        LinearLayout linearLayout2 = activity.historyGroup;
                        if (linearLayout2 == null) {
                            CompanionUtils.throwLateinit("historyGroup");
                            throw null;
                        }
                        uiFactory.addDivided(linearLayout2, CompanionUtils.bindRunRow(activity, uiFactory, jSONObject, true, new TaskActivityAction(activity, idd)).container);
                    }
                    // The "all history" row appears when the server marked the list truncated or
                    // more than five items remain. Example: 8 items with one removed leaves 7, so
                    // 5 rows plus this row.
                    if (itemList.truncated || listFilter.size() > 5) {
                        UiFactory uiFactory2 = activity.look;
                        if (uiFactory2 == null) {
                            CompanionUtils.throwLateinit("look");
                            throw null;
                        }
                        String string = activity.getString(R.string.phone_history_all);
                        ButtonPanel panel = UiFactory.createDetailRowWithDefaults(uiFactory2, string, null, null, new TaskAction(activity, 22), 6);
                        TextView titleView = panel.titleView;
                        UiFactory uiFactory3 = activity.look;
                        if (uiFactory3 == null) {
                            CompanionUtils.throwLateinit("look");
                            throw null;
                        }
                        titleView.setTextColor(uiFactory3.accent);
                        UiFactory uiFactory4 = activity.look;
                        if (uiFactory4 == null) {
                            CompanionUtils.throwLateinit("look");
                            throw null;
                        }
                        LinearLayout linearLayout3 = activity.historyGroup;
                        if (linearLayout3 == null) {
                            CompanionUtils.throwLateinit("historyGroup");
                            throw null;
                        }
                        uiFactory4.addDivided(linearLayout3, panel.container);
                    }
                    // Capped at five to match the rows actually drawn; 7 remaining items still
                    // give 5.
                    activity.historyCount = Math.min(listFilter.size(), 5);
                    activity.render();
                    return;
                }
            }
        }
    }
}
