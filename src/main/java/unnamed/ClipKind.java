package unnamed;

/** What can occupy the clipboard. */
public enum ClipKind {
    /**
     * Declaration order fixes each kind's ordinal.
     */
    TEXT,
    URL,
    SECRET
}
