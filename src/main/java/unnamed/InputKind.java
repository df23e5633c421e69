package unnamed;

/** What can occupy the clipboard. */
public enum InputKind {
    /**
     * Declaration order fixes each kind's ordinal.
     */
    TEXT,
    URL,
    SECRET
}
