/*
 * One listener class shared by several root views; every kind applies the same rule of turning
 * insets into padding. Because the keyboard inset is included, the padding changes as the keyboard
 * opens and closes.
 */
package unnamed;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;

import app.pinky.companion.AskActivity;

/**
 * Shared window-inset padding for a root view: pad it by the system bars / display
 * cutout / IME insets and consume them.
 */
public final class InsetsPadding implements View.OnApplyWindowInsetsListener {
    public final int kind;

    public InsetsPadding(int kind) {
        this.kind = kind;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        switch (kind) {
            case 0: {
                String assistName = AskActivity.assistActivityName;
                // The three types are OR-ed into one mask, so each side gets the largest inset
                // among them; for example, a 48 px keyboard over a 24 px navigation bar gives a
                // bottom padding of 48.
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                // Returning CONSUMED stops the insets from reaching child views, which would
                // otherwise add the same padding again.
                WindowInsets consumed = WindowInsets.CONSUMED;
                return consumed;
            }
            default: {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                WindowInsets consumed = WindowInsets.CONSUMED;
                return consumed;
            }
        }
    }
}
