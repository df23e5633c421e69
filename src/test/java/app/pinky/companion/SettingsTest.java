package app.pinky.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.pinky.host.HostPhone;
import app.pinky.host.StandInCore;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import unnamed.DetailRow;
import unnamed.Pair;
import unnamed.RadioRow;
import unnamed.ServiceConfig;

/** The Settings screen as the app starts it, against the stand-in core. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    Application app;
    ActivityController<SettingsActivity> controller;
    SettingsActivity s;

    @Before
    public void phone() {
        app = RuntimeEnvironment.getApplication();
    }

    /** Turns the service (and so the core) on and opens Settings once the core's state is on it. */
    SettingsActivity open() {
        HostPhone.turnOnService(PinkyAccessibilityService.class);
        openScreen();
        assertTrue(HostPhone.idleUntil(() -> s.presetsEnabled, 5000));
        return s;
    }

    SettingsActivity openScreen() {
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        s = controller.get();
        return s;
    }

    static String text(TextView v) {
        return v.getText().toString();
    }

    boolean until(java.util.function.BooleanSupplier c) {
        return HostPhone.idleUntil(c, 5000);
    }

    AlertDialog dialog() {
        HostPhone.idleUntil(() -> false, 50);
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d != null && d.isShowing());
        return d;
    }

    /** Taps the entry with this label in the open list dialog. */
    void choose(String label) {
        ListView list = dialog().getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (label.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
                HostPhone.idleUntil(() -> false, 50);
                return;
            }
        }
        throw new AssertionError("no entry " + label);
    }

    static EditText field(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = field(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    /** Types into the open input dialog and taps Save. */
    AlertDialog type(String value) {
        AlertDialog d = dialog();
        field(d.getWindow().getDecorView()).setText(value);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        HostPhone.idleUntil(() -> false, 50);
        return d;
    }

    /** The shown view with this text, or null. */
    static TextView find(View root, String label) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && label.equals(text((TextView) root))) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView t = find(((ViewGroup) root).getChildAt(i), label);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** The clickable row holding the label, or null. */
    static View row(View root, String label) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && label.equals(text((TextView) root))) {
            for (View v = root; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.isClickable()) return v;
            }
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View r = row(((ViewGroup) root).getChildAt(i), label);
                if (r != null) return r;
            }
        }
        return null;
    }

    View row(int label) {
        return row(s.getWindow().getDecorView(), s.getString(label));
    }

    /** The check row says ok with its time. */
    boolean checkOk() {
        String ok = s.getString(R.string.phone_check_ok, "\u0000");
        return text(s.checkRow.summaryView).matches(java.util.regex.Pattern.quote(ok.substring(0, ok.indexOf('\u0000'))) + "\\d+\\.\\d"
                + java.util.regex.Pattern.quote(ok.substring(ok.indexOf('\u0000') + 1)));
    }

    SharedPreferences task() {
        return app.getSharedPreferences("task", 0);
    }

    /** A key typed for the default service makes the check row show ok from the core. */
    @Test
    public void serviceKeyModelAndAddressEachStartACheck() {
        open();
        assertEquals("Anthropic", text(s.serviceRow.valueView));
        assertEquals(s.getString(R.string.phone_key_add), text(s.keyRow.valueView));
        s.keyRow.container.performClick();
        type("sk-stand-in-0123");
        assertTrue(until(this::checkOk));
        assertEquals(s.getString(R.string.phone_key_saved_toast), ShadowToast.getTextOfLatestToast());
        assertEquals(s.getString(R.string.phone_key_saved), text(s.keyRow.valueView));
        assertEquals("sk-stand-in-0123", s.secrets.readSecret("anthropic"));
        assertFalse(app.getSharedPreferences("secrets", 0).getAll().toString().contains("sk-stand-in"));

        // A model from the list, then one typed by hand.
        s.modelRow.container.performClick();
        choose("Claude Haiku 4.5");
        assertEquals("claude-haiku-4-5", task().getString("svc_model_anthropic", null));
        assertEquals("Claude Haiku 4.5", text(s.modelRow.valueView));
        s.modelRow.container.performClick();
        choose(s.getString(R.string.phone_model_other));
        type("my-own-model");
        assertEquals("my-own-model", text(s.modelRow.valueView));
        assertTrue(until(this::checkOk));

        // The address: refused unless http(s); the catalogue's own is kept as empty.
        s.urlRow.container.performClick();
        AlertDialog d = type("ftp://models.example.test");
        assertTrue(d.isShowing());
        assertNotNull(find(d.getWindow().getDecorView(), s.getString(R.string.phone_url_err)));
        field(d.getWindow().getDecorView()).setText("https://api.anthropic.com/");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("", task().getString("svc_url_anthropic", null));
        assertEquals(s.getString(R.string.phone_url_default), text(s.urlRow.valueView));
        s.urlRow.container.performClick();
        type("https://models.example.test/v1/");
        assertEquals("https://models.example.test/v1", text(s.urlRow.valueView));
        assertTrue(until(this::checkOk));
        JSONObject check = StandInCore.current().lastRequest("check");
        assertEquals("https://models.example.test/v1", check.optString("base_url"));
        assertEquals("my-own-model", check.optString("model"));

        // Another service from the catalogue: its own key, model and address.
        s.serviceRow.container.performClick();
        shadowOf((AlertDialog) dialog()).clickOnItem(1);
        HostPhone.idleUntil(() -> false, 50);
        assertEquals("openai", task().getString("service", null));
        assertEquals("OpenAI", text(s.serviceRow.valueView));
        assertEquals(s.getString(R.string.phone_key_add), text(s.keyRow.valueView));
        assertEquals("GPT-5", text(s.modelRow.valueView));
        assertEquals(s.getString(R.string.phone_url_default), text(s.urlRow.valueView));
        assertEquals(s.getString(R.string.phone_check_desc), text(s.checkRow.summaryView));
    }

    @Test
    public void checkRowSaysWhatWentWrong() throws Exception {
        // No core: the check says so, and the presets cannot be changed.
        HostPhone.install(app);
        openScreen();
        s.checkRow.container.performClick();
        assertEquals(s.getString(R.string.phone_checking), text(s.checkRow.valueView));
        assertTrue(until(() -> s.getString(R.string.phone_check_core_down).equals(text(s.checkRow.summaryView))));
        assertEquals(s.getString(R.string.phone_check_again), text(s.checkRow.valueView));
        assertEquals(s.look.red, s.checkRow.summaryView.getCurrentTextColor());
        assertEquals(View.VISIBLE, s.presetNote.getVisibility());
        assertFalse(s.presetsEnabled);

        // No key: the core's problem and its detail.
        open();
        s.checkRow.container.performClick();
        String noKey = s.getString(R.string.phone_check_no_key) + "\n" + s.getString(R.string.phone_check_detail, "no key was given");
        assertTrue(until(() -> noKey.equals(text(s.checkRow.summaryView))));

        // A key stored but unreadable (its Keystore key is gone): shown as saved, sent as none.
        s.secrets.put("anthropic", "sk-stand-in-0123");
        KeyStore keystore = KeyStore.getInstance("AndroidKeyStore");
        keystore.load(null);
        keystore.deleteEntry("pinky_secrets");
        controller.pause().resume();
        assertEquals(s.getString(R.string.phone_key_saved), text(s.keyRow.valueView));
        assertNull(s.secrets.readSecret("anthropic"));
        s.modelRow.container.performClick();
        choose("Claude Haiku 4.5");
        assertTrue(until(() -> noKey.equals(text(s.checkRow.summaryView))));

        // Removing the key drops the last result.
        s.keyRow.container.performClick();
        choose(s.getString(R.string.phone_key_remove));
        assertEquals(s.getString(R.string.phone_key_removed_toast), ShadowToast.getTextOfLatestToast());
        assertEquals(s.getString(R.string.phone_key_add), text(s.keyRow.valueView));
        assertEquals(s.getString(R.string.phone_check_desc), text(s.checkRow.summaryView));
        assertFalse(s.secrets.hasKey("anthropic"));
    }

    @Test
    public void limitsAreChosenKeptAndSent() throws Exception {
        open();
        s.stepsRow.container.performClick();
        choose("200 steps");
        s.timeRow.container.performClick();
        choose("60 minutes");
        s.costRow.container.performClick();
        choose("$5.00");
        assertEquals("200 steps", text(s.stepsRow.valueView));
        assertEquals("60 minutes", text(s.timeRow.valueView));
        assertEquals("$5.00", text(s.costRow.valueView));
        s.checkRow.container.performClick();
        assertTrue(until(() -> StandInCore.current().lastRequest("check") != null));
        JSONObject check = StandInCore.current().lastRequest("check");
        assertEquals(200, check.getInt("max_steps"));
        assertEquals(60, check.getInt("max_minutes"));
        assertEquals(5.0, check.getDouble("max_cost"), 0);
        // A kept value the list does not offer is listed first, and chosen.
        task().edit().putInt("max_steps", 75).apply();
        s.stepsRow.container.performClick();
        ListView list = dialog().getListView();
        assertEquals("75 steps", list.getAdapter().getItem(0));
        assertEquals(0, list.getCheckedItemPosition());
        dialog().dismiss();
        // Without prices the cost limit is counted in tokens.
        task().edit().putString("service", "openai-compatible").apply();
        controller.pause().resume();
        assertEquals("5,000,000 tokens", text(s.costRow.valueView));
        assertEquals(s.getString(R.string.phone_cost_limit_desc_tokens), text(s.costRow.summaryView));
    }

    RadioRow preset(int id) {
        for (Object o : s.presetRows) {
            if (((Number) ((Pair) o).first).intValue() == id) return (RadioRow) ((Pair) o).second;
        }
        throw new AssertionError("no preset " + id);
    }

    int corePreset() {
        try {
            return StandInCore.current().request(new JSONObject().put("cmd", "state")).getJSONObject("state").getInt("preset");
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void presetsFollowTheCoreAndARefusalRollsBack() throws Exception {
        open();
        StandInCore.current().request(new JSONObject().put("cmd", "preset").put("preset", 3));
        assertTrue(until(() -> preset(3).radio.isChecked()));
        assertFalse(preset(1).radio.isChecked());
        preset(1).row.performClick();
        assertTrue(preset(1).radio.isChecked());
        assertTrue(until(() -> corePreset() == 1));
        StandInCore.current().refuseNext("preset", "busy", "a task is running");
        preset(2).row.performClick();
        assertTrue(preset(2).radio.isChecked());
        assertTrue(until(() -> preset(1).radio.isChecked() && !preset(2).radio.isChecked()));
        assertEquals(1, corePreset());
    }

    @Test
    public void usageRowsCountTodayTheWeekAndTheMonth() throws Exception {
        java.time.LocalDate today = java.time.LocalDate.now();
        JSONArray usage = new JSONArray();
        int[][] rows = {{0, 2, 1000, 500}, {-3, 1, 100, 50}, {-20, 4, 10000, 0}, {-40, 9, 5, 5}};
        double[] costs = {0.25, 0.5, 1.0, 3.0};
        for (int i = 0; i < rows.length; i++) {
            usage.put(new JSONObject().put("day", today.plusDays(rows[i][0]).toString()).put("service", "anthropic").put("host", "")
                    .put("model", "claude-haiku-4-5").put("requests", rows[i][1]).put("input", rows[i][2]).put("output", rows[i][3])
                    .put("cache_read", 0).put("cache_write", 0).put("cost", costs[i]).put("unpriced", 0));
        }
        File core = new File(app.getFilesDir(), "core");
        core.mkdirs();
        Files.write(new File(core, "usage.json").toPath(), usage.toString().getBytes(StandardCharsets.UTF_8));
        open();
        DetailRow month = (DetailRow) s.usageRows.get(2);
        assertTrue(until(() -> !text(month.valueView).equals(s.getString(R.string.phone_usage_none))));
        assertEquals("2 requests · 1,500 tokens · $0.250", text(((DetailRow) s.usageRows.get(0)).valueView));
        assertEquals("3 requests · 1,650 tokens · $0.750", text(((DetailRow) s.usageRows.get(1)).valueView));
        assertEquals("7 requests · 11,650 tokens · $1.75", text(month.valueView));
    }

    @Test
    public void rowsOpenTheirPlaces() {
        ShadowBuild.setManufacturer("Xiaomi");
        open();
        row(R.string.phone_autostart).performClick();
        assertEquals("com.miui.securitycenter", shadowOf(s).getNextStartedActivity().getComponent().getPackageName());
        row(R.string.phone_memory).performClick();
        assertEquals(MemoryActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        assertEquals(s.getString(R.string.phone_on), text(s.accessibilityRow.valueView));
        s.accessibilityRow.container.performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(s).getNextStartedActivity().getAction());
        row(R.string.phone_app_info).performClick();
        Intent info = shadowOf(s).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
        assertEquals("package:" + app.getPackageName(), info.getDataString());
        assertEquals(s.getString(R.string.phone_battery_optimized), text(s.batteryRow.valueView));
        s.batteryRow.container.performClick();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(s).getNextStartedActivity().getAction());
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        controller.pause().resume();
        assertEquals(s.getString(R.string.phone_battery_unrestricted), text(s.batteryRow.valueView));
        s.batteryRow.container.performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(s).getNextStartedActivity().getAction());
        s.backgroundRow.container.performClick();
        assertEquals(BackgroundActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        // The floating button: its file, and the broadcast the service listens to.
        File floating = new File(app.getFilesDir(), "floating_button");
        s.floatingRow.container.performClick();
        assertTrue(floating.exists());
        assertEquals(s.getString(R.string.phone_on), text(s.floatingRow.valueView));
        Intent bubble = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("app.pinky.companion.action.BUBBLE", bubble.getAction());
        assertEquals(app.getPackageName(), bubble.getPackage());
        s.floatingRow.container.performClick();
        assertFalse(floating.exists());
        assertEquals(s.getString(R.string.phone_off), text(s.floatingRow.valueView));
        // An unknown maker has no autostart row.
        ShadowBuild.setManufacturer("robolectric");
        openScreen();
        assertNull(row(R.string.phone_autostart));
    }

    @Test
    public void openDialogAndTypedTextSurviveRecreation() {
        open();
        s.urlRow.container.performClick();
        field(dialog().getWindow().getDecorView()).setText("https://half.typ");
        controller.recreate();
        s = controller.get();
        assertEquals("https://half.typ", text(field(dialog().getWindow().getDecorView())));
        dialog().dismiss();
        // A key being typed is never kept: its dialog comes back empty.
        s.keyRow.container.performClick();
        field(dialog().getWindow().getDecorView()).setText("sk-half");
        controller.recreate();
        s = controller.get();
        assertEquals("", text(field(dialog().getWindow().getDecorView())));
        assertEquals(s.getString(R.string.phone_setup_key), String.valueOf(shadowOf(dialog()).getTitle()));
    }

    /** A service without an api, which equals allows, can be kept in a set. */
    @Test
    public void serviceWithoutApiHashes() {
        Set services = new HashSet();
        services.add(new ServiceConfig("mine", "Mine", "", null, "", new ArrayList(), true, true, true, new ArrayList()));
        services.add(new ServiceConfig("mine", "Mine", "", null, "", new ArrayList(), true, true, true, new ArrayList()));
        assertEquals(1, services.size());
    }
}
