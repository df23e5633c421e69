/*
 * Drives HistoryActivity, PastTaskActivity and MemoryActivity under Robolectric against
 * StandInCore. Runs and notes are seeded with CoreClient requests, and the screens are read by
 * walking their view trees. Runs get fixed times by swapping StandInCore.clock, which the @After
 * method puts back on the real clock. Memory edits go through AlertDialogs reached with
 * ShadowAlertDialog. Each effect is checked twice: on screen, and by asking the core for its
 * notes. Screens load asynchronously, so every check waits with HostPhone.idleUntil instead of
 * asserting right after setup.
 */
package app.pinky.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.pinky.host.HostPhone;
import app.pinky.host.StandInCore;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.CoreClient;
import unnamed.Pair;
import unnamed.TaskPrefs;

/** History, one past task and the memory notes, against the stand-in core holding runs and notes. */
@RunWith(RobolectricTestRunner.class)
public class HistoryMemoryTest {
    final Context app = RuntimeEnvironment.getApplication();

    /**
     * Without this, a test that froze StandInCore.clock would leave that fixed time for the tests
     * after it.
     */
    @After
    public void realClock() {
        StandInCore.clock = System::currentTimeMillis;
    }

    @Test
    public void historyShowsBothRunsAndOneOpensAsAPastTask() throws Exception {
        HostPhone.turnOnService(PinkyAccessibilityService.class);
        // One hour back, so both runs and their stops lie in the past; the second run starts one
        // minute after the first.
        long t = System.currentTimeMillis() - 3_600_000L;
        run("Book a table", t);
        run("Call the dentist", t + 60_000L);

        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        // Waits both for the count and for loading to clear, so the assertions never see a
        // half-filled list.
        assertTrue(HostPhone.idleUntil(() -> history.entries.size() == 2 && !history.loading, 5000));
        ArrayList<String> shown = texts(history.historyList);
        // Newest first: the run started at t + 60 s must be listed above the run started at t.
        assertTrue(shown.toString(), shown.indexOf("Call the dentist") < shown.indexOf("Book a table"));
        assertTrue(shown.indexOf("Book a table") >= 0);
        // Both runs were ended by stop, so the stopped end label must appear among the rows.
        assertTrue(shown.contains(app.getString(R.string.phone_end_stopped)));
        // Formatted with the same DurationFormat the screen uses, so the check holds whatever
        // format that produces.
        String time = unnamed.DurationFormat.formatTime(history, t + 60_000L);
        assertTrue(shown.toString(), shown.stream().anyMatch(s -> s.contains(time)));
        // With only two runs the core reports nothing older, so the More row stays hidden.
        assertEquals(View.GONE, history.moreRow.getVisibility());

        // The matching text view may not take clicks itself, so clickable climbs to the nearest
        // clickable ancestor.
        clickable(find(history.historyList, "Book a table")).performClick();
        Intent open = shadowOf(history).getNextStartedActivity();
        assertEquals(PastTaskActivity.class.getName(), open.getComponent().getClassName());
        // Robolectric only records the started intent, so the test replays it into a new activity.
        PastTaskActivity past = Robolectric.buildActivity(PastTaskActivity.class, open).setup().get();
        assertTrue(HostPhone.idleUntil(() -> "Book a table".equals(past.title.getText().toString()), 5000));
        assertEquals(View.VISIBLE, past.meta.getVisibility());
        assertTrue(texts(past.end.container).contains(app.getString(R.string.phone_end_stopped)));
        assertEquals(View.VISIBLE, past.steps.container.getVisibility());
        assertTrue(texts(past.steps.container).contains("Book a table"));
        // The note view carries the gone and failed messages, so it stays hidden for a task that
        // could be read.
        assertEquals(View.GONE, past.note.getVisibility());
    }

