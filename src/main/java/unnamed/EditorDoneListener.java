/*
 * Runs a task when a text field reports the configured editor action or a hardware Enter key
 * press, and returns true to mark the event consumed.
 */
package unnamed;

import android.view.KeyEvent;
import android.widget.TextView;

public final class EditorDoneListener implements TextView.OnEditorActionListener {
   public final int actionId;
   public final Task target;

   public EditorDoneListener(int actionId, Task target) {
      this.actionId = actionId;
      this.target = target;
   }

   @Override
   public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
      boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
      // An action that differs from the configured one, with no Enter key, is left to the default
      // handling.
      if (actionId != this.actionId && !enter) {
         return false;
      }

      // Consume the key-up of Enter without running the action twice
      if (enter && (event == null || event.getAction() != KeyEvent.ACTION_DOWN)) {
         return true;
      }

      this.target.run();
      return true;
   }
}
