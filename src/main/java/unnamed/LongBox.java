package unnamed;

/**
 * A counter that a task can add to while its creator reads the total afterwards.
 */
public final class LongBox {
    public long value;
}
