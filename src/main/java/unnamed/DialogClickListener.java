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
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Kind 0 dismisses the dialog before passing the button index. Kind 1 passes it without
        // dismissing. Other kinds run the task and ignore the index.
        switch (kind) {
            case 0: {
                Callback this_aroundBuild = (Callback) target;
                dialogInterface.dismiss();
                this_aroundBuild.handle(i);
                return;
            }
            case 1: {
                ((Callback) target).handle(i);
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
