package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * The show listener for the input dialog: for secret input, Confirm starts disabled while the
 * input is blank; a text watcher follows later changes and a click listener handles Confirm.
 */
public final class SecretDialogListener implements DialogInterface.OnShowListener {

    /** The dialog being shown. */
    public final AlertDialog dialog;
    /** The kind of input asked for. */
    public final InputKind mode;
    /** The input field. */
    public final EditText input;
    /** The text view updated as the input changes. */
    public final TextView counter;
    /** The first callback handed to the confirm listener. */
    public final Callback onPositive;
    /** The second callback handed to the confirm listener. */
    public final Callback onNegative;

    /** Binds the dialog, input kind, input, counter and callbacks. */
    public SecretDialogListener(AlertDialog dialog, InputKind mode, EditText input, TextView counter, Callback onPositive, Callback onNegative) {
        this.dialog = dialog;
        this.mode = mode;
        this.input = input;
        this.counter = counter;
        this.onPositive = onPositive;
        this.onNegative = onNegative;
    }

    /**
     * Buttons exist only once the dialog is shown, so the positive button is fetched and wired
     * here.
     */
    @Override
    public void onShow(DialogInterface dialogInterface) {
        AlertDialog dialog = this.dialog;
        // -1 is BUTTON_POSITIVE.
        Button confirm = dialog.getButton(-1);
        InputKind mode = this.mode;
        InputKind secretMode = InputKind.SECRET;
        EditText input = this.input;
        // Only secret input starts with Confirm disabled while blank; other kinds leave it as it
        // is.
        if (mode == secretMode) {
            Editable text = input.getText();
            text.getClass();
            boolean blank = CompanionUtils.isBlank(text);
            boolean enabled = !blank;
            confirm.setEnabled(enabled);
        }
        TextView counter = this.counter;
        TextWatcher watcher = new SecretInputWatcher(counter, mode, confirm);
        // The watcher handles later edits; the state at show time was set just above.
        input.addTextChangedListener(watcher);
        Callback onPositive = this.onPositive;
        Callback onNegative = this.onNegative;
        View.OnClickListener onClick = new InputConfirmListener(input, onPositive, counter, dialog, onNegative);
        // A listener on the button itself replaces the dialog's default handling, so Confirm does
        // not dismiss the dialog on its own.
        confirm.setOnClickListener(onClick);
    }

}
