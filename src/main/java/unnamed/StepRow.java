/*
 * Builds the views of one task step: a header with a 24dp round badge holding the step number
 * beside a title, and a content column below it. setState later redraws the badge as done, current
 * or pending, colors the title, and shows the content only for the current step. A second
 * constructor fills the same fields differently: a TaskActivity in titleView, a TaskAction in
 * root, a small red text in numberView, and an empty number.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.pinky.companion.TaskActivity;

/** One step of a task: a number, and below it — when the step is open — what it does. */
public final class StepRow {
    public final UiFactory look;
    public final TextView numberView;
    public final KeyEvent.Callback titleView;
    public final Object root;
    public final LinearLayout contentLayout;

    public String number;

    /** @param index the step's number */
    public StepRow(int index, UiFactory uiFactory, String text) {
        look = uiFactory;

        String number = String.valueOf(index);
        this.number = number;

        TextView badge = uiFactory.createText(number, 13f, Color.WHITE, 700);
        badge.setGravity(Gravity.CENTER);
        // Screen readers skip the badge, so only the title's text is read from the header.
        badge.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        numberView = badge;

        int color = uiFactory.ink;
        titleView = uiFactory.createText(text, 15f, color, 600);

        Activity activity = uiFactory.context;
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        // The 36dp start padding equals the 24dp badge plus its 12dp margin, so the content lines
        // up under the title.
        content.setPadding(uiFactory.dp(36), uiFactory.dp(4), 0, 0);
        contentLayout = content;

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(0, uiFactory.dp(12), 0, 0);

        LinearLayout header = new LinearLayout(activity);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(uiFactory.dp(24), uiFactory.dp(24));
        params.setMarginEnd(uiFactory.dp(12));
        View numberView = this.numberView;
        header.addView(numberView, params);

        View titleView = (View) this.titleView;
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // Zero width with weight 1 lets the title take all the width the badge leaves.
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, height, 1f);
        header.addView(titleView, titleParams);

        root.addView(header, UiFactory.matchWidthParams());
        root.addView(content, UiFactory.matchWidthParams());
        this.root = root;
    }

    public StepRow(TaskActivity taskActivity, UiFactory uiFactory, TaskAction action) {
        uiFactory.getClass();

        titleView = taskActivity;
        look = uiFactory;
        root = action;

        LinearLayout content = new LinearLayout(taskActivity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(0, uiFactory.dp(12), 0, 0);
        contentLayout = content;

        TextView note = uiFactory.createText("", 13f, uiFactory.red, 400);
        note.setPadding(0, uiFactory.dp(6), 0, 0);
        numberView = note;

        number = "";
    }


    /** @param done the step is done
     * @param current the step is the current one, and its content shows */
    public void setState(boolean done, boolean current) {
        String label;
        if (done) {
            label = "✓";
        } else {
            label = number;
        }

        var view = numberView;
        String shown = view.getText().toString();
        // The text is set only when it changes, so repeated calls do not lay out the badge again
        // for nothing.
        if (!CompanionUtils.equalsNullSafe(shown, label)) {
            view.setText(label);
        }

        // A fresh circle is made on each call, so badges never share one drawable.
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);

        UiFactory uiFactory = look;
        int color;
        // Done wins over current: a step that is both done and current is green with a check, yet
        // its content still shows.
        if (done) {
            color = uiFactory.green;
        } else if (current) {
            color = uiFactory.accentButton;
        } else {
            color = uiFactory.bg3;
        }

        circle.setColor(color);
        view.setBackground(circle);

        int textColor;
        if (done || current) {
            textColor = Color.WHITE;
        } else {
            textColor = uiFactory.ink3;
        }

        view.setTextColor(textColor);

        ((TextView) titleView).setTextColor(current ? uiFactory.ink : uiFactory.ink3);

        CompanionUtils.setVisible(contentLayout, current);
    }
}
