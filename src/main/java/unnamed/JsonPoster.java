package unnamed;

import org.json.JSONObject;

/** A [Callback] that posts a task to the owner's [handler]: for kind 0
 *  the JSON object is passed along, otherwise null, which shows the idle look. */
public final class JsonPoster implements Callback {
    public final int kind;
    public final FloatingButton owner;

    public JsonPoster(FloatingButton owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final Object handle(Object obj) {
        int kind = this.kind;
        FloatingButton owner = this.owner;
        switch (kind) {
            case 0:
                JSONObject json = (JSONObject) obj;
                // Throws NullPointerException on a null result, so nothing is posted for it.
                json.getClass();
                owner.handler.post(new UiActionRunnable(owner, json, 12));
                return ModelCatalog.UNIT;
            // Other kinds expect a non-null String (the subscription's error); it is checked, but
            // the button only drops back to its idle look.
            default:
                ((String) obj).getClass();
                owner.handler.post(new UiActionRunnable(owner, null, 12));
                return ModelCatalog.UNIT;
        }
    }
}
