/*
 * Builds a scrollable settings screen in code, with sections for the model service, key, model,
 * base URL, connection check, limits, memory, usage, presets, phone permissions and app updates.
 * onCreate builds every row once, and refreshRows repaints their values on each resume from
 * TaskPrefs, SecretStore and activity fields that callbacks update. Each dialog entry point
 * records its kind in openDialog before opening a dialog through UiFactory, so onSaveInstanceState
 * can store which dialog was open and its typed text, and onRestoreInstanceState can reopen it.
 * onStart opens a core status socket and posts a preset sync, and onStop closes the socket. A
 * connection check is keyed by describeSettings, so its busy state and its result only show while
 * the service, URL and model still match.
 */
package app.pinky.companion;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import unnamed.ActionRunner;
import unnamed.BackgroundTask;
import unnamed.Callback;
import unnamed.CompanionUtils;
import unnamed.CoreClient;
import unnamed.CoreSubscriber;
import unnamed.DetailRow;
import unnamed.DurationFormat;
import unnamed.InputKind;
import unnamed.ModelCatalog;
import unnamed.ModelInfo;
import unnamed.OemSettingsHelper;
import unnamed.PackageInstallTask;
import unnamed.Pair;
import unnamed.PresetOption;
import unnamed.PresetSyncTask;
import unnamed.RadioRow;
import unnamed.SecretStore;
import unnamed.ServiceConfig;
import unnamed.SettingField;
import unnamed.SettingsAction;
import unnamed.SettingsTask;
import unnamed.TaskPrefs;
import unnamed.UiFactory;
import unnamed.UpdateInfo;

public final class SettingsActivity extends Activity {

    /**
     * Three fixed preset options with ids 1, 2 and 3; onCreate builds one radio row per entry in
     * this order, and refreshRows checks the row whose id equals selectedPreset.
     */
    public static final List PRESETS = Arrays.asList(new PresetOption[]{
            new PresetOption(1, R.string.phone_preset_commits, R.string.phone_preset_commits_desc),
            new PresetOption(2, R.string.phone_preset_payments, R.string.phone_preset_payments_desc),
            new PresetOption(3, R.string.phone_preset_every, R.string.phone_preset_every_desc)});

    /**
     * Bundle key for the SettingField name of the dialog that was showing when state was saved.
     */
    private static final String STATE_DIALOG = "open_dialog";
    /**
     * Bundle key for the text in the dialog's input field, stored only when that dialog has an
     * input with text.
     */
    private static final String STATE_DIALOG_TEXT = "open_dialog_text";

    public DetailRow timeRow;
    public DetailRow costRow;
    public TextView presetNote;
    public DetailRow accessibilityRow;
    public DetailRow batteryRow;
    public DetailRow backgroundRow;
    public DetailRow floatingRow;
    public DetailRow updateRow;
    public UiFactory look;
    public TaskPrefs settings;
    public SecretStore secrets;
    public CoreSubscriber statusSubscription;
    /**
     * When false, refreshRows dims every preset row and, if showPresetNote is also set, shows
     * presetNote.
     */
    public boolean presetsEnabled;
    public boolean backgroundAllowed;
    public boolean showPresetNote;
    /**
     * Compared against each preset id in refreshRows; a value matching none leaves every radio
     * unchecked.
     */
    public int selectedPreset;
    /**
     * When true, refreshRows dims the update row.
     */
    public boolean updateDismissed;
    public UpdateInfo updateInfo;
    /**
     * Kind of the last dialog opened; nothing here clears it, so onSaveInstanceState also checks
     * that the UiFactory dialog is still showing.
     */
    public SettingField openDialog;
    /**
     * Last check result as JSON, used only while checkResultKey equals the current
     * describeSettings key.
     */
    public JSONObject lastCheck;
    /**
     * Incremented on every onStart, so each preset sync is posted with a new id.
     */
    public int requestId;
    public DetailRow serviceRow;
    public DetailRow keyRow;
    public DetailRow modelRow;
    public DetailRow urlRow;
    public DetailRow checkRow;
    /**
     * Rows for today, week and month in that order, built in onCreate with a placeholder value and
     * no click action.
     */
    public ArrayList usageRows;
    public LinearLayout presetContainer;
    public DetailRow stepsRow;
    /**
     * Main-thread handler whose pending messages are all dropped in onDestroy.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Stays empty unless a saved update was found in onCreate.
     */
    public String updateText = "";
    /**
     * describeSettings key of the check in flight; when it equals the current key, the check row
     * shows as busy.
     */
    public String checkRequestKey = "";
    /**
     * describeSettings key that lastCheck was produced for.
     */
    public String checkResultKey = "";
    public List models = Collections.emptyList();
    /**
     * Pairs of preset id and its RadioRow, filled in PRESETS order by onCreate and read by
     * refreshRows.
     */
    public final ArrayList presetRows = new ArrayList();

