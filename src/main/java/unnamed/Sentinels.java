package unnamed;

/**
 * Four distinct marker instances with no state, told apart only by identity. As pairing states
 * (PairingController.state): NO_DIALOG = the pairing dialog is not open (no port turned up in time),
 * PAIRED = paired, PAIRING = pairing in progress, WRONG_CODE = wrong code.
 */
public final class Sentinels extends CompanionUtils {
    public static final Sentinels NO_DIALOG = new Sentinels();
    public static final Sentinels PAIRED = new Sentinels();
    public static final Sentinels PAIRING = new Sentinels();
    public static final Sentinels WRONG_CODE = new Sentinels();
}
