package unnamed;

import android.util.Log;

import app.pinky.companion.HistoryActivity;

import org.json.JSONObject;

/**
 * Reads one page of history in the background, then runs again on the UI thread to show it. A
 * result whose request number is no longer the newest is dropped, so racing pages never fill the
 * list twice.
 */
public final class HistoryLoadTask implements Task {
    public final HistoryActivity activity;
    public final long before;
    public final int limit;
    public final int request;
    public final boolean older;
    /** Null until the page is read; then the ItemList or a Failure. */
    public Object result;

    public HistoryLoadTask(HistoryActivity activity, long before, int limit, int request, boolean older) {
        this.activity = activity;
        this.before = before;
        this.limit = limit;
        this.request = request;
        this.older = older;
    }

    @Override
    public final Object run() {
        HistoryActivity activity = this.activity;
        if (result == null) {
            try {
                result = CompanionUtils.fetchHistory(activity, before, limit);
            } catch (Throwable th) {
                result = new Failure(th);
            }
            activity.handler.post(new WorkRunnable(6, this));
            return ModelCatalog.UNIT;
        }
        if (request != activity.requestSeq || activity.isDestroyed()) return ModelCatalog.UNIT;
        activity.loading = false;
        if (result instanceof Failure) {
            Log.w("PinkyScreens", "could not read the history", ((Failure) result).cause);
            activity.failed = true;
        } else {
            ItemList page = (ItemList) result;
            // A fresh load replaces the list; an older page is appended below it.
            if (!older) {
                activity.entries.clear();
                activity.historyList.removeAllViews();
            }
            for (Object item : page.items) {
                JSONObject run = (JSONObject) item;
                activity.entries.add(run);
                DetailRow row = CompanionUtils.bindRunRow(activity, activity.uiFactory, run, true,
                        new BackgroundTask(activity, run.optString("id"), 1));
                activity.uiFactory.addDivided(activity.historyList, row.container);
            }
            activity.hasMore = page.truncated;
            activity.failed = false;
        }
        activity.refreshViews();
        return ModelCatalog.UNIT;
    }
}