    /**
     * Adds a section header, then one clipped card holding the rows in the given order with
     * dividers added by UiFactory.addDivided; passing no rows still adds the header and an empty
     * card.
     */
    public final void addSection(LinearLayout container, int titleRes, View... rows) {
        TextView header = look.createSectionHeader(getString(titleRes));
        container.addView(header, UiFactory.matchWidthParams());
        LinearLayout card = look.createClippedCard();
        for (View row : rows) {
            look.addDivided(card, row);
        }
        container.addView(card, UiFactory.matchWidthParams());
    }

    /**
     * The title depends on whether a key is already stored under keyName, and the description on
     * whether the active service marks its key optional. The field always starts empty, so a
     * stored key is never shown in it. Saving goes to SettingsAction mode 0 together with keyName.
     */
    public final void showKeyDialog(String keyName) {
        openDialog = SettingField.KEY;
        String title = getString(secrets.hasKey(keyName) ? R.string.phone_key_change : R.string.phone_setup_key);
        String description = getString(settings.getServiceConfig(settings.getActiveService()).keyOptional
                ? R.string.phone_key_optional_desc : R.string.phone_key_desc);
        String hint = getString(R.string.phone_key_hint);
        SettingsAction onSave = new SettingsAction(this, keyName, 0);
        look.showTextInput(title, description, "", hint, InputKind.SECRET, ModelCatalog.ACCEPTS_ANY, onSave);
    }

    /**
     * Joins the service id, the custom base URL and the model with newlines, so a service "s" with
     * no URL and model "m" gives "s\n\nm". Changing any of the three produces a new key, and an
     * earlier check result then stops matching.
     */
    public final String describeSettings() {
        String serviceId = settings.getActiveService();
        String url = settings.getCustomBaseUrl(settings.getActiveService());
        return serviceId + "\n" + url + "\n" + settings.getModel(settings.getActiveService());
    }

    /**
     * The current cost is passed as a Number; SettingsTask 0 formats each option's label and
     * SettingsTask 1 applies the choice, in the order showChoice expects.
     */
    public final void showCostDialog() {
        openDialog = SettingField.COST;
        showChoice(R.string.phone_cost_limit, TaskPrefs.MAX_COST_OPTIONS, settings.getMaxCost(),
                new SettingsTask(this, 0), new SettingsTask(this, 1));
    }

    // One single-choice dialog for the limits, labelled by the given formatter.
    public final void showChoice(int titleRes, List options, Number current,
            Callback format, Callback applyCustom) {
        // contains relies on equals, so the boxed type must match as well as the value. For
        // example, a current value of 7 with options [5, 10, 20] becomes [7, 5, 10, 20], with 7
        // selected.
        if (!options.contains(current)) {
            // A value the list doesn't offer is put first so it still shows.
            options = CompanionUtils.plus(CompanionUtils.singletonListOf(current), options);
        }
        String title = getString(titleRes);
        // Labels are built in option order, so each label's index is the same as its option's
        // index in the list handed to ActionRunner.
        ArrayList labels = new ArrayList(CompanionUtils.sizeOrDefault(options));
        Iterator iterator = options.iterator();
        while (iterator.hasNext()) {
            labels.add(format.handle(iterator.next()));
        }
        // indexOf always finds current here, because a missing value was prepended above.
        look.showSingleChoice(title, labels, options.indexOf(current),
                new ActionRunner(applyCustom, options, this, 4));
    }

    /**
     * A non-null openDialogText only comes from a restored state. With no restored text and a
     * service that lists models, a picker is shown. Otherwise, whether text was restored or the
     * service lists no models, it falls through to the free-text input.
     */
    public final void showModelDialog(String openDialogText) {
        openDialog = SettingField.MODEL;
        String serviceId = settings.getActiveService();
        ArrayList modelList = settings.getServiceConfig(serviceId).models;
        if (openDialogText == null && !modelList.isEmpty()) {
            String savedModel = settings.getModel(serviceId);
            ArrayList ids = new ArrayList(CompanionUtils.sizeOrDefault(modelList));
            for (Object element : modelList) {
                ids.add(((ModelInfo) element).id);
            }
            ArrayList idList = new ArrayList(ids);
            ArrayList names = new ArrayList(CompanionUtils.sizeOrDefault(modelList));
            for (Object element : modelList) {
                ModelInfo model = (ModelInfo) element;
                String label = model.name;
                // A model with an empty name is labelled by its id.
                if (label.length() == 0) {
                    label = model.id;
                }
                names.add(label);
            }
            ArrayList labels = new ArrayList(names);
            // A model typed by hand is offered too.
            if (savedModel.length() > 0 && !idList.contains(savedModel)) {
                idList.add(savedModel);
                labels.add(savedModel);
            }
            String title = getString(R.string.phone_model);
            String modelOther = getString(R.string.phone_model_other);
            // The "other" entry is appended last, so its index equals idList.size(), one past
            // every id.
            ArrayList items = new ArrayList(labels.size() + 1);
            items.addAll(labels);
            items.add(modelOther);
            // If the saved model is empty and no id is empty, indexOf returns -1 and nothing is
            // preselected.
            look.showSingleChoice(title, items, idList.indexOf(savedModel),
                    new ActionRunner(idList, this, serviceId));
            return;
        }
        showModelInput(serviceId, openDialogText);
    }

