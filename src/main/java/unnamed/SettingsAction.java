/*
 * Handles one settings-screen result for a named service, with variant choosing the action. 0
 * posts an action built from trimmed text, 1 acts on a key menu choice, 2 saves a model, and any
 * other value stores a base URL. Every branch returns ModelCatalog.UNIT.
 */
package unnamed;

import android.content.SharedPreferences;
import android.widget.Toast;

import app.pinky.companion.R;
import app.pinky.companion.SettingsActivity;

public final class SettingsAction implements Callback {
    public final int variant;
    public final SettingsActivity activity;
    public final String service;

    public SettingsAction(SettingsActivity activity, String service, int variant) {
        this.variant = variant;
        this.activity = activity;
        this.service = service;
    }

    @Override // unnamed.Callback
    public final Object handle(Object obj) {
        SettingsActivity activity = this.activity;
        String service = this.service;
        switch (this.variant) {
            case 0: {
                String text = (String) obj;
                CoreClient.post(new ActionRunner(activity, service, CompanionUtils.trim(text).toString(), 5));
                return ModelCatalog.UNIT;
            }
            case 1:
                // Choice 0 opens the key dialog; any other choice deletes the stored key, clears
                // the last check result, shows a toast and redraws the rows.
                if (((Integer) obj).intValue() == 0) {
                    activity.showKeyDialog(service);
                } else {
                    SecretStore secrets = activity.secrets;
                    ((SharedPreferences) secrets.prefs).edit().remove(SecretStore.keyFor(service)).apply();
                    activity.checkResultKey = "";
                    activity.lastCheck = null;
                    String message = activity.getString(R.string.phone_key_removed_toast);
                    Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    activity.refreshRows();
                }
                return ModelCatalog.UNIT;
            case 2: {
                String text = (String) obj;
                activity.saveModel(service, text);
                return ModelCatalog.UNIT;
            }
            default: {
                String url = (String) obj;
                TaskPrefs settings = activity.settings;
                // Trailing slashes are removed before comparing, and the value is kept under
                // svc_url_ followed by the service name.
                String normalized = CompanionUtils.trimTrailingSlashes(url);
                // A URL equal to the service's default is stored as empty.
                settings.prefs.edit().putString("svc_url_".concat(service), !CompanionUtils.equalsNullSafe(normalized, settings.getServiceConfig(service).baseUrl) ? normalized : "").apply();
                // Rows are redrawn and a new check is started only after the write has been
                // queued.
                activity.refreshRows();
                activity.startCheck();
                return ModelCatalog.UNIT;
            }
        }
    }
}
