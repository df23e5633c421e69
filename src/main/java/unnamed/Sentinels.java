package unnamed;

/**
 * Four distinct marker instances with no state, told apart only by identity. As pairing states
 * (PairingController.state): FIRST = the pairing dialog is not open (no port turned up in time),
 * SECOND = paired, THIRD = pairing in progress, FOURTH = wrong code.
 */
public final class Sentinels extends CompanionUtils {
    public static final Sentinels FIRST = new Sentinels();
    public static final Sentinels SECOND = new Sentinels();
    public static final Sentinels THIRD = new Sentinels();
    public static final Sentinels FOURTH = new Sentinels();
}