    /**
     * Labels follow the order from loadServices, and the same list is passed to BackgroundTask so
     * a picked index maps back to its ServiceConfig.
     */
    public final void showServiceDialog() {
        openDialog = SettingField.SERVICE;
        List services = ModelCatalog.CATALOG.loadServices(this);
        String title = getString(R.string.phone_service);
        ArrayList labels = new ArrayList(CompanionUtils.sizeOrDefault(services));
        for (Object obj : services) {
            Resources resources = getResources();
            labels.add(TaskPrefs.serviceLabel(resources, (ServiceConfig) obj));
        }
        // Stays -1 when the active service id is not in the catalog, so no entry is preselected.
        int currentIndex = -1;
        int index = 0;
        for (Object obj : services) {
            if (((ServiceConfig) obj).id.equals(settings.getActiveService())) {
                currentIndex = index;
                break;
            }
            index++;
        }
        look.showSingleChoice(title, labels, currentIndex, new BackgroundTask(this, services, 6));
    }

    /**
     * Same pattern as the cost dialog, with SettingsTask 24 formatting labels and 25 applying the
     * choice to the step limit.
     */
    public final void showStepsDialog() {
        openDialog = SettingField.STEPS;
        showChoice(R.string.phone_steps_limit, TaskPrefs.MAX_STEPS_OPTIONS, settings.getMaxSteps(),
                new SettingsTask(this, 24), new SettingsTask(this, 25));
    }

    /**
     * Same pattern for the minute limit, with SettingsTask 2 formatting labels and 3 applying the
     * choice.
     */
    public final void showTimeDialog() {
        openDialog = SettingField.TIME;
        showChoice(R.string.phone_time_limit, TaskPrefs.MAX_MINUTES_OPTIONS, settings.getMaxMinutes(),
                new SettingsTask(this, 2), new SettingsTask(this, 3));
    }

    // Dollars where the service has prices, tokens otherwise.
    public final String formatCost(double usd) {
        Resources resources = getResources();
        boolean priced = settings.isModelPriced(settings.getActiveService());
        // The cast truncates toward zero, so 0.25 becomes 250000 tokens and 0.0000015 becomes 1.
        long tokens = (long) (1E06 * usd);
        if (priced) {
            return DurationFormat.formatDollars(resources, usd);
        }
        return DurationFormat.formatTokens(resources, tokens);
    }

    /**
     * A null value means a fresh open, so the field is prefilled with the stored custom URL; a
     * restored value is used as typed.
     */
    public final void showUrlDialog(String value) {
        openDialog = SettingField.URL;
        String serviceId = settings.getActiveService();
        ServiceConfig service = settings.getServiceConfig(serviceId);
        String title = getString(R.string.phone_url);
        String description = urlDescription(service);
        if (value == null) {
            value = settings.getCustomBaseUrl(serviceId);
        }
        String currentUrl = value;
        // The hint is the service's own base URL, or a placeholder chosen by its api field when
        // that URL is blank.
        String hint = service.baseUrl;
        if (hint.length() == 0) {
            if (CompanionUtils.equalsNullSafe(service.api, "openai")) {
                hint = "https://\u2026/v1";
            } else {
                hint = "https://api.anthropic.com";
            }
        }
        // SettingsTask 23 sits in the slot where the other text inputs pass
        // ModelCatalog.ACCEPTS_ANY, and SettingsAction mode 3 receives the result with serviceId.
        look.showTextInput(title, description, currentUrl, hint, InputKind.URL,
                new SettingsTask(this, 23), new SettingsAction(this, serviceId, 3));
    }

