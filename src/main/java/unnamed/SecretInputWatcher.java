package unnamed;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.TextView;

/**
 * Follows edits in an input dialog: any edit clears the error line, and for secret input Confirm
 * is enabled only while the text is not blank.
 */
public final class SecretInputWatcher implements TextWatcher {
    public final TextView error;
    public final InputKind mode;
    public final Button confirm;

    public SecretInputWatcher(TextView error, InputKind mode, Button confirm) {
        this.error = error;
        this.mode = mode;
        this.confirm = confirm;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public final void afterTextChanged(Editable s) {
        CompanionUtils.setTextOrHide(error, "");
        if (mode == InputKind.SECRET) {
            confirm.setEnabled(!CompanionUtils.isBlank(s));
        }
    }
}
