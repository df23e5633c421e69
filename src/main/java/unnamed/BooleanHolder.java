/*
 * A mutable boolean that can be serialized and prints as "true" or "false".
 */
package unnamed;

import java.io.Serializable;

/** Veränderbarer, serialisierbarer Boolean-Wert. */
public final class BooleanHolder implements Serializable {

	public boolean value;

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