    /**
     * With no stored key this goes straight to the entry dialog, and openDialog becomes KEY.
     * Otherwise it shows a two-item list for change and remove, at positions 0 and 1, handled by
     * SettingsAction mode 1.
     */
    public final void showKeyMenu() {
        String keyName = settings.getServiceConfig(settings.getActiveService()).keyName();
        if (!secrets.hasKey(keyName)) {
            showKeyDialog(keyName);
            return;
        }
        openDialog = SettingField.KEY_MENU;
        String title = getString(R.string.phone_key);
        look.showItemList(title, Arrays.asList(new String[]{
                        getString(R.string.phone_key_change), getString(R.string.phone_key_remove)}),
                new SettingsAction(this, keyName, 1));
    }

    /**
     * The checks run in order: the one specific id first, then a non-empty model list, then a
     * local service, and the generic text last.
     */
    public final String modelDescription(ServiceConfig config) {
        String description = getString(config.id.equals("anthropic") ? R.string.phone_model_claude_desc
                : !config.models.isEmpty() ? R.string.phone_model_suggested_desc
                : config.local ? R.string.phone_model_local_desc : R.string.phone_model_desc);
        return description;
    }

    /**
     * Repaints every row from the stored prefs and the activity fields. It runs on each resume and
     * after saveModel, and it reads the active service once and reuses it for the key, model, URL
     * and cost rows.
     */
    public final void refreshRows() {
        String serviceId = settings.getActiveService();
        ServiceConfig service = settings.getServiceConfig(serviceId);
        boolean keyOptional = service.keyOptional;
        CompanionUtils.setTextOrHide(serviceRow.valueView, TaskPrefs.serviceLabel(getResources(), service));

        boolean savedKey = secrets.hasKey(service.keyName());
        CompanionUtils.setTextOrHide(keyRow.valueView, getString(savedKey ? R.string.phone_key_saved
                : keyOptional ? R.string.phone_key_none : R.string.phone_key_add));
        // The value is drawn in the accent color only when a key is required and none is stored.
        keyRow.valueView.setTextColor(!savedKey && !keyOptional ? look.accent : look.ink3);
        CompanionUtils.setTextOrHide(keyRow.summaryView,
                getString(keyOptional ? R.string.phone_key_optional_desc : R.string.phone_key_desc));

        // An empty label means no model is set, which shows the "none" text in the accent color.
        String model = settings.getServiceConfig(serviceId).getModelLabel(settings.getModel(serviceId));
        CompanionUtils.setTextOrHide(modelRow.valueView,
                model.length() == 0 ? getString(R.string.phone_model_none) : model);
        modelRow.valueView.setTextColor(model.length() == 0 ? look.accent : look.ink3);
        CompanionUtils.setTextOrHide(modelRow.summaryView, modelDescription(service));

        String url = settings.getCustomBaseUrl(serviceId);
        // An empty custom URL is shown as the default label rather than as blank.
        if (url.length() == 0) {
            url = getString(R.string.phone_url_default);
        }
        CompanionUtils.setTextOrHide(urlRow.valueView, url);
        CompanionUtils.setTextOrHide(urlRow.summaryView, urlDescription(service));
        refreshCheckRow();

        CompanionUtils.setTextOrHide(stepsRow.valueView,
                DurationFormat.formatSteps(getResources(), settings.getMaxSteps()));
        int minutes = settings.getMaxMinutes();
        CompanionUtils.setTextOrHide(timeRow.valueView,
                getResources().getQuantityString(R.plurals.phone_minutes, minutes, minutes));
        CompanionUtils.setTextOrHide(costRow.valueView, formatCost(settings.getMaxCost()));
        CompanionUtils.setTextOrHide(costRow.summaryView, getString(settings.isModelPriced(serviceId)
                ? R.string.phone_cost_limit_desc : R.string.phone_cost_limit_desc_tokens));

        // Every preset row is matched to selectedPreset by id, and all of them are dimmed together
        // when presetsEnabled is false.
        for (Object obj : presetRows) {
            Pair pair = (Pair) obj;
            int presetId = ((Number) pair.first).intValue();
            RadioRow radioRow = (RadioRow) pair.second;
            radioRow.radio.setChecked(presetId == selectedPreset);
            UiFactory.setEnabledDimmed(radioRow.row, presetsEnabled);
        }
        CompanionUtils.setVisible(presetNote, showPresetNote && !presetsEnabled);

        CompanionUtils.setTextOrHide(accessibilityRow.valueView,
                getString(look.isOwnAccessibilityServiceEnabled() ? R.string.phone_on : R.string.phone_off));
        CompanionUtils.setTextOrHide(floatingRow.valueView,
                getString(new File(getFilesDir(), "floating_button").exists() ? R.string.phone_on : R.string.phone_off));

        boolean unrestricted = OemSettingsHelper.isIgnoringBatteryOptimizations(this);
        CompanionUtils.setTextOrHide(batteryRow.valueView,
                getString(unrestricted ? R.string.phone_battery_unrestricted : R.string.phone_battery_optimized));
        // The optimized state is drawn in the accent color, and the unrestricted state in the
        // muted color.
        batteryRow.valueView.setTextColor(unrestricted ? look.ink3 : look.accent);

        CompanionUtils.setTextOrHide(backgroundRow.valueView,
                getString(backgroundAllowed ? R.string.phone_on : R.string.phone_off));

        CompanionUtils.setTextOrHide(updateRow.summaryView, updateText);
        // The download text appears only when a saved update was found.
        CompanionUtils.setTextOrHide(updateRow.valueView,
                updateInfo != null ? getString(R.string.phone_update_download) : "");
        updateRow.valueView.setTextColor(look.accent);
        UiFactory.setEnabledDimmed(updateRow.container, !updateDismissed);
    }

