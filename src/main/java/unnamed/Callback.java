/*
 * Single-method hook that takes an untyped value and returns one; implementers cast it.
 */
package unnamed;

public interface Callback {
    public Object handle(Object value);
}
