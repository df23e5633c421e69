package unnamed;

import android.os.Handler;
import android.util.Log;

import java.util.concurrent.ExecutorService;

/**
 * A callback and task whose kind picks what it does with the value it is given.
 */
public final class OverlayCallback implements Callback, Task {

    /** Which handling this instance runs. */
    public final int kind;

    /** Creates a callback of the given kind. */
    public OverlayCallback(int kind) {
        this.kind = kind;
    }

    /** Throws an IndexOutOfBoundsException whose message joins the given parts. */
    public static void throwOutOfBounds(String prefix, int index, Object separator, int size) {
        // The parts are joined with no added spaces, e.g. "Index: ", 5, ", Size: ", 3 gives
        // "Index: 5, Size: 3".
        throw new IndexOutOfBoundsException(new StringBuilder(prefix).append(index).append(separator).append(size).toString());
    }

    /** Does nothing beyond touching the main handler. */
    @Override
    public Object run() {
        Handler handler = PairingController.mainHandler;
        return ModelCatalog.UNIT;
    }

    /** Handles the value according to the kind chosen when this object was created. */
    @Override
    public Object handle(Object value) {
        switch (kind) {
            case 0: {
                Exception original = (Exception) value;
                ExecutorService executor = CoreClient.executor;
                return ModelCatalog.UNIT;
            }
            case 2: {
                CharSequence token = (CharSequence) value;
                // A null value fails here, before toString.
                token.getClass();
                return token.toString();
            }
            case 3: {
                Exception original = (Exception) value;
                // A null value counts as success and logs nothing.
                if (original != null)
                    Log.w("PinkyOverlays", "could not give the core the port", original);
                return ModelCatalog.UNIT;
            }
            default: {
                // Kind 1 and every other kind land here and expect an Integer. Only a positive
                // value replaces pairingState, so zero or a negative keeps the old one.
                int number = (Integer) value;
                boolean ok = number > 0;
                if (ok) {
                    PairingController.pairingState = number;
                }
                return ModelCatalog.UNIT;
            }
        }
    }
}
