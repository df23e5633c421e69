/*
 * Declares an abstract subclass of CompanionUtils that adds no members.
 */
package unnamed;

public abstract class BaseUtils extends CompanionUtils {
}
