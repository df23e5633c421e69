package unnamed;

/**
 * The pairing state after a failure other than a wrong code; reason is shown to the user.
 */
public final class PairingFailed extends CompanionUtils {
    public final String reason;

    public PairingFailed(String reason) {
        this.reason = reason;
    }
}
