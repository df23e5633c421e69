/*
 * Drives AskActivity under Robolectric and checks what task a tap on Ask starts by asking the core
 * for its state afterwards: typed text, the assist alias's screen question, and shared text and
 * pictures. open builds each sheet and waits for the core's device status to arrive. ask taps the
 * button, waits for the sheet to finish, destroys it and polls the core until the agent runs.
 * Other tests check why the sheet blocks asking, how refusals made after the tap come back as a
 * toast, and the voice, open-app and backdrop controls. Setup turns the accessibility service on
 * and stores a key, which the ready cases rely on.
 */
package app.pinky.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.pinky.host.HostPhone;
import app.pinky.host.StandInCore;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import unnamed.CoreClient;
import unnamed.Pair;
import unnamed.SecretStore;

/** The ask sheet as the tile, the assist gesture and other apps' share menus open it, against the stand-in core. */
@RunWith(RobolectricTestRunner.class)
public class AskActivityTest {
    /**
     * The package name, used to address the AssistPinky and ShareToPinky aliases by component.
     */
    static final String PKG = "app.pinky.companion";
    Context app;

    /**
     * Runs before each test, so every sheet starts with the service on and a key stored under the
     * service name the sheet uses when no other is saved.
     */
    @Before
    public void phoneWithKey() throws Exception {
        app = RuntimeEnvironment.getApplication();
        HostPhone.turnOnService(PinkyAccessibilityService.class);
        new SecretStore(app).put("anthropic", "sk-test-key");
    }

    /**
     * Only max_steps and max_cost are saved here, so the 20 expected for max_minutes is whatever
     * the sheet sends when none is saved.
     */
    @Test
    public void typedTaskStartsWithTheSavedService() throws Exception {
        app.getSharedPreferences("task", 0).edit().putInt("max_steps", 50).putFloat("max_cost", 5f).commit();
        ActivityController<AskActivity> c = open(new Intent(app, AskActivity.class));
        AskActivity sheet = c.get();
        assertEquals(app.getString(R.string.phone_start), sheet.askButton.getText().toString());
        assertFalse("Start with nothing typed", sheet.askButton.isEnabled());
        sheet.input.setText("Open the calendar");
        assertTrue(sheet.askButton.isEnabled());

        // key_name names which stored key the sheet chose; the key's value is not part of the
        // state.
        JSONObject agent = ask(c).getJSONObject("agent");
        assertEquals("Open the calendar", agent.getString("task"));
        assertEquals("anthropic", agent.getString("key_name"));
        assertEquals(50, agent.getInt("max_steps"));
        assertEquals(20, agent.getInt("max_minutes"));
        assertEquals(5.0, agent.getDouble("max_cost"), 0);
        // The first step carries shown only when the task took a screen, text or images, as the
        // next two tests show.
        assertFalse("a typed task carries no screen, text or images", firstStep().has("shown"));
    }

    /**
     * The assist alias alone puts the sheet in screen mode: Ask is enabled with an empty field,
     * and the task becomes a fixed question about the screen.
     */
    @Test
    public void screenModeFromTheAssistAliasAndTheExtra() throws Exception {
        Intent assist = new Intent(Intent.ACTION_ASSIST).setComponent(new ComponentName(PKG, PKG + ".AssistPinky"));
        ActivityController<AskActivity> c = open(assist);
        assertTrue(texts(c.get()).contains(app.getString(R.string.phone_ask_screen_title)));
        assertTrue("Ask with nothing typed", c.get().askButton.isEnabled());
        assertEquals("What is on my screen?", ask(c).getJSONObject("agent").getString("task"));
        // The shown line is the task followed by a second line naming what went with it, here the
        // screen.
        assertEquals("What is on my screen?\nwith the screen", firstStep().getString("shown"));

        // The SCREEN extra on the plain activity gives the same mode, but the button reads Ask
        // rather than Start and the sheet shows its screen note.
        AskActivity byExtra = open(new Intent(app, AskActivity.class)
                .putExtra("app.pinky.companion.extra.SCREEN", true)).get();
        assertTrue(texts(byExtra).contains(app.getString(R.string.phone_ask_screen_note)));
        assertEquals(app.getString(R.string.phone_ask), byExtra.askButton.getText().toString());
    }

