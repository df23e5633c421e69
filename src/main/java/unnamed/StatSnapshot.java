package unnamed;

/**
 * One display's pending batch of content changes: how many (index), the wall time of the first
 * (startMs), the uptime of the last flush (endMs) and the package (label).
 */
public final class StatSnapshot {
    public int index;
    public long startMs;
    public long endMs;
    public String label;
}
