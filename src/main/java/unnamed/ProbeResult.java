package unnamed;

/** The kind of failure a check ended with. */
public enum ProbeResult {

    /** The computer could not be reached. */
    OFFLINE,
    /** The computer answered but did not match. */
    MISMATCH,
    /** Any other failure. */
    FAILED;

    /** Creates a constant of this enum type. */
    ProbeResult() {
    }

}
