package unnamed;

import android.content.DialogInterface;

/** Keeps a multi-choice dialog's checked flags in the array that ChoiceSaveListener reads on Save. */
public final class ChoiceToggleListener implements DialogInterface.OnMultiChoiceClickListener {
    public final boolean[] checked;

    public ChoiceToggleListener(boolean[] checked) {
        this.checked = checked;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which, boolean isChecked) {
        checked[which] = isChecked;
    }
}
