/*
 * Shared instances, told apart by kind, serve as callbacks or markers, next to static helpers. The
 * helpers load the model-service catalog from the model_services.json asset, find a service by id,
 * map connection-state strings, join an accessibility event's text, and switch the floating button
 * on or off. loadServices parses the asset under a lock on first use via parseServices and caches
 * the list in a volatile static; findService searches that list.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * kind selects the role of each shared instance; NOT_COMPUTED is the lazy "not computed" marker and UNIT
 * prints as "kotlin.Unit".
 */
public final class ModelCatalog implements Callback {

    public final int kind;

    public ModelCatalog(int kind) {
        this.kind = kind;
    }

    // The event's non-null text pieces, joined with spaces and trimmed.
    public static final String describeEvent(AccessibilityEvent event) {
        Iterable text = event.getText();
        text.getClass();
        ArrayList pieces = new ArrayList();

        for (Object piece : text) {
            if (piece != null) {
                pieces.add(piece);
            }
        }
        return CompanionUtils.trim(CompanionUtils.joinToString(pieces, " ", new OverlayCallback(2))).toString();
    }

    public static final ModelCatalog ACCEPTS_ANY = new ModelCatalog(0);

    public static final ModelCatalog CATALOG = new ModelCatalog(1);

    public static final ModelCatalog NOT_COMPUTED = new ModelCatalog(3);

    public static final ModelCatalog UNIT = new ModelCatalog(4);

    public static ConnectionState parseState(String raw) {
        // A null or unrecognised value falls back to OFF, the same as "off"; matching is
        // case-sensitive, so "Ready" also gives OFF.
        switch (raw != null ? raw : "") {
            case "off":
                return ConnectionState.OFF;
            case "unpaired":
                return ConnectionState.UNPAIRED;
            case "no_port":
                return ConnectionState.NO_PORT;
            case "ready":
                return ConnectionState.READY;
            case "connected":
                return ConnectionState.CONNECTED;
            case "refused":
                return ConnectionState.REFUSED;
            case "failed":
                return ConnectionState.FAILED;
            default:
                return ConnectionState.OFF;
        }
    }

    @Override
    public Object handle(Object o) {
        ((String) o).getClass();
        return null;
    }

    // The parsed model_services.json asset, loaded once.
    public static volatile ArrayList cachedServices = null;

    // Model-service catalog parsing; only services with a supported API are kept.
    public static ArrayList parseServices(String body) throws JSONException {
        // A missing "services" array, or any kept entry without "id", throws JSONException and
        // fails the whole parse; optional fields read as empty strings or false when absent.
        JSONArray services = new JSONObject(body).getJSONArray("services");
        ArrayList result = new ArrayList(services.length());
        int count = services.length();
        for (int i = 0; i < count; i++) {
            JSONObject entry = services.getJSONObject(i);
            String api = entry.optString("api");
            // Entries whose api is neither supported value are skipped, so the result can be
            // shorter than the services array.
            if (!CompanionUtils.equalsNullSafe(api, "anthropic") && !CompanionUtils.equalsNullSafe(api, "openai")) {
                continue;
            }
            // Absent model lists become empty arrays, so the loop below runs zero times.
            JSONArray models = entry.optJSONArray("models");
            if (models == null) {
                models = new JSONArray();
            }
            JSONArray priced = entry.optJSONArray("priced_models");
            if (priced == null) {
                priced = new JSONArray();
            }
            String id = entry.getString("id");
            String name = entry.optString("name");
            String region = entry.optString("region");
            String baseUrl = entry.optString("base_url");
            IntProgression modelRange = CompanionUtils.rangeOf(0, models.length());
            ArrayList modelList = new ArrayList(CompanionUtils.sizeOrDefault(modelRange));
            Iterator modelIterator = modelRange.iterator();
            while (true) {
                IntRangeIterator position = (IntRangeIterator) modelIterator;
                if (!position.hasNext()) {
                    break;
                }
                JSONObject model = models.getJSONObject(position.nextInt());
                // Each model must have an id; a missing name comes back from optString as an empty
                // string.
                modelList.add(new ModelInfo(Objects.requireNonNull(model.getString("id")), Objects.requireNonNull(model.optString("name"))));
            }
            boolean keyOptional = entry.optBoolean("key_optional");
            boolean custom = entry.optBoolean("custom");
            boolean local = entry.optBoolean("local");
            IntProgression pricedRange = CompanionUtils.rangeOf(0, priced.length());
            ArrayList pricedList = new ArrayList(CompanionUtils.sizeOrDefault(pricedRange));
            Iterator pricedIterator = pricedRange.iterator();
            while (true) {
                IntRangeIterator position = (IntRangeIterator) pricedIterator;
                if (!position.hasNext()) {
                    break;
                }
                pricedList.add(priced.getString(position.nextInt()));
            }
            result.add(new ServiceConfig(id, name, region, api, baseUrl, modelList, keyOptional, custom, local, pricedList));
        }

        return result;
    }

