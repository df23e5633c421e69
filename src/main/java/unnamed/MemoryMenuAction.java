/*
 * Routes memory-screen commands through one class: run handles the button kinds and handle handles
 * the callback kinds. Deleting takes two steps: a confirm dialog carries a kind 3 action, and
 * confirming it runs the delete. Adding a note posts memory_add with a kind 5 action attached, so
 * a refusal can put the typed text back into the add dialog.
 */
package unnamed;

import android.widget.Toast;

import app.pinky.companion.MemoryActivity;
import app.pinky.companion.R;

/**
 * Memory screen actions by kind: 0 toggles the switch from its row, 1 opens the add dialog, 2 asks
 * before deleting all notes, 3 deletes them; as callbacks, 4 saves a new note and 5 shows a refusal
 * and reopens the add dialog with the text.
 */
public final class MemoryMenuAction implements Task, Callback {
    public final MemoryActivity activity;
    public final int kind;
    public final String text;

    public MemoryMenuAction(MemoryActivity activity, int kind) {
        this(activity, kind, "");
    }

    /**
     * Only kind 5 uses text, as the text to refill the dialog with; the shorter constructor sets
     * it to an empty string.
     */
    public MemoryMenuAction(MemoryActivity activity, int kind, String text) {
        this.activity = activity;
        this.kind = kind;
        this.text = text;
    }

    @Override
    public final Object run() {
        MemoryActivity activity = this.activity;
        switch (kind) {
            case 0:
                activity.useSwitch.toggle();
                return ModelCatalog.UNIT;
            case 1:
                activity.addMemory("");
                return ModelCatalog.UNIT;
            case 2:
                activity.uiFactory.showConfirm(activity.getString(R.string.phone_memory_delete_all),
                        activity.getString(R.string.phone_memory_delete_all_q),
                        activity.getString(R.string.phone_memory_delete), true, new MemoryMenuAction(activity, 3));
                return ModelCatalog.UNIT;
            // Kind 3 lands here, and so does any other kind run is called with that has no case of
            // its own.
            default: {
                // Raising requestSeq before posting marks this request as the newest, so
                // MemoryRefresh drops replies to earlier requests.
                int seq = ++activity.requestSeq;
                CoreClient.post(new DeferredTask(activity, CoreClient.command("memory_clear"), seq, null));
                return ModelCatalog.UNIT;
            }
        }
    }

    @Override
    public final Object handle(Object result) {
        MemoryActivity activity = this.activity;
        switch (kind) {
            case 4: {
                String text = (String) result;
                int seq = ++activity.requestSeq;
                CoreClient.post(new DeferredTask(activity, CoreClient.command("memory_add", new Pair("text", text)),
                        seq, new MemoryMenuAction(activity, 5, text)));
                return ModelCatalog.UNIT;
            }
            // Kind 5 gets the refusal message here; any kind other than 4 also lands here.
            default: {
                Toast.makeText(activity.getApplicationContext(), (String) result, Toast.LENGTH_LONG).show();
                activity.addMemory(text);
                return ModelCatalog.UNIT;
            }
        }
    }
}
