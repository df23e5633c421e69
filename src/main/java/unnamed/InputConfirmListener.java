/*
 * Handles the confirm button of an input dialog. The dialog's text goes to validator, which
 * returns null for accepted text or an error string. When there is an error, it is shown in
 * errorView and the dialog stays open. Otherwise the dialog is dismissed and submitter receives
 * the same text.
 */
package unnamed;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/** confirms an input dialog, keeps it open while the validator reports an error */
public final class InputConfirmListener implements View.OnClickListener {
	public final EditText input;
	public final Callback validator;
	public final TextView errorView;
	public final AlertDialog dialog;
	public final Callback submitter;

	public InputConfirmListener(EditText input, Callback validator, TextView errorView, AlertDialog dialog, Callback submitter) {
		this.input = input;
		this.validator = validator;
		this.errorView = errorView;
		this.dialog = dialog;
		this.submitter = submitter;
	}

	@Override
	public final void onClick(View ignoredView) {
		String text = input.getText().toString();
		String error = (String) validator.handle(text);
		if (error != null) {
			CompanionUtils.setTextOrHide(errorView, error);
			return;
		}
		dialog.dismiss();
		submitter.handle(text);
	}
}
