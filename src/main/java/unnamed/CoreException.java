/*
 * Unchecked exception, built with or without a detail message.
 */
package unnamed;

public final class CoreException
extends RuntimeException {
    public CoreException() {
    }

    public CoreException(String message) {
        super(message);
    }
}
