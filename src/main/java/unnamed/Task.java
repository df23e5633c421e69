package unnamed;

/**
 * A unit of work; the implementations here return ModelCatalog.UNIT when they have no result.
 */
public interface Task {
    Object run();
}
