package unnamed;

/**
 * Four distinct marker instances with no state, told apart only by identity.
 */
public final class Sentinels extends Util {
    public static final Sentinels FIRST = new Sentinels();
    public static final Sentinels SECOND = new Sentinels();
    public static final Sentinels THIRD = new Sentinels();
    public static final Sentinels FOURTH = new Sentinels();
}
