package unnamed;

/**
 * One display's pending batch of content changes: how many (count), the wall time of the first
 * (startMs), the uptime of the last flush (endMs) and the package (packageName).
 */
public final class StatSnapshot {
    public int count;
    public long startMs;
    public long endMs;
    public String packageName;
}
