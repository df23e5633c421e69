/*
 * Dialog click handler whose kind picks the action. Kind 0 dismisses the dialog and then passes
 * the clicked button or item index to a Callback. Kind 1 passes the index without dismissing. Any
 * other kind runs a Task and ignores which.
 */
package unnamed;

import android.content.DialogInterface;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;


    public DialogClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (kind) {
            case 0: {
                Callback callback = (Callback) target;
                // Dismiss is called before the callback, so the callback runs with the dialog
                // already closing.
                dialogInterface.dismiss();
                callback.handle(which);
                return;
            }
            case 1: {
                ((Callback) target).handle(which);
                return;
            }
            default: {
                Task onPositive = (Task) target;
                onPositive.run();
                return;
            }
        }
    }

}
