package unnamed;

/**
 * Who drives the phone: side "phone" or "computer", the caller name given with claim, and whether
 * it is an unnamed computer client that never claimed.
 */
public final class Origin {
    public final String side;
    public final String caller;
    public final boolean anonymous;

    public Origin(String side, String caller, boolean anonymous) {
        this.side = side;
        this.caller = caller;
        this.anonymous = anonymous;
    }

    /** Adds side, caller and anonymous to an open object. */
    public final void writeTo(JsonBuilder json) {
        json.field("side", side);
        json.field("caller", caller);
        json.booleanField("anonymous", anonymous);
    }

    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof Origin)) {
            return false;
        }
        Origin origin = (Origin) other;
        return side.equals(origin.side) && caller.equals(origin.caller) && anonymous == origin.anonymous;
    }

    @Override
    public final int hashCode() {
        return (side.hashCode() * 31 + caller.hashCode()) * 31 + Boolean.hashCode(anonymous);
    }
}
