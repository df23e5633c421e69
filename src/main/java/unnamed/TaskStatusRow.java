package unnamed;

import android.app.Activity;
import android.content.res.Resources;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * The card with a finished task's verdict, its detail and the run summary. With an action, the
 * verdict part is tappable; other views (the suggested memories) may be added to the container.
 */
public final class TaskStatusRow {
    public final Activity activity;
    public final UiFactory ui;
    public final LinearLayout container;
    public final TextView title;
    public final TextView detail;
    public final TextView summary;

    public TaskStatusRow(Activity activity, UiFactory ui, Task action) {
        this.activity = activity;
        this.ui = ui;
        title = ui.createText("", 17f, ui.ink, 600);
        detail = ui.createText("", 15f, ui.ink2, 400);
        detail.setPadding(0, ui.dp(4), 0, 0);
        summary = ui.createText("", 13f, ui.ink3, 400);
        summary.setPadding(0, ui.dp(4), 0, 0);
        LinearLayout head = new LinearLayout(activity);
        head.setOrientation(LinearLayout.VERTICAL);
        head.addView(title, UiFactory.matchWidthParams());
        head.addView(detail, UiFactory.matchWidthParams());
        head.addView(summary, UiFactory.matchWidthParams());
        if (action != null) {
            ui.makeClickable(head, action);
        }
        container = ui.createCard(ui.group);
        container.addView(head, UiFactory.matchWidthParams());
    }

    /** Shows the agent's end verdict and detail, and its steps, cost and time. */
    public final void bindResult(JSONObject agent) {
        Resources res = activity.getResources();
        Pair status = DurationFormat.endStatus(res, agent);
        update(agent.optString("end"), (String) status.first, (String) status.second,
                DurationFormat.buildSummary(res, agent));
    }

    /** As in a history row, done is green, stopped is ink3 and anything else is amber. */
    public final void update(String kind, String title, String detail, String summary) {
        this.title.setText(title);
        this.title.setTextColor(kind.equals("done") ? ui.green : kind.equals("stopped") ? ui.ink3 : ui.amber);
        CompanionUtils.setTextOrHide(this.detail, detail);
        CompanionUtils.setTextOrHide(this.summary, summary);
    }
}
