/*
 * Holds one usage record as an immutable value: four text keys for day, service, host and model,
 * then counters and a cost. equals, hashCode and toString each walk all eleven fields in
 * declaration order, so two rows with the same keys but different counts are distinct.
 */
package unnamed;

/** One usage row, grouped by day, service, host and model. */
public final class UsageRow {

    /** The day of the row. */
    public final String day;
    /** The service of the row. */
    public final String service;
    /** The host of the row. */
    public final String host;
    /** The model of the row. */
    public final String model;
    /** The number of requests in this row. */
    public final int requests;
    /** The input amount. */
    public final long input;
    /** The output amount. */
    public final long output;
    /** The cache read amount. */
    public final long cacheRead;
    /** The cache write amount. */
    public final long cacheWrite;
    /** The cost. */
    public final double cost;
    /** The unpriced amount. */
    public final long unpriced;

    /** Creates a row from all its fields. */
    public UsageRow(String day, String service, String host, String model, int requests, long input, long output, long cacheRead, long cacheWrite, double cost, long unpriced) {
        // Values are stored as given, with no checks on sign or range.
        this.day = day;
        this.service = service;
        this.host = host;
        this.model = model;
        this.requests = requests;
        this.input = input;
        this.output = output;
        this.cacheRead = cacheRead;
        this.cacheWrite = cacheWrite;
        this.cost = cost;
        this.unpriced = unpriced;
    }

    /** Compares two values for equality across all their fields. */
    @Override
    public boolean equals(Object other) {
        // The same instance is equal at once and anything not a UsageRow, null included, is
        // unequal; the four strings compare with equals, the counters with ==, and the first field
        // that differs ends the check.
        if (this == other)
            return true;
        if (!(other instanceof UsageRow))
            return false;
        UsageRow that = (UsageRow) other;
        String thisDay = this.day;
        boolean sameDay = thisDay.equals(that.day);
        if (!sameDay)
            return false;
        String thisService = this.service;
        boolean sameService = thisService.equals(that.service);
        if (!sameService)
            return false;
        String thisHost = this.host;
        boolean sameHost = thisHost.equals(that.host);
        if (!sameHost)
            return false;
        String thisModel = this.model;
        boolean sameModel = thisModel.equals(that.model);
        if (!sameModel)
            return false;
        int thisRequests = this.requests;
        boolean sameRequests = thisRequests == that.requests;
        if (!sameRequests)
            return false;
        long thisInput = this.input;
        boolean sameInput = thisInput == that.input;
        if (!sameInput)
            return false;
        long thisOutput = this.output;
        boolean sameOutput = thisOutput == that.output;
        if (!sameOutput)
            return false;
        long thisCacheRead = this.cacheRead;
        boolean sameCacheRead = thisCacheRead == that.cacheRead;
        if (!sameCacheRead)
            return false;
        long thisCacheWrite = this.cacheWrite;
        boolean sameCacheWrite = thisCacheWrite == that.cacheWrite;
        if (!sameCacheWrite)
            return false;
        double thisCost = this.cost;
        // Double.compare is used instead of ==, so a NaN cost equals another NaN and 0.0 differs
        // from -0.0, which matches Double.hashCode below.
        boolean sameCost = Double.compare(thisCost, that.cost) == 0;
        if (!sameCost)
            return false;
        long thisUnpriced = this.unpriced;
        boolean sameUnpriced = thisUnpriced == that.unpriced;
        if (!sameUnpriced)
            return false;
        return true;
    }

    /** Combines all fields into one deterministic hash code. */
    @Override
    public int hashCode() {
        // Starts at 0 and folds each field as h * 31 + fieldHash in declaration order; after the
        // day h is just the day's hash, and int overflow wraps.
        int h = 0;

        int dayHash = day.hashCode();
        h = h * 31 + dayHash;

        int serviceHash = service.hashCode();
        h = h * 31 + serviceHash;

        int hostHash = host.hashCode();
        h = h * 31 + hostHash;

        int modelHash = model.hashCode();
        h = h * 31 + modelHash;

        // Boxing then hashing gives an Integer its own value and a Long the XOR of its high and
        // low halves, e.g. an input of 5 contributes 5.
        Object boxedRequests = Integer.valueOf(requests);
        int requestsHash = boxedRequests.hashCode();
        h = h * 31 + requestsHash;

        Object boxedInput = Long.valueOf(input);
        int inputHash = boxedInput.hashCode();
        h = h * 31 + inputHash;

        Object boxedOutput = Long.valueOf(output);
        int outputHash = boxedOutput.hashCode();
        h = h * 31 + outputHash;

        Object boxedCacheRead = Long.valueOf(cacheRead);
        int cacheReadHash = boxedCacheRead.hashCode();
        h = h * 31 + cacheReadHash;

        Object boxedCacheWrite = Long.valueOf(cacheWrite);
        int cacheWriteHash = boxedCacheWrite.hashCode();
        h = h * 31 + cacheWriteHash;

        // Double.hashCode comes from the cost's bit pattern, so 0.0 and -0.0 hash differently, in
        // line with the equals check.
        Object boxedCost = Double.valueOf(cost);
        int costHash = boxedCost.hashCode();
        h = h * 31 + costHash;

        Object boxedUnpriced = Long.valueOf(unpriced);
        int unpricedHash = boxedUnpriced.hashCode();
        h = h * 31 + unpricedHash;

        return h;
    }

    /** Returns the fields as diagnostic text. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Gives text like Row(day=..., service=..., ..., unpriced=...), with each value in
        // declaration order and the cost in Double's default format.
        sb.append("Row(");
        sb.append("day=").append(day).append(", ");
        sb.append("service=").append(service).append(", ");
        sb.append("host=").append(host).append(", ");
        sb.append("model=").append(model).append(", ");
        sb.append("requests=").append(requests).append(", ");
        sb.append("input=").append(input).append(", ");
        sb.append("output=").append(output).append(", ");
        sb.append("cacheRead=").append(cacheRead).append(", ");
        sb.append("cacheWrite=").append(cacheWrite).append(", ");
        sb.append("cost=").append(cost).append(", ");
        sb.append("unpriced=").append(unpriced);
        sb.append(")");
        return sb.toString();
    }

}
