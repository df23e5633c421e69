package unnamed;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * Writes one JSON object in order; out.toString() is the text once it is closed. Misuse (a value
 * without a name, say) throws IllegalStateException.
 */
public final class JsonBuilder {
    public final JSONStringer out = new JSONStringer();

    public final void open() {
        try { out.object(); } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    public final void close() {
        try { out.endObject(); } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    public final void name(String name) {
        try { out.key(name); } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    public final void stringValue(String value) {
        try { out.value(value); } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    public final void longValue(long value) {
        try { out.value(value); } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    /** A null value is written as JSON null. */
    public final void field(String name, CharSequence value) {
        name(name);
        stringValue(value == null ? null : value.toString());
    }

    public final void booleanField(String name, boolean value) {
        name(name);
        try { out.value(value); } catch (JSONException e) { throw new IllegalStateException(e); }
    }
}
