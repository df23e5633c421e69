package unnamed;

import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One subscriber's event lines, sent by its own "pinky-events" thread (WorkRunnable 7). A full
 * queue drops lines and counts them in sequence.
 */
public final class EventQueue {
    public final EventDispatcher owner;
    public final ClientConnection connection;
    /** The event kinds subscribed to. */
    public final Set<String> allowedCommands;
    /** The one display subscribed to, or -1 for all. */
    public final int display;
    public final BlockingQueue<String> pending = new ArrayBlockingQueue<>(1000);
    public final AtomicInteger sequence = new AtomicInteger();
    public volatile boolean stopped;
    public volatile Thread thread;

    public EventQueue(EventDispatcher owner, ClientConnection connection, Set<String> allowedCommands, int display) {
        this.owner = owner;
        this.connection = connection;
        this.allowedCommands = allowedCommands;
        this.display = display;
    }

    /** Records on display -1 (claims, drops) pass any display filter. */
    public final boolean allowsAction(String kind, int display) {
        return allowedCommands.contains(kind) && (display == -1 || this.display == -1 || this.display == display);
    }
}
