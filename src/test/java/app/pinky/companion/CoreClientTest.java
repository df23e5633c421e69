/*
 * Exercises CoreClient against the core that PinkyAccessibilityService runs once HostPhone turns
 * it on. It covers a plain request and reply, a refusal arriving as a CodedException that carries
 * its code, and pushed states through a CoreClient.startSocket subscription. Every test depends on
 * the @Before method having turned the service on, since without it no core answers.
 */
package app.pinky.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.pinky.host.HostPhone;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.CodedException;
import unnamed.CoreClient;
import unnamed.CoreSubscriber;
import unnamed.ModelCatalog;
import unnamed.Pair;

/** The app's own CoreClient and CoreSubscriber against the core the service starts. */
@RunWith(RobolectricTestRunner.class)
public class CoreClientTest {
    PinkyAccessibilityService service;

    /**
     * Runs before each test so every request has a core to reach; the returned service is kept as
     * the Context that startSocket needs.
     */
    @Before
    public void turnOnService() {
        service = HostPhone.turnOnService(PinkyAccessibilityService.class);
    }

    @Test
    public void requestIsAnsweredByTheCore() throws Exception {
        // The add's reply only reports ok, so the note is checked by reading the core's list back.
        JSONObject reply = CoreClient.request(CoreClient.command("memory_add", new Pair("text", "Coffee is black")));
        assertTrue(reply.optBoolean("ok"));
        JSONObject list = CoreClient.request(CoreClient.command("memories"));
        assertEquals("Coffee is black", list.getJSONArray("memories").getJSONObject(0).getString("text"));
    }

    @Test
    public void refusalArrivesWithItsCode() {
        try {
            // Must throw because no task was started. fail() throws an AssertionError, which is an
            // Error and not an Exception, so the catch below cannot swallow it.
            CoreClient.request(CoreClient.command("takeover"));
            fail("takeover with nothing running was accepted");
        } catch (Exception e) {
            assertTrue(e instanceof CodedException);
            assertEquals("not_running", ((CodedException) e).code);
        }
    }

    @Test
    public void subscriptionDeliversPushedStates() {
        // Set from the subscriber callback and read by idleUntil; it holds the latest pushed
        // state.
        AtomicReference<JSONObject> last = new AtomicReference<>();
        CoreSubscriber sub = CoreClient.startSocket(service, s -> { last.set((JSONObject) s); return ModelCatalog.UNIT; },
                e -> ModelCatalog.UNIT);
        try {
            // A first state is expected as soon as the subscription opens, before any command is
            // sent.
            assertTrue(HostPhone.idleUntil(() -> last.get() != null, 5000));
            CoreClient.request(CoreClient.command("start", new Pair("task", "Open the calendar"), new Pair("service", "anthropic"),
                    new Pair("key", "k"), new Pair("model", "m")));
            // Later pushes must carry the started task; its text anywhere in the serialized state
            // is enough.
            assertTrue(HostPhone.idleUntil(() -> last.get().toString().contains("Open the calendar"), 5000));
        } finally {
            // Closed in finally so a failed assertion does not leave the subscription open.
            sub.close();
        }
    }
}
