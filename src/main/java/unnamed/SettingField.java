package unnamed;

/**
 * The settings dialog that is open; its name is kept in the saved state so the dialog reopens
 * after the activity is recreated.
 */
public enum SettingField {
    SERVICE,
    KEY_MENU,
    KEY,
    MODEL,
    URL,
    STEPS,
    TIME,
    COST
}
