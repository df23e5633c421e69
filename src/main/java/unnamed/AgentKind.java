/*
 * Enumerates four agent kinds; declaration order fixes each constant's ordinal.
 */
package unnamed;

public enum AgentKind {
    TASK,
    ENDED,
    COMPUTER,
    COMPUTER_UNSTOPPABLE;
}