    @Test
    public void moreAddsOlderRunsWhileTheCoreSaysMore() throws Exception {
        HostPhone.turnOnService(PinkyAccessibilityService.class);
        long t = System.currentTimeMillis() - 3_600_000L;
        // 31 runs, one second apart: Task 31 is the newest and Task 1 the oldest.
        for (int i = 1; i <= 31; i++) run("Task " + i, t + i * 1000L);

        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        // The first page holds 30 entries, which leaves Task 1 out and shows the More row.
        assertTrue(HostPhone.idleUntil(() -> history.entries.size() == 30 && !history.loading, 5000));
        assertEquals(View.VISIBLE, history.moreRow.getVisibility());
        assertFalse(texts(history.historyList).contains("Task 1"));

        // More fetches the one remaining older run; after that the core has nothing further, and
        // the row hides again.
        history.moreButton.performClick();
        assertTrue(HostPhone.idleUntil(() -> history.entries.size() == 31 && !history.loading, 5000));
        assertTrue(texts(history.historyList).contains("Task 1"));
        assertEquals(View.GONE, history.moreRow.getVisibility());
        // 31 distinct ids show that paging appended the older run rather than repeating one from
        // the first page.
        HashSet<String> ids = new HashSet<>();
        for (JSONObject e : history.entries) ids.add(e.getString("id"));
        assertEquals(31, ids.size());
    }

    @Test
    public void unknownPastTaskSaysItIsGone() throws Exception {
        HostPhone.turnOnService(PinkyAccessibilityService.class);
        // No task t404 was ever created in the core, so the screen must say the task is gone.
        PastTaskActivity past = Robolectric.buildActivity(PastTaskActivity.class,
                new Intent(app, PastTaskActivity.class).putExtra("app.pinky.companion.extra.TASK", "t404")).setup().get();
        String gone = app.getString(R.string.phone_history_gone);
        assertTrue(HostPhone.idleUntil(() -> gone.equals(past.note.getText().toString()), 5000));
        // No end section is shown for a task that does not exist.
        assertEquals(View.GONE, past.end.container.getVisibility());
    }

    @Test
    public void withoutTheCoreEachScreenShowsItsReadFailure() {
        // The accessibility service is off, so no core runs.
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        // Both history screens are expected to show the same read-failure text; the memory screen
        // has its own.
        String failed = app.getString(R.string.phone_history_failed);
        assertTrue(HostPhone.idleUntil(() -> failed.equals(history.noteView.getText().toString()), 5000));

        PastTaskActivity past = Robolectric.buildActivity(PastTaskActivity.class,
                new Intent(app, PastTaskActivity.class).putExtra("app.pinky.companion.extra.TASK", "t1")).setup().get();
        assertTrue(HostPhone.idleUntil(() -> failed.equals(past.note.getText().toString()), 5000));

        MemoryActivity memory = Robolectric.buildActivity(MemoryActivity.class).setup().get();
        String unread = app.getString(R.string.phone_memory_read_failed);
        assertTrue(HostPhone.idleUntil(() -> unread.equals(memory.noteView.getText().toString()), 5000));
        // Add stays disabled while the notes cannot be read.
        assertFalse(memory.addButton.isEnabled());
    }

    @Test
    public void memoryAddedEditedAndDeletedIsGoneFromTheCore() throws Exception {
        HostPhone.turnOnService(PinkyAccessibilityService.class);
        note("Coffee is black");
        note("The dentist is Dr. Vale");
        // openMemory waits until the screen lists exactly this many notes.
        MemoryActivity memory = openMemory(2);
        assertTrue(texts(memory.list).contains("Coffee is black"));
        // Notes added by request carry the from-you source label.
        assertTrue(texts(memory.list).contains(app.getString(R.string.phone_memory_from_you)));

        memory.addButton.performClick();
        save("Tea is green");
        assertTrue(HostPhone.idleUntil(() -> texts(memory.list).contains("Tea is green"), 5000));
        // Showing the note on screen is not enough; the core must hold it as well.
        assertTrue(coreNotes().contains("Tea is green"));

        clickable(find(memory.list, "Tea is green")).performClick();
        // Tapping a note opens a choice dialog. Item 0 opens the text dialog with the note's
        // current text filled in.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("Tea is green", dialogInput().getText().toString());
        save("Tea is sencha");
        assertTrue(HostPhone.idleUntil(() -> texts(memory.list).contains("Tea is sencha"), 5000));
        // Still three notes: the edit replaced Tea is green rather than adding a fourth.
        assertEquals(3, coreNotes().size());
        assertTrue(coreNotes().contains("Tea is sencha"));

        clickable(find(memory.list, "Tea is sencha")).performClick();
        // Item 1 of the same choice dialog deletes the note.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertTrue(HostPhone.idleUntil(() -> memory.memories.length() == 2, 5000));
        assertFalse(texts(memory.list).contains("Tea is sencha"));
        assertEquals(2, coreNotes().size());
        assertFalse(coreNotes().contains("Tea is sencha"));
    }