    /**
     * The row has three states. It is busy when checkRequestKey matches the current settings,
     * shows a result when lastCheck was produced for the current settings, and otherwise shows the
     * plain prompt.
     */
    public final void refreshCheckRow() {
        String key = describeSettings();
        JSONObject result = lastCheck;
        // Only a result for the current settings counts.
        if (result == null || !CompanionUtils.equalsNullSafe(checkResultKey, key)) {
            result = null;
        }
        boolean isBusy = CompanionUtils.equalsNullSafe(checkRequestKey, key);
        if (isBusy) {
            CompanionUtils.setTextOrHide(checkRow.valueView, getString(R.string.phone_checking));
            checkRow.valueView.setTextColor(look.ink3);
        } else {
            CompanionUtils.setTextOrHide(checkRow.valueView,
                    getString(result != null ? R.string.phone_check_again : R.string.phone_check_now));
            checkRow.valueView.setTextColor(look.accent);
        }

        // A result is shown only when no check for the same settings is running; a running check
        // keeps the prompt description.
        if (result != null && !CompanionUtils.equalsNullSafe(checkRequestKey, key)) {
            boolean ok = result.optBoolean("ok");
            String detail = result.optString("detail");
            int status = result.optInt("status");
            // On failure the detail is kept only when it is non-empty, and it is dropped for
            // no_tools with status 0. A non-zero status is prefixed, so status 404 with detail "x"
            // becomes "HTTP 404 · x". On success the detail is always cleared.
            if (!result.optBoolean("ok")) {
                if (detail.length() != 0
                        && (!CompanionUtils.equalsNullSafe(result.optString("problem"), "no_tools") || status != 0)) {
                    if (status != 0) {
                        detail = "HTTP " + status + " \u00b7 " + detail;
                    }
                } else {
                    detail = "";
                }
            } else {
                detail = "";
            }

            String summaryText;
            if (result.optBoolean("ok")) {
                summaryText = getString(R.string.phone_check_ok,
                        String.format(Locale.ROOT, "%.1f", Double.valueOf(result.optLong("ms") / 1000.0)));
            } else {
                String problem = result.optString("problem");
                int resId;
                // optString returns an empty string for a missing key, which matches no case and
                // falls to the rejected text.
                if (problem != null) {
                    switch (problem) {
                        case "bad_answer":
                            resId = R.string.phone_check_bad_answer;
                            break;
                        case "core_down":
                            resId = R.string.phone_check_core_down;
                            break;
                        case "unreachable":
                            resId = R.string.phone_check_unreachable;
                            break;
                        case "no_key":
                            resId = R.string.phone_check_no_key;
                            break;
                        case "tools_api":
                            resId = R.string.phone_check_tools_api;
                            break;
                        case "bad_key":
                            resId = R.string.phone_check_bad_key;
                            break;
                        case "busy":
                            resId = R.string.phone_check_busy;
                            break;
                        case "no_credit":
                            resId = R.string.phone_check_no_credit;
                            break;
                        case "no_model":
                            resId = R.string.phone_check_no_model;
                            break;
                        case "no_tools":
                            // no_tools is split by whether an HTTP status came back with it.
                            resId = result.optInt("status") != 0 ? R.string.phone_check_tools_unsupported
                                    : R.string.phone_check_no_tools;
                            break;
                        case "not_found":
                            resId = R.string.phone_check_not_found;
                            break;
                        default:
                            resId = R.string.phone_check_rejected;
                            break;
                    }
                } else {
                    resId = R.string.phone_check_rejected;
                }
                summaryText = getString(resId);
            }
            CompanionUtils.setTextOrHide(checkRow.summaryView, summaryText.concat(
                    detail.length() != 0 ? "\n" + getString(R.string.phone_check_detail, detail) : ""));
            // The color follows ok, which was read before the detail was trimmed.
            checkRow.summaryView.setTextColor(ok ? look.green : look.red);
            return;
        }
        CompanionUtils.setTextOrHide(checkRow.summaryView, getString(R.string.phone_check_desc));
        checkRow.summaryView.setTextColor(look.ink3);
    }

