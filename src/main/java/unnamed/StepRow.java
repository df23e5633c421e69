package unnamed;

import android.app.Activity;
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

        TextView textView = uiFactory.createText(number, 13f, -1, 700);
        textView.setGravity(Gravity.CENTER);
        textView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        numberView = textView;

        int color = uiFactory.ink;
        titleView = uiFactory.createText(text, 15f, color, 600);

        Activity activity = uiFactory.context;
        LinearLayout ll = new LinearLayout(activity);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setPadding(uiFactory.dp(36), uiFactory.dp(4), 0, 0);
        contentLayout = ll;

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(0, uiFactory.dp(12), 0, 0);

        LinearLayout linearLayout = new LinearLayout(activity);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(uiFactory.dp(24), uiFactory.dp(24));
        params.setMarginEnd(uiFactory.dp(12));
        View numberView = this.numberView;
        linearLayout.addView(numberView, params);

        View titleView = (View) this.titleView;
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, height, 1f);
        linearLayout.addView(titleView, layoutParams);

        root.addView(linearLayout, UiFactory.matchWidthParams());
        root.addView(ll, UiFactory.matchWidthParams());
        this.root = root;
    }

    public StepRow(TaskActivity taskActivity, UiFactory uiFactory, TaskAction action) {
        uiFactory.getClass();

        titleView = taskActivity;
        look = uiFactory;
        root = action;

        LinearLayout ll = new LinearLayout(taskActivity);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setPadding(0, uiFactory.dp(12), 0, 0);
        contentLayout = ll;

        TextView textView = uiFactory.createText("", 13f, uiFactory.red, 400);
        textView.setPadding(0, uiFactory.dp(6), 0, 0);
        numberView = textView;

        number = "";
    }


    /** @param done the step is done
     * @param current the step is the current one, and its content shows */
    public void setState(boolean done, boolean current) {
        String s;
        if (done) {
            s = "✓";
        } else {
            s = number;
        }

        var view = numberView;
        String string = view.getText().toString();
        if (!CompanionUtils.equalsNullSafe(string, s)) {
            view.setText(s);
        }

        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.OVAL);

        UiFactory uiFactory = look;
        int color;
        if (done) {
            color = uiFactory.green;
        } else if (current) {
            color = uiFactory.accentButton;
        } else {
            color = uiFactory.bg3;
        }

        gradientDrawable.setColor(color);
        view.setBackground(gradientDrawable);

        int color2;
        if (done || current) {
            color2 = -1;
        } else {
            color2 = uiFactory.ink3;
        }

        view.setTextColor(color2);

        ((TextView) titleView).setTextColor(current ? uiFactory.ink : uiFactory.ink3);

        CompanionUtils.setVisible(contentLayout, current);
    }
}