    @Test
    public void deleteAllAsksFirstAndTheSwitchIsSentAsNoMemory() throws Exception {
        HostPhone.turnOnService(PinkyAccessibilityService.class);
        note("Coffee is black");
        note("Tea is green");
        MemoryActivity memory = openMemory(2);

        memory.deleteAll.performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Opening the confirmation deletes nothing by itself; the core still holds both notes.
        assertEquals(2, coreNotes().size());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(HostPhone.idleUntil(() -> memory.memories.length() == 0, 5000));
        assertEquals(0, coreNotes().size());
        // With no notes left, the empty text is shown and Delete all is hidden.
        assertEquals(app.getString(R.string.phone_memory_empty), memory.noteView.getText().toString());
        assertEquals(View.GONE, memory.deleteAll.getVisibility());

        // The use-memory switch starts on, so a start request built by TaskPrefs carries no_memory
        // false.
        assertTrue(memory.useSwitch.isChecked());
        assertFalse(new TaskPrefs(app).buildRequest("start", "k", "anthropic").getBoolean("no_memory"));
        // Clicking the row that holds the switch's label flips the switch; start requests built
        // afterwards carry no_memory true.
        clickable(find(memory.getWindow().getDecorView(), app.getString(R.string.phone_memory_use))).performClick();
        assertFalse(memory.useSwitch.isChecked());
        assertTrue(new TaskPrefs(app).buildRequest("start", "k", "anthropic").getBoolean("no_memory"));
        // A fresh activity reads the stored choice, so its switch is off too.
        MemoryActivity again = Robolectric.buildActivity(MemoryActivity.class).setup().get();
        assertFalse(again.useSwitch.isChecked());
    }

    @Test
    public void noteRulesAndTheCoresRefusals() throws Exception {
        HostPhone.turnOnService(PinkyAccessibilityService.class);
        // 48 notes leave room for exactly two more before the core refuses an add as full at 50.
        for (int i = 1; i <= 48; i++) note("Note number " + i);
        MemoryActivity memory = openMemory(48);

        // validate: blank is refused quietly, whitespace runs count once, 200 code points pass, 201 do not.
        String tooLong = app.getString(R.string.phone_memory_err_long, 200);
        // validate returns null for acceptable text, an empty string for blank text (refused with
        // no message), and the error text otherwise.
        assertEquals("", MemoryActivity.validate(memory, " \n\t "));
        assertNull(MemoryActivity.validate(memory, repeat("\uD83C\uDF75", 200)));
        assertEquals(tooLong, MemoryActivity.validate(memory, repeat("\uD83C\uDF75", 201)));
        // 67 × "ab" plus four spaces is 402 chars. If each space run counts once and the trailing
        // run is dropped, that is 67 × 3 − 1 = 200, so it passes here. The core refuses the same
        // text further down.
        assertNull(MemoryActivity.validate(memory, repeat("ab    ", 67)));

        memory.addButton.performClick();
        // save returns the dialog so it can be checked after Save; blank text leaves it open with
        // no message.
        AlertDialog add = save("   ");
        assertTrue("blank text keeps the dialog open", add.isShowing());
        // Too-long text is caught before any request is sent: the error shows inside the dialog
        // and the core still has 48 notes.
        save(repeat("x", 201));
        assertTrue(add.isShowing());
        assertTrue(texts(add.getWindow().getDecorView()).contains(tooLong));
        assertEquals(48, coreNotes().size());

        // The core's refusals show their texts and give the text back in the dialog.
        String spaced = repeat("ab    ", 67);
        // This text passes the local check, so only the core can refuse it; this exercises the
        // refusal path.
        save(spaced);
        refused(R.string.phone_memory_err_long, spaced);

        save("My bank pin is 4411");
        refused(R.string.phone_memory_err_sensitive, "My bank pin is 4411");

        // Two more notes fill the core to 50, so the next add is refused as full.
        note("Note number 49");
        note("Note number 50");
        save("Tea is green");
        refused(R.string.phone_memory_err_full, "Tea is green");
        assertEquals(50, coreNotes().size());

        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        clickable(find(memory.list, "Note number 1")).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Edits are refused by the core as well; after this refusal Note number 1 must still be
        // stored unchanged.
        save("The door code is 88213344556677");
        refused(R.string.phone_memory_err_sensitive, "The door code is 88213344556677");
        assertTrue(coreNotes().contains("Note number 1"));
    }

