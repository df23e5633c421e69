/*
 * Names five possible results of a read attempt, compared by identity.
 */
package unnamed;

public enum ReadOutcome {
    READ,
    GONE,
    ENDED,
    EMPTY,
    FAILED
}
