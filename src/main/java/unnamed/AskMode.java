/*
 * Enumerates three ask modes: SCREEN, SHARE and TASK.
 */
package unnamed;

public enum AskMode {
    SCREEN,
    SHARE,
    TASK
}
