/*
 * Keeps a card of step rows in line with a JSON array of task steps. The constructor builds the
 * card once. renderRows then pairs each non-null step with the next row in rows by position,
 * builds and appends a row where none is left, and fills it from DurationFormat.describeStep. The
 * phase that call returns picks the text color and weight, the person icon and the glyph; for the
 * other phases the step's own status string picks the glyph. rows is only cleared together with
 * the card's views.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.pinky.companion.R;

import java.util.ArrayList;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Renders a task's steps as rows in a card, reusing existing rows and updating them in place.
 *
 * <p>Each row shows a status mark in a fixed-width column, a line of text and a detail line.
 */
public final class TaskListRenderer {

    /** The activity rows are inflated into. */
    public final Activity activity;
    /** The colors and view builders the rows use. */
    public final UiFactory theme;
    /** The card the rows are rendered into. */
    public final LinearLayout container;
    /** The rows rendered so far, one per step, kept so they can be updated in place. */
    public final ArrayList rows;
    /** The bold typeface for lines that need attention. */
    public final Typeface boldFont;

    /** Creates a renderer bound to an activity and the theme that builds its views. */
    public TaskListRenderer(Activity activity, UiFactory theme) {
        // Touching theme first makes a null theme fail with a NullPointerException before any
        // field is assigned.
        theme.getClass();
        this.activity = activity;
        this.theme = theme;
        this.container = theme.createClippedCard();
        this.rows = new ArrayList();
        // Weight 600 without italics gives the semi-bold face that WAIT and NOW lines switch to.
        Typeface font = Typeface.create(Typeface.DEFAULT, 600, false);
        font.getClass();
        this.boldFont = font;
    }