    // ---- helpers ----

    /** One run in the core: started at startMs, stopped half a minute later. */
    private static void run(String task, long startMs) throws Exception {
        // The clock is set before each request, so the core stamps the start at startMs and the
        // stop 30 s later.
        StandInCore.clock = () -> startMs;
        CoreClient.request(CoreClient.command("start", new Pair("task", task), new Pair("service", "anthropic"),
                new Pair("key", "k"), new Pair("model", "m")));
        StandInCore.clock = () -> startMs + 30_000L;
        CoreClient.request(CoreClient.command("stop"));
    }

    /**
     * Adds the note straight through the core, without the screen's dialog or its validate check.
     */
    private static void note(String text) throws Exception {
        CoreClient.request(CoreClient.command("memory_add", new Pair("text", text)));
    }

    /**
     * Reads the notes straight from the core, in the order the core lists them.
     */
    private static ArrayList<String> coreNotes() throws Exception {
        JSONArray list = CoreClient.request(CoreClient.command("memories")).getJSONArray("memories");
        ArrayList<String> out = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) out.add(list.getJSONObject(i).getString("text"));
        return out;
    }

    private static MemoryActivity openMemory(int notes) {
        MemoryActivity memory = Robolectric.buildActivity(MemoryActivity.class).setup().get();
        assertTrue(HostPhone.idleUntil(() -> memory.memories.length() == notes, 5000));
        return memory;
    }

    /** Types text into the open text dialog and taps Save; returns that dialog. */
    private static AlertDialog save(String text) {
        shadowOf(android.os.Looper.getMainLooper()).idle(); // the dialog's show listener wires Save
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialogInput().setText(text);
        // The positive button is Save; whether the dialog then closes depends on validation and on
        // the core's answer.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    /** The refusal's toast, then the dialog open again with the text that was refused. */
    private void refused(int message, String text) {
        // The full message takes the limit 50 as its format argument and the long message takes
        // 200; the sensitive message takes none.
        String expected = message == R.string.phone_memory_err_full ? app.getString(message, 50)
                : message == R.string.phone_memory_err_long ? app.getString(message, 200) : app.getString(message);
        // All three must hold at the same time: the toast text, the dialog shown again, and the
        // refused text restored in its input.
        assertTrue(expected, HostPhone.idleUntil(() -> expected.equals(ShadowToast.getTextOfLatestToast())
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && text.equals(dialogInput().getText().toString()), 5000));
        // Cleared so the next refused() call cannot match this toast.
        ShadowToast.reset();
    }

    private static EditText dialogInput() {
        // A one-slot array lets the lambda record the first EditText found; later matches are
        // ignored.
        View[] found = new View[1];
        walk(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), v -> {
            if (v instanceof EditText && found[0] == null) found[0] = v;
        });
        assertNotNull("an input dialog is open", found[0]);
        return (EditText) found[0];
    }

    private static String repeat(String s, int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(s);
        return b.toString();
    }

    /**
     * Collects the text of each TextView whose own visibility is VISIBLE, in depth-first order;
     * the visibility of its parents is not checked.
     */
    private static ArrayList<String> texts(View root) {
        ArrayList<String> out = new ArrayList<>();
        walk(root, v -> {
            if (v instanceof TextView && v.getVisibility() == View.VISIBLE) out.add(((TextView) v).getText().toString());
        });
        return out;
    }

    /**
     * Returns the first TextView in depth-first order whose text equals the given text exactly,
     * and fails the test if there is none.
     */
    private static View find(View root, String text) {
        View[] found = new View[1];
        walk(root, v -> {
            if (found[0] == null && v instanceof TextView && text.equals(((TextView) v).getText().toString())) found[0] = v;
        });
        assertNotNull(text, found[0]);
        return found[0];
    }

    /**
     * Starts with v itself and climbs its parents until one is clickable.
     */
    private static View clickable(View v) {
        while (!v.isClickable()) v = (View) v.getParent();
        return v;
    }

    /**
     * Pre-order traversal: each view is visited before its children.
     */
    private static void walk(View v, java.util.function.Consumer<View> each) {
        each.accept(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) walk(((ViewGroup) v).getChildAt(i), each);
        }
    }
}
