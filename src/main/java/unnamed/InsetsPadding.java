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
        // Both kinds apply the same padding.
        switch (kind) {
            case 0: {
                String str = AskActivity.assistActivityName;
                // Pad by the union of system bars, display cutout and IME, so content stays clear
                // of the keyboard too.
                Insets insets2 = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                v.setPadding(insets2.left, insets2.top, insets2.right, insets2.bottom);
                // Consuming the insets stops child views from padding for them again.
                WindowInsets CONSUMED = WindowInsets.CONSUMED;
                return CONSUMED;
            }
            default: {
                Insets insets3 = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                v.setPadding(insets3.left, insets3.top, insets3.right, insets3.bottom);
                WindowInsets CONSUMED2 = WindowInsets.CONSUMED;
                return CONSUMED2;
            }
        }
    }
}
