package unnamed;

/**
 * A message waiting in the core; equal when id, text and ms are, so lists of them compare by value.
 */
public final class PendingMessage {
    public final String id;
    public final String text;
    public final long ms;

    public PendingMessage(String id, String text, long ms) {
        this.id = id;
        this.text = text;
        this.ms = ms;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PendingMessage)) {
            return false;
        }
        PendingMessage message = (PendingMessage) other;
        return id.equals(message.id) && text.equals(message.text) && ms == message.ms;
    }

    @Override
    public final int hashCode() {
        return (((id.hashCode() * 31) + text.hashCode()) * 31) + Long.hashCode(ms);
    }
}
