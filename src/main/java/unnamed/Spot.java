/*
 * Immutable value made of a screen side and an x/y position, compared field by field.
 */
package unnamed;

/** an on-screen spot: a side and x/y coordinates */
public final class Spot {
	public final Alignment side;
	public final int x;
	public final int y;

	public Spot(Alignment side, int x, int y) {
		this.side = side;
		this.x = x;
		this.y = y;
	}

	@Override
	public final boolean equals(Object other) {
		if (this == other)
			return true;
		if (!(other instanceof Spot))
			return false;
		Spot spot = (Spot) other;
		if (side != spot.side)
			return false;
		if (x != spot.x)
			return false;
		if (y != spot.y)
			return false;
		return true;
	}

	@Override
	public final int hashCode() {
		// Combines side, x and y with multiplier 31, in the order equals compares them, so equal
		// spots give equal hashes.
		return (side.hashCode() * 31 + Integer.hashCode(x)) * 31 + Integer.hashCode(y);
	}

	@Override
	public final String toString() {
		return "Spot(side=" + side + ", x=" + x + ", y=" + y + ")";
	}
}