    // The floating button is on while the flag file exists.
    public static void setFloatingButtonEnabled(Context context, boolean enabled) {
        // Only the file's presence matters; createNewFile and delete just return false when it is
        // already in the wanted state, so only a thrown error reaches the catch.
        File flag = new File(context.getFilesDir(), "floating_button");
        try {
            if (enabled) {
                flag.createNewFile();
            } else {
                flag.delete();
            }
        } catch (Exception e) {
            String tag = "PinkyQuick";
            StringBuilder prefix = new StringBuilder().append("could not turn the floating button ");
            String label = enabled ? "on" : "off";
            String msg = prefix.append(label).toString();
            Log.w(tag, msg, e);
        }
        // The broadcast goes out even if the file change failed, and setPackage restricts it to
        // this app's receivers.
        context.sendBroadcast(new Intent("app.pinky.companion.action.BUBBLE").setPackage(context.getPackageName()));
    }

    public List loadServices(Context context) {
        try {
            // Double-checked locking: the volatile read lets later calls skip the lock, and the
            // second read inside the lock on this instance keeps callers that share it from
            // parsing twice.
            ArrayList cached = cachedServices;
            if (cached == null) {
                ArrayList loaded;
                synchronized (this) {
                    loaded = cachedServices;
                    if (loaded == null) {
                        InputStream stream = context.getApplicationContext().getAssets().open("model_services.json");
                        stream.getClass();
                        Charset cs = StandardCharsets.UTF_8;
                        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, cs), 8192);
                        try {
                            StringWriter writer = new StringWriter();
                            char[] buffer = new char[8192];
                            // Reads up to 8192 chars at a time until read returns -1, gathering
                            // the whole asset into one string.
                            for (int read = reader.read(buffer); read >= 0; read = reader.read(buffer)) {
                                writer.write(buffer, 0, read);
                            }
                            String json = writer.toString();
                            json.getClass();
                            loaded = parseServices(json);
                        } catch (Throwable e) {
                            // Close the reader without hiding the original failure.
                            CompanionUtils.closeFinally(reader, e);
                            throw e;
                        }
                        // Closed here only on success; the failure path closes it in closeFinally.
                        reader.close();
                        // Only a successful parse is cached, so after a failure the next call
                        // tries again.
                        ModelCatalog.cachedServices = loaded;
                    }
                }
                return loaded;
            }
            return cached;
        } catch (Throwable thrown) {
            // Any failure, including a checked IOException or JSONException, is rethrown unchanged
            // through sneakyThrow, although loadServices declares nothing.
            throw sneakyThrow(thrown);
        }
    }

    public ServiceConfig findService(Context context, String serviceId) {
        // serviceId must not be null; ids are compared with equals, the first match wins, and null
        // comes back when none matches.
        serviceId.getClass();
        Iterator services = loadServices(context).iterator();
        while (services.hasNext()) {
            Object service = services.next();
            if (((ServiceConfig) service).id.equals(serviceId)) {
                return (ServiceConfig) service;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        if (kind == 4) {
            return "kotlin.Unit";
        }
        return super.toString();
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown as is; the
        // RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }

}