    /**
     * The sheet joins subject and trimmed text with a newline, and the pictures load after setup,
     * so the test polls until both are there.
     */
    @Test
    public void shareWithTextAndTwoImagesStartsATaskCarryingThem() throws Exception {
        ArrayList<Uri> images = new ArrayList<>(Arrays.asList(picture("a.png", "png"), picture("b.jpg", "jpg")));
        Intent share = share(Intent.ACTION_SEND_MULTIPLE, "image/*")
                .putExtra(Intent.EXTRA_SUBJECT, "Dinner")
                .putExtra(Intent.EXTRA_TEXT, "  Table for two at eight  ")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, images);
        ActivityController<AskActivity> c = open(share);
        AskActivity sheet = c.get();
        assertTrue(HostPhone.idleUntil(() -> sheet.sharedImages.size() == 2, 5000));
        assertEquals("Dinner\nTable for two at eight", sheet.sharedText);
        assertEquals(2, thumbnails(sheet));
        // Each sharedImages entry is a Pair of MIME type and bytes, and the second picture was
        // written as JPEG.
        assertEquals("image/jpeg", ((Pair) sheet.sharedImages.get(1)).first);
        assertTrue(((byte[]) ((Pair) sheet.sharedImages.get(0)).second).length > 0);
        assertTrue(sheet.askButton.isEnabled());

