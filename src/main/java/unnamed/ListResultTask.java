package unnamed;

import android.content.res.Resources;

import app.pinky.companion.R;
import app.pinky.companion.SettingsActivity;

import java.util.List;

/**
 * Fills the three usage rows (today, the last 7 days, the last 30 days) from the usage list. A
 * failed fetch (null), a result replaced by a newer request, or a destroyed screen changes nothing.
 */
public final class ListResultTask implements Runnable {
    public final List usage;
    public final int requestId;
    public final SettingsActivity activity;

    public ListResultTask(List usage, int requestId, SettingsActivity activity) {
        this.usage = usage;
        this.requestId = requestId;
        this.activity = activity;
    }

    @Override
    public final void run() {
        SettingsActivity activity = this.activity;
        if (usage == null || requestId != activity.requestId || activity.isDestroyed()) {
            return;
        }
        Resources res = activity.getResources();
        // Row 0 counts from today, row 1 from 6 days back, row 2 from 29 days back.
        int[] offsets = {0, -6, -29};
        for (int i = 0; i < offsets.length && i < activity.usageRows.size(); i++) {
            UsageTotals totals = CompanionUtils.sumUsageSince(usage, CompanionUtils.dateOffsetText(offsets[i]));
            String text = totals.requests == 0 ? activity.getString(R.string.phone_usage_none)
                    : res.getQuantityString(R.plurals.phone_usage_requests, totals.requests, totals.requests)
                    + " · " + CompanionUtils.formatUsageTotals(res, totals.tokens, totals.cost, totals.unpriced);
            CompanionUtils.setTextOrHide(((DetailRow) activity.usageRows.get(i)).valueView, text);
        }
    }
}
