/*
 * Click handler with two actions chosen by kind. Kind 0 finishes the AskActivity held as target.
 * Any other kind uses the overlay manager's service as a Context to open TaskActivity.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import app.pinky.companion.AskActivity;
import app.pinky.companion.TaskActivity;

public final class NavigationClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;


    public NavigationClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0: {
                ((AskActivity) this.target).finish();
                return;
            }
            default: {
                Context context = ((PillOverlayManager) this.target).service;
                // NEW_TASK lets the start work from a non-activity Context; REORDER_TO_FRONT
                // brings an existing TaskActivity forward instead of stacking another copy.
                context.startActivity(new Intent(context, TaskActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                return;
            }
        }
    }

}
