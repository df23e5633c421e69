package unnamed;

/**
 * A release that does not match its feed: untrusted host, wrong size or wrong digest.
 */
public final class ReleaseException extends Exception {
    public ReleaseException(String message) {
        super(message);
    }
}
