package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Colors the positive button on show, since getButton returns null until
 * the dialog is shown.
 */
public final class DialogColorListener
implements DialogInterface.OnShowListener {
    public final AlertDialog dialog;
    public final UiFactory uiFactory;

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(this.uiFactory.red);
    }

    public DialogColorListener(AlertDialog dialog, UiFactory uiFactory) {
        this.dialog = dialog;
        this.uiFactory = uiFactory;
    }
}