    /**
     * Builds all views once and leaves their values empty for refreshRows to fill in onResume.
     * Each clickable row gets a SettingsTask with its own code, and the sections are added top to
     * bottom: model, limits, memory, usage, presets, phone and about.
     */
    @Override
    public final void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        look = new UiFactory(this);
        settings = new TaskPrefs(this);
        secrets = new SecretStore(this);
        // The update text is set only when a saved update exists, while updateInfo is assigned
        // either way.
        UpdateInfo info = CompanionUtils.savedUpdate(this);
        if (info != null) {
            updateText = getString(R.string.phone_update_available, info.version);
        }
        updateInfo = info;

        LinearLayout root = look.createColumn();
        LinearLayout header = UiFactory.createIconRow(6, look, getString(R.string.phone_settings));
        root.addView(header, UiFactory.matchWidthParams());

        serviceRow = UiFactory.createDetailRowWithDefaults(look, getString(R.string.phone_service), null,
                getString(R.string.phone_service_desc), new SettingsTask(this, 4), 2);
        keyRow = UiFactory.createDetailRowWithDefaults(look, getString(R.string.phone_key), null,
                getString(R.string.phone_key_desc), new SettingsTask(this, 12), 2);
        modelRow = UiFactory.createDetailRowWithDefaults(look, getString(R.string.phone_model), null, null,
                new SettingsTask(this, 13), 6);
        urlRow = UiFactory.createDetailRowWithDefaults(look, getString(R.string.phone_url), null, null,
                new SettingsTask(this, 14), 6);
        checkRow = UiFactory.createDetailRowWithDefaults(look, getString(R.string.phone_check), null,
                getString(R.string.phone_check_desc), new SettingsTask(this, 15), 2);
        addSection(root, R.string.phone_section_model, serviceRow.container, keyRow.container, modelRow.container,
                urlRow.container, checkRow.container);

        stepsRow = UiFactory.createDetailRowWithDefaults(look, getString(R.string.phone_steps_limit), null,
                getString(R.string.phone_steps_limit_desc), new SettingsTask(this, 16), 2);
        timeRow = UiFactory.createDetailRowWithDefaults(look, getString(R.string.phone_time_limit), null,
                getString(R.string.phone_time_limit_desc), new SettingsTask(this, 17), 2);
        costRow = UiFactory.createDetailRowWithDefaults(look, getString(R.string.phone_cost_limit), null, null,
                new SettingsTask(this, 18), 6);
        addSection(root, R.string.phone_section_limits, stepsRow.container, timeRow.container, costRow.container);

        DetailRow memoryRowView = UiFactory.createDetailRowWithDefaults(look, getString(R.string.phone_memory), null,
                getString(R.string.phone_memory_desc), new SettingsTask(this, 19), 2);
        addSection(root, R.string.phone_memory, memoryRowView.container);

        // Three usage rows are created with a placeholder value and no click action, and are kept
        // in usageRows for later updates.
        List periods = Arrays.asList(new Integer[]{R.string.phone_today, R.string.phone_usage_week,
                R.string.phone_usage_month});
        ArrayList usageRowList = new ArrayList(CompanionUtils.sizeOrDefault(periods));
        for (Object period : periods) {
            usageRowList.add(UiFactory.createDetailRowWithDefaults(look, getString(((Number) period).intValue()),
                    getString(R.string.phone_usage_none), null, null, 12));
        }
        usageRows = usageRowList;
        ArrayList usageViews = new ArrayList(CompanionUtils.sizeOrDefault(usageRowList));
        for (Object row : usageRowList) {
            usageViews.add(((DetailRow) row).container);
        }
        addSection(root, R.string.phone_section_usage, (View[]) usageViews.toArray(new View[0]));

        TextView usageHint = look.createHint(getString(R.string.phone_usage_desc));
        root.addView(usageHint, UiFactory.matchWidthParams());

        LinearLayout presetContent = new LinearLayout(this);
        presetContent.setOrientation(LinearLayout.VERTICAL);
        presetContainer = presetContent;
        root.addView(presetContent, UiFactory.matchWidthParams());

