/*
 * Immutable value holding a request count, a token count, a cost and a count of unpriced entries,
 * with field-wise equality and a readable text form.
 */
package unnamed;

/** Totals of requests, tokens, cost and unpriced entries. */
public final class UsageTotals {
	public final int requests;
	public final long tokens;
	public final double cost;
	public final long unpriced;

	public UsageTotals(int requests, long tokens, double cost, long unpriced) {
		this.requests = requests;
		this.tokens = tokens;
		this.cost = cost;
		this.unpriced = unpriced;
	}

	@Override
	public final boolean equals(Object other) {
		if (this == other)
			return true;
		if (!(other instanceof UsageTotals))
			return false;
		UsageTotals total = (UsageTotals) other;
		if (requests != total.requests)
			return false;
		if (tokens != total.tokens)
			return false;
		// Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which matches
		// Double.hashCode, so equal totals hash equally.
		if (Double.compare(cost, total.cost) != 0)
			return false;
		if (unpriced != total.unpriced)
			return false;
		return true;
	}

	@Override
	public final int hashCode() {
		return (((Integer.hashCode(requests) * 31 + Long.hashCode(tokens)) * 31 + Double.hashCode(cost)) * 31)
				+ Long.hashCode(unpriced);
	}

	@Override
	public final String toString() {
		// The text starts with Total rather than the class name.
		return "Total(requests=" + requests + ", tokens=" + tokens + ", cost=" + cost
				+ ", unpriced=" + unpriced + ")";
	}
}
