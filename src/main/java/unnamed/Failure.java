package unnamed;

import java.io.Serializable;

/**
 * Wraps a Throwable so a failed request can travel through the same channel as its result.
 */
public final class Failure implements Serializable {
    public final Throwable cause;

    /**
     * @param cause 失败原因
     */
    public Failure(Throwable cause) {
        this.cause = cause;
    }

    /**
     * The cause when {@code r} is a Failure, otherwise null.
     */
    public static Throwable causeOf(Object r) {
        return r instanceof Failure ? ((Failure) r).cause : null;
    }

    /**
     * Returns {@code true} if {@code obj} is equal to this {@code Failure};
     * otherwise, returns {@code false}.
     *
     * @param obj object to be tested for equality
     * @return {@code true} if the other object is "equal to" this parameter
     */
    @Override public boolean equals(Object obj) {
        // Equality and the hash code come only from cause, so cause must not be null.
        return obj instanceof Failure && cause.equals(((Failure) obj).cause);
    }

    /**
     * Returns a hash code for this {@code Failure} object.
     *
     * @return the same hash code as {@link #cause}
     */
    @Override public int hashCode() {
        return cause.hashCode();
    }

    /**
     * Returns a string representation of this {@code Failure} object.
     *
     * @return {@code "Failure("} followed by the string of the {@link #cause}
     *         and {@code ")"}
     */
    @Override public String toString() {
        return "Failure(" + cause + ")";
    }
}