        // Each preset row holds a title and description on the left and a radio on the right, and
        // the whole row's click is handled by a PresetSyncTask carrying the preset id.
        for (Object obj : PRESETS) {
            PresetOption option = (PresetOption) obj;
            int presetId = option.id.intValue();
            int titleRes = option.titleRes.intValue();
            int descRes = option.descRes.intValue();
            int labelColor = look.ink3;
            PresetSyncTask onPick = new PresetSyncTask(this, presetId, 0);
            Activity activity = look.context;

            LinearLayout texts = new LinearLayout(activity);
            texts.setOrientation(LinearLayout.VERTICAL);
            texts.addView(look.createText(getString(titleRes), 15.0F, look.ink, 400));
            TextView descView = look.createText(getString(descRes), 13.0F, labelColor, 400);
            descView.setPadding(0, look.dp(3), 0, 0);
            texts.addView(descView);

            // The whole row handles the click, so the radio only shows the state.
            RadioButton radio = new RadioButton(activity);
            radio.setClickable(false);
            radio.setFocusable(false);
            radio.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            // An empty state set matches any state, so it must come after the checked entry:
            // checked radios use the accent color and others use ink3.
            int[][] states = {{android.R.attr.state_checked}, new int[0]};
            radio.setButtonTintList(new ColorStateList(states, new int[]{look.accent, labelColor}));

            LinearLayout rowView = new LinearLayout(activity);
            rowView.setOrientation(LinearLayout.HORIZONTAL);
            rowView.setGravity(Gravity.CENTER_VERTICAL);
            rowView.setMinimumHeight(look.dp(56));
            rowView.setPadding(look.dp(16), look.dp(12), look.dp(8), look.dp(12));
            rowView.addView(texts, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));
            rowView.addView(radio);
            look.makeClickable(rowView, onPick);
            presetRows.add(new Pair(Integer.valueOf(presetId), new RadioRow(rowView, radio)));
        }
        ArrayList presetViews = new ArrayList(CompanionUtils.sizeOrDefault(presetRows));
        for (Object obj : presetRows) {
            presetViews.add(((RadioRow) ((Pair) obj).second).row);
        }
        addSection(root, R.string.phone_section_ask, (View[]) presetViews.toArray(new View[0]));

        TextView note = look.createHint(getString(R.string.phone_preset_core_down));
        presetNote = note;
        root.addView(note, UiFactory.matchWidthParams());

        accessibilityRow = UiFactory.createDetailRowWithDefaults(look, getString(R.string.phone_accessibility), null,
                getString(R.string.phone_accessibility_desc), new SettingsTask(this, 5), 2);
        DetailRow appInfoRow = UiFactory.createDetailRowWithDefaults(look, getString(R.string.phone_app_info), null,
                getString(R.string.phone_app_info_desc), new SettingsTask(this, 6), 2);
        batteryRow = UiFactory.createDetailRowWithDefaults(look, getString(R.string.phone_battery), null,
                getString(R.string.phone_battery_desc), new SettingsTask(this, 7), 2);
        backgroundRow = UiFactory.createDetailRowWithDefaults(look, getString(R.string.phone_bg_title), null,
                getString(R.string.phone_bg_row_desc), new SettingsTask(this, 8), 2);
        floatingRow = UiFactory.createDetailRowWithDefaults(look, getString(R.string.phone_floating), null,
                getString(R.string.phone_floating_desc), new SettingsTask(this, 9), 2);
        ArrayList phoneViews = new ArrayList(Arrays.asList(new View[]{accessibilityRow.container, batteryRow.container,
                backgroundRow.container, floatingRow.container}));
        // The autostart row is added only when a manufacturer key is known, and it is placed
        // before the app info row, which always comes last.
        if (OemSettingsHelper.getManufacturerKey() != null) {
            DetailRow autostartRowView = UiFactory.createDetailRowWithDefaults(look, getString(R.string.phone_autostart), null,
                    getString(R.string.phone_autostart_desc), new SettingsTask(this, 10), 2);
            phoneViews.add(autostartRowView.container);
        }
        phoneViews.add(appInfoRow.container);
        addSection(root, R.string.phone_section_phone, (View[]) phoneViews.toArray(new View[0]));

        DetailRow versionRow = UiFactory.createDetailRowWithDefaults(look, getString(R.string.phone_version),
                "2026.1126.8 (1748)", null, null, 12);
        updateRow = UiFactory.createDetailRowWithDefaults(look, getString(R.string.phone_update_check), null, null,
                new SettingsTask(this, 11), 6);
        addSection(root, R.string.phone_section_about, versionRow.container, updateRow.container);

        look.setScrollContent(root);
    }

    /**
     * Dismisses any open dialog and drops all queued handler messages before the activity goes
     * away, so none of them runs against its views afterwards.
     */
    @Override
    public final void onDestroy() {
        look.dismissDialog();
        mainHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * A name that valueOf rejects is caught, and nothing is reopened. Only the model and URL
     * dialogs receive the restored text, while the key dialog reopens with an empty field.
     */
    @Override
    public final void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        String name = bundle.getString(STATE_DIALOG);
        SettingField field;
        if (name != null) {
            try {
                field = SettingField.valueOf(name);
            } catch (Throwable e) {
                field = null;
            }
        } else {
            field = null;
        }
        String text = bundle.getString(STATE_DIALOG_TEXT);
        if (field == null) {
            return;
        }
        switch (field) {
            case SERVICE:
                showServiceDialog();
                break;
            case KEY_MENU:
                showKeyMenu();
                break;
            case KEY:
                showKeyDialog(settings.getServiceConfig(settings.getActiveService()).keyName());
                break;
            case MODEL:
                showModelDialog(text);
                break;
            case URL:
                showUrlDialog(text);
                break;
            case STEPS:
                showStepsDialog();
                break;
            case TIME:
                showTimeDialog();
                break;
            case COST:
                showCostDialog();
                break;
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        refreshRows();
    }

    /**
     * Saves state only when a dialog kind was recorded and the UiFactory dialog is still showing.
     * The text is taken from look.input when that view exists, so list and choice dialogs store
     * only their kind.
     */
    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        SettingField field = openDialog;
        if (field == null) {
            return;
        }
        Dialog dialog = look.dialog;
        if (dialog != null && dialog.isShowing()) {
            bundle.putString(STATE_DIALOG, field.name());
            String text = null;
            Dialog shown = look.dialog;
            if (shown != null && shown.isShowing()) {
                EditText input = look.input;
                if (input != null) {
                    Editable editable = input.getText();
                    if (editable != null) {
                        text = editable.toString();
                    }
                }
            }
            if (text != null) {
                bundle.putString(STATE_DIALOG_TEXT, text);
            }
        }
    }

    /**
     * Opens the core status socket with two SettingsTask callbacks, then posts a preset sync
     * carrying a newly incremented request id.
     */
    @Override
    public final void onStart() {
        super.onStart();
        statusSubscription = CoreClient.startSocket(this, new SettingsTask(this, 20), new SettingsTask(this, 21));
        int request = ++requestId;
        CoreClient.post(new PresetSyncTask(this, request, 1));
    }

    /**
     * The field is cleared after closing, so a later stop does not close the same subscription
     * again.
     */
    @Override
    public final void onStop() {
        CoreSubscriber subscription = statusSubscription;
        if (subscription != null) {
            subscription.close();
        }
        statusSubscription = null;
        super.onStop();
    }

    /**
     * Does nothing while a check for identical settings is already running. Otherwise it marks the
     * row busy before posting, and passes the settings key to PackageInstallTask along with the
     * request and key name.
     */
    public final void startCheck() {
        String key = describeSettings();
        if (CompanionUtils.equalsNullSafe(checkRequestKey, key)) {
            return;
        }
        checkRequestKey = key;
        refreshCheckRow();
        String serviceId = settings.getActiveService();
        JSONObject request = settings.buildRequest("check", "", serviceId);
        String keyName = settings.getServiceConfig(serviceId).keyName();
        CoreClient.post(new PackageInstallTask(request, this, keyName, key));
    }

    public final void saveModel(String serviceId, String model) {
        // Trims the model and writes it under "svc_model_" plus the service id, so service "x"
        // uses "svc_model_x". apply() writes asynchronously, but later reads through the same
        // prefs see the new value.
        settings.prefs.edit().putString("svc_model_".concat(serviceId), CompanionUtils.trim(model).toString()).apply();
        // Repaints first, then starts a check, whose key now includes the new model.
        refreshRows();
        startCheck();
    }

    /**
     * The field is prefilled with the restored text if there is any, otherwise with the saved
     * model for that service.
     */
    public final void showModelInput(String serviceId, String knownModel) {
        openDialog = SettingField.MODEL;
        String title = getString(R.string.phone_model);
        String description = modelDescription(settings.getServiceConfig(serviceId));
        if (knownModel == null) {
            knownModel = settings.getModel(serviceId);
        }
        String hint = getString(R.string.phone_model_hint);
        SettingsAction onSave = new SettingsAction(this, serviceId, 2);
        look.showTextInput(title, description, knownModel, hint, InputKind.TEXT, ModelCatalog.ACCEPTS_ANY, onSave);
    }

    /**
     * The two compatible ids are checked first, then a local service, and any other service gets
     * the generic text.
     */
    public final String urlDescription(ServiceConfig svc) {
        String id = svc.id;
        String description = getString(id.equals("anthropic-compatible") ? R.string.phone_url_desc_anthropic
                : id.equals("openai-compatible") ? R.string.phone_url_desc_openai
                : svc.local ? R.string.phone_url_desc_local : R.string.phone_url_desc_service);
        return description;
    }
}
