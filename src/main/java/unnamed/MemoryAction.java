/*
 * Handles a memory note's item menu and its server edits, with id selecting the role. run shows a
 * two-item list whose picked index returns to handle under id 0, which either calls editMemory or
 * posts a memory_delete command. Under id 3, handle posts memory_edit with the new text and passes
 * DeferredTask an id 1 instance. That default branch toasts the text it receives and calls
 * editMemory again.
 */
package unnamed;

import android.widget.Toast;

import app.pinky.companion.MemoryActivity;
import app.pinky.companion.R;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public final class MemoryAction implements Callback, Task {
   public final int id;
   public final MemoryActivity activity;
   public final String key;
   public final String value;

   public MemoryAction(MemoryActivity activity, String key, String value, int id) {
      this.id = id;
      this.activity = activity;
      this.key = key;
      this.value = value;
   }

   @Override
   public Object handle(Object result) {
      String value = this.value;
      String key = this.key;
      MemoryActivity activity = this.activity;
      switch (this.id) {
      case 0: {
         // choice is the picked item's index: 0 edits, and any other index deletes.
         int choice = (Integer) result;
         if (choice == 0) {
            activity.editMemory(key, value);
         } else {
            JSONObject command = CoreClient.command("memory_delete", new Pair("id", key));
            // Each request takes the next value of the activity's shared requestSeq counter, one
            // above the value stored before.
            int seq = ++activity.requestSeq;
            CoreClient.post(new DeferredTask(activity, command, seq, null));
         }
         return ModelCatalog.UNIT;
      }
      case 3: {
         // Saving the editor: the note keeps its id, and a refusal reopens the editor with the text.
         String text = (String) result;
         JSONObject command = CoreClient.command("memory_edit", new Pair("id", key), new Pair("text", text));
         int seq = ++activity.requestSeq;
         CoreClient.post(new DeferredTask(activity, command, seq, new MemoryAction(activity, key, text, 1)));
         return ModelCatalog.UNIT;
      }
      default: {
         String text = (String) result;
         Toast.makeText(activity.getApplicationContext(), text, Toast.LENGTH_LONG).show();
         activity.editMemory(key, value);
         return ModelCatalog.UNIT;
      }
      }
   }

   @Override
   public Object run() {
      MemoryActivity activity = this.activity;
      UiFactory look = activity.uiFactory;
      // uiFactory is late-initialised; throw null ends this branch so look is non-null below.
      if (look == null) {
         CompanionUtils.throwLateinit("uiFactory");
         throw null;
      }

      // The order here fixes the indexes that handle receives.
      List options = Arrays.asList(new String[]{activity.getString(R.string.phone_memory_edit), activity.getString(R.string.phone_memory_delete)});
      String id = this.value;
      String text = this.key;
      look.showItemList(text, options, new MemoryAction(activity, id, text, 0));
      return ModelCatalog.UNIT;
   }
}
