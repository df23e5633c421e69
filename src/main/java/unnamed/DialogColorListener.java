package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Colors the positive button (-1 is BUTTON_POSITIVE) on show, since getButton returns null until
 * the dialog is shown.
 */
public final class DialogColorListener
implements DialogInterface.OnShowListener {
    public final AlertDialog dialog;
    public final UiFactory uiFactory;

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        this.dialog.getButton(-1).setTextColor(this.uiFactory.red);
    }

    public DialogColorListener(AlertDialog alertDialog, UiFactory uiFactory) {
        this.dialog = alertDialog;
        this.uiFactory = uiFactory;
    }
}