        // With nothing typed, the task defaults to What is this?, and the shown line counts the
        // shared characters: 6 for Dinner, 1 for the newline and 22 for the trimmed text, 29 in
        // all.
        JSONObject state = ask(c);
        assertTrue(state.getJSONObject("agent").getBoolean("running"));
        assertEquals("What is this?", state.getJSONObject("agent").getString("task"));
        assertEquals("What is this?\nwith shared text (" + "Dinner\nTable for two at eight".length() + " chars), 2 image(s)",
                firstStep().getString("shown"));
    }

    @Test
    public void shareIntakeRules() throws Exception {
        // ACTION_SEND reads one stream; text is capped at 20,000 characters.
        char[] longText = new char[25_000];
        Arrays.fill(longText, 'x');
        // The 25,000 characters go in with a single Uri under EXTRA_STREAM, as ACTION_SEND carries
        // it.
        AskActivity one = open(share(Intent.ACTION_SEND, "image/png")
                .putExtra(Intent.EXTRA_TEXT, new String(longText))
                .putExtra(Intent.EXTRA_STREAM, picture("one.png", "png"))).get();
        assertTrue(HostPhone.idleUntil(() -> one.sharedImages.size() == 1, 5000));
        assertEquals(20_000, one.sharedText.length());
        assertEquals(1, thumbnails(one));

        // At most four pictures are read, and the sheet says so.
        ArrayList<Uri> five = new ArrayList<>();
        for (int i = 0; i < 5; i++) five.add(picture("p" + i + ".png", "png"));
        AskActivity many = open(share(Intent.ACTION_SEND_MULTIPLE, "image/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, five)).get();
        assertTrue(HostPhone.idleUntil(() -> many.sharedImages.size() == 4, 5000));
        assertEquals(4, thumbnails(many));
        // The note is the resource formatted with 4, the number of pictures actually read out of
        // the five offered.
        assertEquals(app.getString(R.string.phone_ask_first_pictures, 4), many.note.getText().toString());

        // A stream that is not a picture is left out; with no text either, there is nothing to ask about.
        AskActivity nothing = open(share(Intent.ACTION_SEND, "text/plain")
                .putExtra(Intent.EXTRA_STREAM, picture("notes.txt", "png"))).get();
        assertEquals(app.getString(R.string.phone_ask_nothing), nothing.note.getText().toString());
        assertFalse(nothing.askButton.isEnabled());

        // A picture that cannot be read leaves a note and no thumbnail.
        Uri broken = Uri.parse("content://photos.example.provider/gone.png");
        AskActivity bad = open(share(Intent.ACTION_SEND, "image/png").putExtra(Intent.EXTRA_STREAM, broken)).get();
        // No input stream is registered for this Uri, so reading it fails, and hasImages turns
        // false once the sheet gives up on it.
        assertTrue(HostPhone.idleUntil(() -> !bad.hasImages, 5000));
        assertEquals(app.getString(R.string.phone_ask_picture_failed), bad.note.getText().toString());
        assertEquals(0, thumbnails(bad));
    }

    /**
     * The package manager is given an activity for ACTION_RECOGNIZE_SPEECH, so that intent
     * resolves when the mic is tapped.
     */
    @Test
    public void voiceOpenAppAndBackdrop() throws Exception {
        Intent speech = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.activityInfo = new ActivityInfo();
        recognizer.activityInfo.packageName = "speech.recognizer";
        recognizer.activityInfo.name = "speech.recognizer.Listen";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(speech, recognizer);

        AskActivity sheet = open(new Intent(app, AskActivity.class)).get();
        // The typed text ends in two spaces and the spoken result is padded; the sheet yields call
        // mom now, with one space between the parts.
        sheet.input.setText("call mom  ");
        // The mic is found by its content description while the whole view tree is walked.
        View mic = find(sheet.getWindow().getDecorView(), v -> app.getString(R.string.phone_voice).equals(v.getContentDescription()));
        assertNotNull("mic button", mic);
        mic.performClick();
        Intent started = shadowOf(sheet).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, started.getAction());
        // receiveResult hands the recognizer's answer back as if the started activity had returned
        // it.
        shadowOf(sheet).receiveResult(started, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(" now "))));
        assertEquals("call mom now", sheet.input.getText().toString());

        // The VOICE extra starts recognition as soon as the sheet opens, with no tap.
        AskActivity byExtra = open(new Intent(app, AskActivity.class).putExtra("app.pinky.companion.extra.VOICE", true)).get();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH,
                shadowOf(byExtra).getNextStartedActivityForResult().intent.getAction());

        // Open app is offered while asking is blocked; it opens the main screen and closes the sheet.
        StandInCore.current().setComputer("Sort the photos", true);
        AskActivity blocked = open(new Intent(app, AskActivity.class)).get();
        assertTrue(HostPhone.idleUntil(() -> blocked.openButton.getVisibility() == View.VISIBLE, 5000));
        blocked.openButton.performClick();
        assertEquals(TaskActivity.class.getName(), shadowOf(blocked).getNextStartedActivity().getComponent().getClassName());
        assertTrue(blocked.isFinishing());

        AskActivity tapped = open(new Intent(app, AskActivity.class)).get();
        ((ViewGroup) tapped.findViewById(android.R.id.content)).getChildAt(0).performClick();
        // A click on the first child of the content view, the backdrop, finishes the sheet.
        assertTrue(tapped.isFinishing());
    }

    /**
     * Each condition is made true on its own and undone before the next one, so the why line names
     * exactly that reason.
     */
    @Test
    public void sheetSaysWhyAskingIsBlocked() throws Exception {
        StandInCore core = StandInCore.current();
        core.setComputer("Sort the photos", true);
        assertBlocked(R.string.phone_err_computer);
        core.setComputer(null, true);
        core.setDevice(false, "starting");
        assertBlocked(R.string.phone_ask_not_ready);
        core.setDevice(true, "ready");
        // A started task makes the core busy, and stop ends it so the service checks that follow
        // are not masked by busy.
        CoreClient.request(CoreClient.command("start", new Pair("task", "Water the plants"), new Pair("service", "anthropic"),
                new Pair("key", "k"), new Pair("model", "m")));
        assertBlocked(R.string.phone_err_busy);
        CoreClient.request(CoreClient.command("stop"));

        // The compatible service has no model saved, so the sheet reports no model; the other
        // service has no key stored, since setup stored a key only for the default one.
        app.getSharedPreferences("task", 0).edit().putString("service", "openai-compatible").commit();
        assertBlocked(R.string.phone_err_no_model);
        app.getSharedPreferences("task", 0).edit().putString("service", "openai").commit();
        assertBlocked(R.string.phone_no_key);
        app.getSharedPreferences("task", 0).edit().putString("service", "anthropic").commit();
        AskActivity ready = open(new Intent(app, AskActivity.class)).get();
        assertEquals(View.GONE, ready.whyLine.getVisibility());

        // The enabled accessibility list stays empty for the rest of this test, so the no-core
        // reason below is expected even while the device reason also holds.
        shadowOf(app.getSystemService(android.view.accessibility.AccessibilityManager.class))
                .setEnabledAccessibilityServiceList(new ArrayList<>());
        assertBlocked(R.string.phone_err_no_device);

        // A phone whose APK has no core library for it.
        File apk = File.createTempFile("no-core", ".apk");
        apk.deleteOnExit();
        // The APK written here holds only an empty manifest, so it contains no core library for
        // any ABI.
        try (ZipOutputStream zip = new ZipOutputStream(new java.io.FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.closeEntry();
        }
        String installed = app.getApplicationInfo().sourceDir;
        try {
            // sourceDir points at that file and Core.abiCheck is cleared so the check runs again
            // against it; finally restores both, so later tests see the installed APK and check
            // afresh.
            app.getApplicationInfo().sourceDir = apk.getPath();
            Core.abiCheck = null;
            assertBlocked(R.string.phone_no_core_title);
        } finally {
            app.getApplicationInfo().sourceDir = installed;
            Core.abiCheck = null;
        }
    }

    /**
     * Each refusal is caused after Ask is tapped, so the sheet has already closed and the reason
     * can only come back as a toast.
     */
    @Test
    public void refusalsAtStartComeBackAsAToast() throws Exception {
        StandInCore core = StandInCore.current();
        refusedWith(() -> core.setComputer("Sort the photos", true), R.string.phone_err_computer);
        core.setComputer(null, true);
        refusedWith(() -> core.setDevice(false, "starting"), R.string.phone_err_no_device);
        core.setDevice(true, "ready");
        refusedWith(() -> CoreClient.request(CoreClient.command("start", new Pair("task", "Water the plants"),
                new Pair("service", "anthropic"), new Pair("key", "k"), new Pair("model", "m"))), R.string.phone_err_busy);
        CoreClient.request(CoreClient.command("stop"));

        // A stored key that can no longer be opened: nothing is sent, the sheet stays and says so.
        app.getSharedPreferences("secrets", 0).edit().putString("key_anthropic", "sealed-elsewhere").commit();
        AskActivity sheet = open(new Intent(app, AskActivity.class)).get();
        sheet.input.setText("Water the plants");
        sheet.askButton.performClick();
        String lost = app.getString(R.string.phone_err_key_lost);
        // The unreadable key is reported on the note, while the button stays enabled and the sheet
        // stays open.
        assertTrue(HostPhone.idleUntil(() -> lost.equals(sheet.note.getText().toString()), 5000));
        assertTrue(sheet.askButton.isEnabled());
        assertFalse(sheet.isFinishing());
        // running false shows that no start request reached the core.
        assertFalse(state().getJSONObject("agent").getBoolean("running"));
    }

    // ---- helpers ----

    interface Step {
        /**
         * Like Runnable but allowed to throw, so core calls with checked exceptions can be passed
         * as lambdas.
         */
        void run() throws Exception;
    }

    /** The core becomes unable to take the task after Ask was tapped and before the request goes out. */
    private void refusedWith(Step change, int text) throws Exception {
        ActivityController<AskActivity> c = open(new Intent(app, AskActivity.class));
        c.get().input.setText("Water the plants");
        c.get().askButton.performClick();
        // The change comes between the tap and the next idle, so the request the tap sends meets
        // the changed core.
        change.run();
        assertTrue(HostPhone.idleUntil(() -> c.get().isFinishing(), 5000));
        // The sheet is taken through destroy before the toast is awaited, so the toast has to
        // outlive the activity that asked for it.
        c.pause().stop().destroy();
        assertTrue(HostPhone.idleUntil(() -> app.getString(text).equals(ShadowToast.getTextOfLatestToast()), 5000));
    }

    /**
     * Text is typed so that the block, and not an empty field, is what keeps Ask disabled; the
     * open button shows with every block.
     */
    private void assertBlocked(int text) {
        AskActivity sheet = open(new Intent(app, AskActivity.class)).get();
        String why = app.getString(text);
        assertTrue(why, HostPhone.idleUntil(() -> why.equals(sheet.whyLine.getText().toString())
                && sheet.whyLine.getVisibility() == View.VISIBLE, 5000));
        sheet.input.setText("Water the plants");
        assertFalse(sheet.askButton.isEnabled());
        assertEquals(View.VISIBLE, sheet.openButton.getVisibility());
    }

    /**
     * setup runs create, start and resume. The wait for deviceStatus is not asserted, because on a
     * phone without the core it never arrives and the blocked-sheet checks still need the sheet.
     */
    private ActivityController<AskActivity> open(Intent intent) {
        ActivityController<AskActivity> c = Robolectric.buildActivity(AskActivity.class, intent).setup();
        AskActivity a = c.get();
        // The core's state arrives over the subscription (not on a phone without the core).
        HostPhone.idleUntil(() -> a.deviceStatus != null, 5000);
        return c;
    }

    /** Taps Ask; the sheet closes (as the system then destroys it) and the core's state once the run shows. */
    private JSONObject ask(ActivityController<AskActivity> c) throws Exception {
        c.get().askButton.performClick();
        assertTrue(HostPhone.idleUntil(() -> c.get().isFinishing(), 5000));
        c.pause().stop().destroy();
        // Polls the core and not the sheet, because the sheet has been destroyed by now.
        assertTrue(HostPhone.idleUntil(() -> {
            JSONObject agent = state().optJSONObject("agent");
            return agent != null && agent.optBoolean("running");
        }, 5000));
        return state();
    }

    /**
     * Wraps checked failures so this can be called inside idleUntil lambdas.
     */
    private static JSONObject state() {
        try {
            return CoreClient.request(CoreClient.command("state")).getJSONObject("state");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The first step of the current task, where the shown line records what the task carried.
     */
    private static JSONObject firstStep() throws Exception {
        return state().getJSONObject("task").getJSONArray("steps").getJSONObject(0);
    }

    /**
     * Addresses the ShareToPinky alias directly, as the chosen entry of a share menu does.
     */
    private Intent share(String action, String type) {
        return new Intent(action).setType(type).setComponent(new ComponentName(PKG, PKG + ".ShareToPinky"));
    }

    /** A content:// Uri that serves a real 64x48 picture of the given format. */
    private Uri picture(String name, String format) throws Exception {
        // Each pixel gets red x*4 and green y*5, which stay below 256 (63*4 = 252, 47*5 = 235), so
        // the picture is a real gradient and not blank.
        BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 48; y++) img.setRGB(x, y, (x * 4) << 16 | (y * 5) << 8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ImageIO.write returns false when no writer exists for the format, which would leave the
        // Uri serving nothing.
        assertTrue(ImageIO.write(img, format, out));
        byte[] bytes = out.toByteArray();
        Uri uri = Uri.parse("content://photos.example.provider/" + name);
        // The supplier makes a fresh stream on each open, so the sheet can read the picture more
        // than once.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
        return uri;
    }

    /**
     * Only ImageView children count, so any other view in the pictures row is ignored.
     */
    private static int thumbnails(AskActivity sheet) {
        int n = 0;
        for (int i = 0; i < sheet.pictures.getChildCount(); i++) if (sheet.pictures.getChildAt(i) instanceof ImageView) n++;
        return n;
    }

    /**
     * find is given a predicate that always answers false, so it walks the whole tree and collects
     * the text of every visible TextView.
     */
    private static ArrayList<String> texts(Activity a) {
        ArrayList<String> out = new ArrayList<>();
        find(a.getWindow().getDecorView(), v -> {
            if (v instanceof TextView && v.getVisibility() == View.VISIBLE) out.add(((TextView) v).getText().toString());
            return false;
        });
        return out;
    }

    /**
     * Depth-first, testing a parent before its children, and returns the first match or null.
     */
    private static View find(View v, java.util.function.Predicate<View> p) {
        if (p.test(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), p);
                if (f != null) return f;
            }
        }
        return null;
    }
}
