/*
 * Builds one scrolling column of task details, blanks or hides each section, then reads the task
 * id from the launching intent and posts it to the core client as a background task. The views,
 * the style factory and a main-looper handler are public fields. onDestroy empties that handler's
 * queue before the activity goes away.
 */
package app.pinky.companion;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;

import unnamed.CompanionUtils;
import unnamed.CoreClient;
import unnamed.BackgroundTask;
import unnamed.TaskListRenderer;
import unnamed.TaskStatusRow;
import unnamed.UiFactory;

/** Read-only view of one past task: title, meta line, outcome row, note and step list. The task
 *  arrives as an intent extra and is loaded in the background; every part starts out empty or
 *  hidden until then. */
public final class PastTaskActivity extends Activity {
  public static final int UNSET = 0;
  public UiFactory style;
  public TextView title, meta, note, stepsHeading;
  public TaskStatusRow end;
  public TaskListRenderer steps;

  public final Handler handler = new Handler(Looper.getMainLooper());

  @Override
  public final void onCreate(Bundle saved) {
    super.onCreate(saved);
    // The UiFactory is kept in style first, since every later view, colour and dp size comes from
    // it.
    LinearLayout root = (style = new UiFactory(this)).createColumn();

    title = style.createText("", 20, style.ink, 600);
    title.setPadding(style.dp(4), style.dp(12), style.dp(4), 0);
    title.setTextIsSelectable(true);
    meta = style.createText("", 13, style.ink3, 400);
    meta.setPadding(style.dp(4), style.dp(4), style.dp(4), 0);
    end = new TaskStatusRow(this, style, null);
    note = style.createHint("");
    stepsHeading = style.createSectionHeader(getString(R.string.phone_task_steps));
    steps = new TaskListRenderer(this, style);

    root.addView(title, UiFactory.matchWidthParams());
    root.addView(meta, UiFactory.matchWidthParams());
    // Only the status row gets a 16-unit top gap; the other children use plain match-width params.
    root.addView(end.container, style.topSpacing(16));
    root.addView(note, UiFactory.matchWidthParams());
    root.addView(stepsHeading, UiFactory.matchWidthParams());
    root.addView(steps.container, UiFactory.matchWidthParams());

    for (TextView tv : Arrays.asList(new TextView[]{title, meta, note})) {
      CompanionUtils.setTextOrHide(tv, "");
    }
    // These three are hidden as whole views rather than blanked, because none of them is a single
    // text.
    for (View v : Arrays.asList(new View[]{end.container, stepsHeading, steps.container})) {
      CompanionUtils.setVisible(v, false);
    }
    style.setScrollContent(root);

    String id = getIntent().getStringExtra("app.pinky.companion.extra.TASK");
    // A missing extra becomes an empty id, so BackgroundTask always gets a non-null string.
    if (id == null) id = "";
    CoreClient.post(new BackgroundTask(this, id, 3));
  }

  @Override
  public final void onDestroy() {
    // The null token matches every pending callback and message, so none runs after destruction.
    handler.removeCallbacksAndMessages(null);
    super.onDestroy();
  }
}
