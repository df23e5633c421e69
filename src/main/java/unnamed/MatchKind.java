/*
 * Three match outcomes: none, exact or inexact.
 */
package unnamed;

public enum MatchKind {
    NONE,
    EXACT,
    INEXACT;
}
