/*
 * Manages the user's saved memory notes: a switch backed by the "use_memory" preference (on by
 * default), a card listing the notes, and buttons to add a note or delete all notes. The notes
 * live in the memories array. renderMemories rebuilds the whole card from that array together with
 * the readFailed flag. On creation and on every restart, a "memories" command is posted to
 * CoreClient inside a DeferredTask tagged with a fresh requestSeq. Add and edit open the same
 * text-input dialog with different check and action objects. validate collapses whitespace and
 * caps a note at 200 code points.
 */
package app.pinky.companion;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.ButtonStyle;
import unnamed.CompanionUtils;
import unnamed.CoreClient;
import unnamed.DeferredTask;
import unnamed.DetailRow;
import unnamed.InputKind;
import unnamed.MemoryAction;
import unnamed.MemoryInputCheck;
import unnamed.MemoryMenuAction;
import unnamed.MemorySwitchListener;
import unnamed.TaskPrefs;
import unnamed.UiFactory;

public final class MemoryActivity extends Activity {
    public UiFactory uiFactory;
    public TaskPrefs settings;
    public Switch useSwitch;
    public LinearLayout list;
    public TextView noteView;
    public TextView addButton;
    public TextView deleteAll;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public int requestSeq;
    /**
     * The array starts empty, so the first render shows the empty state until the fetch completes.
     */
    public JSONArray memories = new JSONArray();
    public boolean readFailed;

    // Returns "" for blank input, an error text when the note is too long, or null when it is valid.
    public static final String validate(MemoryActivity activity, String text) {
        // Every run of whitespace becomes one space, so "a\n\n  b" becomes "a b" before the
        // emptiness and length checks.
        String collapsed = CompanionUtils.trim(text).toString().replaceAll("\\s+", " ");
        if (collapsed.isEmpty()) {
            return "";
        }
        // Code points are counted rather than chars, so a character stored as a surrogate pair
        // counts once; 200 code points pass and 201 fail.
        if (collapsed.codePointCount(0, collapsed.length()) > 200) {
            return CompanionUtils.memoryErrorText(activity.getResources(), "memory_long");
        }
        return null;
    }

    public final void addMemory(String prefill) {
        uiFactory.showTextInput(getString(R.string.phone_memory_add), "", prefill, getString(R.string.phone_memory_hint), InputKind.TEXT, new MemoryInputCheck(this, 0), new MemoryMenuAction(this, 4));
    }

    public final void editMemory(String id, String current) {
        // The note id is captured in the MemoryAction, so saving the dialog targets the existing
        // note rather than adding a new one.
        uiFactory.showTextInput(getString(R.string.phone_memory_edit), "", current, getString(R.string.phone_memory_hint), InputKind.TEXT, new MemoryInputCheck(this, 1), new MemoryAction(this, id, current, 3));
    }

    public final void renderMemories() {
        // The card is cleared and rebuilt in full on every render, so removed or edited notes
        // never leave stale rows behind.
        list.removeAllViews();
        for (int i = 0; i < memories.length(); i++) {
            JSONObject item = memories.optJSONObject(i);
            // Entries that are not JSON objects are skipped silently.
            if (item == null) {
                continue;
            }
            String id = item.optString("id");
            String text = item.optString("text");
            // The subtitle reads "learned in <app>" for learned notes with a non-empty app, plain
            // "learned" for learned notes without one, and "from you" for every other kind.
            DetailRow row = UiFactory.createDetailRowWithDefaults(uiFactory, text, null, item.optString("kind").equals("learned")
                    ? item.optString("app").length() > 0 ? getResources().getString(R.string.phone_memory_learned_in, item.optString("app")) : getResources().getString(R.string.phone_memory_learned)
                    : getResources().getString(R.string.phone_memory_from_you),
                    new MemoryAction(this, text, id, 2), 2);
            row.labelView.setTextIsSelectable(false);
            uiFactory.addDivided(list, row.container);
        }
        CompanionUtils.setVisible(list, memories.length() > 0);
        // A failed read takes priority over the empty message; when notes exist the note text is
        // blank.
        CompanionUtils.setTextOrHide(noteView, readFailed
                ? getString(R.string.phone_memory_read_failed)
                : memories.length() == 0 ? getString(R.string.phone_memory_empty) : "");
        // Adding is disabled after a failed read and once 50 notes exist, for example 49 notes
        // leave it enabled and 50 dim it.
        UiFactory.setEnabledDimmed(addButton, !readFailed && memories.length() < 50);
        CompanionUtils.setVisible(deleteAll, memories.length() > 0);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uiFactory = new UiFactory(this);
        settings = new TaskPrefs(this);
        LinearLayout root = uiFactory.createColumn();
        root.addView(UiFactory.createIconRow(6, uiFactory, getString(R.string.phone_memory)), UiFactory.matchWidthParams());
        TextView intro = uiFactory.createText(getString(R.string.phone_memory_intro), 13.0F, uiFactory.ink2, 400);
        intro.setPadding(uiFactory.dp(4), uiFactory.dp(4), uiFactory.dp(4), 0);
        root.addView(intro, UiFactory.matchWidthParams());
        DetailRow control = UiFactory.createDetailRowWithDefaults(uiFactory, getString(R.string.phone_memory_use), null, getString(R.string.phone_memory_use_desc),
                new MemoryMenuAction(this, 0), 2);
        useSwitch = new Switch(this);
        // The preference defaults to true, so the switch starts on until the user turns it off.
        useSwitch.setChecked(settings.prefs.getBoolean("use_memory", true));
        useSwitch.setContentDescription(getString(R.string.phone_memory_use));
        useSwitch.setOnCheckedChangeListener(new MemorySwitchListener(this));
        ((LinearLayout) control.labelView.getParent()).addView(useSwitch);
        LinearLayout controlCard = uiFactory.createClippedCard();
        uiFactory.addDivided(controlCard, control.container);
        root.addView(controlCard, uiFactory.topSpacing(16));
        root.addView(uiFactory.createSectionHeader(getString(R.string.phone_memory_notes)), UiFactory.matchWidthParams());
        root.addView(list = uiFactory.createClippedCard(), UiFactory.matchWidthParams());
        CompanionUtils.setTextOrHide(noteView = uiFactory.createHint(""), "");
        root.addView(noteView, UiFactory.matchWidthParams());
        addButton = uiFactory.createButton(getString(R.string.phone_memory_add), ButtonStyle.SECONDARY, new MemoryMenuAction(this, 1));
        deleteAll = uiFactory.createButton(getString(R.string.phone_memory_delete_all), ButtonStyle.DANGER, new MemoryMenuAction(this, 2));
        LinearLayout buttons = uiFactory.createButtonRow(addButton, deleteAll);
        buttons.setGravity(Gravity.START);
        root.addView(buttons, UiFactory.matchWidthParams());
        uiFactory.setScrollContent(root);
        // Rendering before the fetch sets the note, button and list visibility for the empty
        // initial array.
        renderMemories();
        JSONObject command = CoreClient.command("memories");
        int request = ++requestSeq;
        CoreClient.post(new DeferredTask(this, command, request, null));
    }

    @Override
    public final void onRestart() {
        super.onRestart();
        JSONObject command = CoreClient.command("memories");
        // Each fetch takes a new request number, so a restart's request is distinguishable from
        // the one issued in onCreate.
        int request = ++requestSeq;
        CoreClient.post(new DeferredTask(this, command, request, null));
    }

    @Override
    public final void onDestroy() {
        // An open input dialog is dismissed first so its window is not left attached to a
        // destroyed activity.
        uiFactory.dismissDialog();
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
