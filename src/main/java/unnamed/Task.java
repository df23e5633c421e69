package unnamed;

/**
 * A unit of work; the implementations here return VoidResult.INSTANCE when they have no result.
 */
public interface Task {
    Object run();
}
