/*
 * Shows a paged list of past activity entries fetched from the core service, with a "more" button
 * that extends it with older entries. loadHistory sets the loading flag, refreshes the views and
 * posts a HistoryLoadTask to CoreClient with a cursor, a page size, a request number and whether
 * the page is older. refreshViews derives the note text, the more-row visibility and the button
 * state from the shared entries, loading, hasMore and failed fields. The list is reloaded on
 * creation and again on every restart.
 */
package app.pinky.companion;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;

import unnamed.ButtonStyle;
import unnamed.CompanionUtils;
import unnamed.CoreClient;
import unnamed.HistoryLoadTask;
import unnamed.MultiTask;
import unnamed.UiFactory;

public final class HistoryActivity extends Activity {
    public UiFactory uiFactory;
    public TextView noteView;
    public LinearLayout historyList;
    public LinearLayout moreRow;
    public TextView moreButton;
    public final ArrayList<JSONObject> entries = new ArrayList<>();
    public final Handler handler = new Handler(Looper.getMainLooper());
    public int requestSeq;
    public boolean loading;
    public boolean hasMore;
    public boolean failed;

    public final void loadHistory(boolean older) {
        // Older-page requests are dropped while a load is in flight, when no further pages exist,
        // or when nothing is loaded yet, because the cursor is read from the last entry.
        if (older && (loading || !hasMore || entries.isEmpty())) {
            return;
        }
        // Older pages start before the last loaded entry; a fresh load keeps the current count.
        long before = older ? entries.get(entries.size() - 1).optLong("started_ms") : 0L;
        // A fresh load asks for about as many entries as are already shown, with 30 and 100 passed
        // as the bounds, so a refresh does not shrink a list the user has paged through.
        int limit = older ? 30 : CompanionUtils.coerceIntIn(entries.size(), 30, 100);
        // Each request gets a new number that travels with the task, so a result can be matched
        // against the latest requestSeq.
        int request = ++requestSeq;
        loading = true;
        // Refreshing here dims the more button and suppresses the empty note while the load runs.
        refreshViews();
        CoreClient.post(new HistoryLoadTask(this, before, limit, request, older));
    }

    public final void refreshViews() {
        // The failure text takes priority; the empty text appears only once loading has finished
        // with no entries, and otherwise the note is blank.
        CompanionUtils.setTextOrHide(noteView, failed
                ? getString(R.string.phone_history_failed)
                : entries.isEmpty() && !loading ? getString(R.string.phone_history_empty) : "");
        // The more row stays hidden until at least one entry exists and the last load reported
        // more pages.
        CompanionUtils.setVisible(moreRow, hasMore && !entries.isEmpty());
        UiFactory.setEnabledDimmed(moreButton, !loading);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uiFactory = new UiFactory(this);
        LinearLayout root = uiFactory.createColumn();
        root.addView(UiFactory.createIconRow(6, uiFactory, getString(R.string.phone_activity)),
                UiFactory.matchWidthParams());
        historyList = new LinearLayout(this);
        historyList.setOrientation(LinearLayout.VERTICAL);
        root.addView(historyList, UiFactory.matchWidthParams());
        CompanionUtils.setTextOrHide(noteView = uiFactory.createHint(""), "");
        root.addView(noteView, UiFactory.matchWidthParams());
        moreButton = uiFactory.createButton(getString(R.string.phone_history_more), ButtonStyle.PLAIN,
                new MultiTask(3, this));
        moreRow = uiFactory.createButtonRow(moreButton);
        moreRow.setGravity(Gravity.CENTER);
        root.addView(moreRow, UiFactory.matchWidthParams());
        uiFactory.setScrollContent(root);
        refreshViews();
        // The first load runs after the views exist, because loadHistory calls refreshViews on
        // them.
        loadHistory(false);
    }

    @Override
    public final void onRestart() {
        super.onRestart();
        loadHistory(false);
    }

    @Override
    public final void onDestroy() {
        // Pending main-thread callbacks are dropped so none of them touches the views after the
        // activity is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
