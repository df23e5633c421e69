package unnamed;

/**
 * One approval preset: the id sent to the core and its title and description strings.
 */
public final class PresetOption {
    public final Integer id;
    public final Integer titleRes;
    public final Integer descRes;

    public PresetOption(int id, int titleRes, int descRes) {
        this.id = id;
        this.titleRes = titleRes;
        this.descRes = descRes;
    }
}
