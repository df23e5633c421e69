/*
 * Hands the string it gets to MemoryActivity.validate along with the held activity and returns
 * what that call gives back, so a text input can check its text through the Callback interface.
 */
package unnamed;

import app.pinky.companion.MemoryActivity;

import java.io.Serializable;

/**
 * Callback that runs the activity's validation on a string.
 */
public final class MemoryInputCheck implements Callback, Serializable {
    /**
     * Picks a switch branch, but every value ends at the same validate call, so kind 0 and any
     * other number behave alike.
     */
    public final int kind;
    public final MemoryActivity activity;

    public MemoryInputCheck(MemoryActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object handle(Object obj) {
        switch (this.kind) {
            case 0: {
                // The cast throws ClassCastException if the callback gets anything other than a
                // String or null.
                String text = (String) obj;
                // Both kinds run the same validation.
                return MemoryActivity.validate(this.activity, text);
            }
            default: {
                String text = (String) obj;
                return MemoryActivity.validate(this.activity, text);
            }
        }
    }
}
