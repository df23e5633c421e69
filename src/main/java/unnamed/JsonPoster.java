package unnamed;

import org.json.JSONObject;

/** A [ResultCallback] that posts a task to the owner's [handler]: for kind 0
 *  the JSON object is passed along, otherwise only the owner is. */
public final class JsonPoster implements ResultCallback {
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
                JSONObject obj2 = (JSONObject) obj;
                // Throws NullPointerException on a null result, so nothing is posted for it.
                obj2.getClass();
                owner.handler.post(new PostJsonRunnable(owner, obj2, 12));
                return ModelCatalog.UNIT;
            // Other kinds expect a non-null String; it is checked, but only the owner reaches
            // ShowMessage.
            default:
                ((String) obj).getClass();
                owner.handler.post(new ShowMessage(owner, 2));
                return ModelCatalog.UNIT;
        }
    }
}