    /** Renders the steps into the card, reusing existing rows and updating them in place. */
    public final void renderRows(JSONArray steps, String task) {
        int count = steps.length();
        ArrayList rows = this.rows;
        // Rows are rebuilt only when the array got shorter: 5 rows and 3 steps empty the card and
        // build 3 fresh rows, while 5 rows and 7 steps reuse all 5 and append 2.
        if (count < rows.size()) {
            container.removeAllViews();
            rows.clear();
        }
        // index walks the array and used counts rows consumed; a null entry advances only index,
        // so for [A, null, B] A takes row 0 and B takes row 1.
        int index = 0;
        int used = 0;
        while (index < count) {
            JSONObject step = steps.optJSONObject(index);
            if (step == null)
                index += 1;
            else {
                // The next unused row is reused for this step when it exists; otherwise a new row
                // is built and appended.
                RowViews row = used < rows.size() ? (RowViews) rows.get(used) : null;
                // used is bumped here, so a row built below is appended at position used - 1, the
                // slot this lookup reads on the next render.
                used += 1;
                Context ctx = activity;
                Typeface normalFont = Typeface.DEFAULT;
                UiFactory theme = this.theme;
                if (row == null) {
                    String startText = "";
                    float fontSize = 15.0F;
                    int colorValue = theme.ink3;
                    int style = 600;
                    TextView title = theme.createText(startText, fontSize, colorValue, style);
                    startText = "";
                    fontSize = 15.0F;
                    colorValue = theme.ink;
                    style = 400;
                    TextView subtitle = theme.createText(startText, fontSize, colorValue, style);
                    String detailStart = "";
                    float detailSize = 13.0F;
                    int color = theme.ink3;
                    int weight = 400;
                    TextView detail = theme.createText(detailStart, detailSize, color, weight);
                    int leftInset = 0;
                    int topInset = theme.dp(2);
                    detail.setPadding(leftInset, topInset, 0, 0);
                    String emptyDetail = "";
                    CompanionUtils.setTextOrHide(detail, emptyDetail);
                    // mutate gives this row its own drawable state so the tint does not reach
                    // other users of the resource; explicit 16dp bounds are needed because
                    // setCompoundDrawablesRelative draws with the drawable's current bounds.
                    Drawable icon = ctx.getDrawable(R.drawable.ic_person);
                    if (icon != null)
                        icon = icon.mutate();
                    if (icon != null) {
                        int iconColor = theme.ink2;
                        icon.setTint(iconColor);
                        int iconSize = theme.dp(16);
                        icon.setBounds(0, 0, iconSize, iconSize);
                    }
                    LinearLayout textColumn = new LinearLayout(ctx);
                    textColumn.setOrientation(LinearLayout.VERTICAL);
                    textColumn.addView(subtitle);
                    textColumn.addView(detail);
                    LinearLayout rowLayout = new LinearLayout(ctx);
                    rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                    int leftPadDp = 14;
                    int leftPad = theme.dp(leftPadDp);
                    int verticalPadDp = 10;
                    int verticalPad = theme.dp(verticalPadDp);
                    int rightPadDp = 16;
                    // Row padding is 14dp left, 10dp top and bottom, and 16dp right.
                    rowLayout.setPadding(leftPad, verticalPad, theme.dp(rightPadDp), theme.dp(verticalPadDp));
                    int railWidthDp = 22;
                    int railWidth = theme.dp(railWidthDp);
                    // -2 is WRAP_CONTENT; the fixed 22dp width keeps every row's mark in one
                    // column.
                    LinearLayout.LayoutParams railParams = new LinearLayout.LayoutParams(railWidth, -2);
                    rowLayout.addView(title, railParams);
                    int zeroWidth = 0;
                    // Zero width with weight 1 gives the text column all the width the rail
                    // leaves.
                    LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(zeroWidth, -2, 1.0f);
                    rowLayout.addView(textColumn, textParams);
                    LinearLayout layout = rowLayout;
                    row = new RowViews(layout, title, subtitle, detail, icon);
                    rows.add(row);
                    theme.addDivided(container, layout);
                }
                TextView text = row.text;
                String taskText = task;
                Set activeStates = DurationFormat.activeStates;
                Resources res = ctx.getResources();
                res.getClass();
                // last is true only for the array's final entry, e.g. index 3 when count is 4; if
                // that entry is null, no rendered step gets true.
                boolean last = index == count - 1;
                Triple described = DurationFormat.describeStep(res, step, last, taskText);
                Phase phase = (Phase) described.third;
                String display = (String) described.first;
                String detailText = (String) described.second;
                CompanionUtils.setTextOrHide(text, display);
                CompanionUtils.setTextOrHide(row.detail, detailText);
                // WAIT lines are amber and bold, NOW lines bold in ink, all others regular in ink.
                int textColor = phase == Phase.WAIT ? theme.amber : theme.ink;
                text.setTextColor(textColor);
                Typeface typeface = (phase == Phase.WAIT || phase == Phase.NOW) ? boldFont : normalFont;
                text.setTypeface(typeface);
                Drawable icon = null;
                String status = step.optString("status");
                status.getClass();
                TextView markView = row.mark;
                Phase you = Phase.YOU;
                if (phase == you)
                    icon = row.icon;
                Drawable[] drawables = markView.getCompoundDrawablesRelative();
                // The start drawable is compared by identity and replaced only on change; only the
                // YOU phase sets the icon, every other phase clears it.
                boolean changed = drawables[0] != icon;
                if (changed)
                    markView.setCompoundDrawablesRelative(icon, null, null, null);
                // Phase wins over status: YOU shows no glyph beside its icon, WAIT an amber
                // ellipsis, NOW an accent bullet. Otherwise "uncertain" gives an amber check, a
                // failedStatuses entry an ink3 dash, an okStatuses entry a green check, anything
                // else a red cross. optString yields an empty string for a step without status,
                // and okStatuses holds it, so such a step shows a green check.
                Pair mark;
                if (phase == you) {
                    Object color = theme.ink2;
                    mark = new Pair("", color);
                } else if (phase == Phase.WAIT) {
                    Object color = theme.amber;
                    mark = new Pair("…", color);
                } else if (phase == Phase.NOW) {
                    Object color = theme.accent;
                    mark = new Pair("•", color);
                } else if (status.equals("uncertain")) {
                    Object color = theme.amber;
                    mark = new Pair("✓", color);
                } else {
                    Set failed = failedStatuses;
                    Set failedSet = failed;
                    if (failedSet.contains(status)) {
                        Object color = theme.ink3;
                        mark = new Pair("–", color);
                    } else {
                        Set ok = okStatuses;
                        Set done = ok;
                        if (done.contains(status)) {
                            Object color = theme.green;
                            mark = new Pair("✓", color);
                        } else {
                            Object color = theme.red;
                            mark = new Pair("✕", color);
                        }
                    }
                }
                String markText = (String) mark.first;
                int markColor = ((Number) mark.second).intValue();
                String oldText = markView.getText().toString();
                // The glyph is reset only when it differs, while the color is set every time.
                boolean same = CompanionUtils.equalsNullSafe(oldText, markText);
                if (!same)
                    markView.setText(markText);
                markView.setTextColor(markColor);
                int next = index + 1;
                index = next;
            }
        }
    }

    /** The step statuses drawn as done, with a green check. */
    public static final Set okStatuses = CompanionUtils.setOf(new String[]{"settled", "user", "", "running"});
    /** The step statuses drawn as ended, with a faint dash. */
    public static final Set failedStatuses = CompanionUtils.setOf(new String[]{"approval_denied", "stopped", "stale", "expired", "user_took_over",
            "paused", "device_locked", "device_offline", "device_needs_setup", "device_paused"});

}
