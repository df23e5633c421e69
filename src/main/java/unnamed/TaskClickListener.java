/*
 * Click handler that runs its Task on each click; every kind value leads to the same target.run()
 * call, and the task's return value is ignored.
 */
package unnamed;

import android.view.View;

public final class TaskClickListener implements View.OnClickListener {
    public final int kind;
    public final Task target;

    public TaskClickListener(int kind, Task target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0: {
                target.run();
                return;
            }
            case 1: {
                target.run();
                return;
            }
            default: {
                target.run();
                return;
            }
        }
    }

}
