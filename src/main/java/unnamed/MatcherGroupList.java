package unnamed;

import java.util.regex.Matcher;

/**
 * Read-only list of the matcher's groups, starting at group 0.
 */
public final class MatcherGroupList extends AbstractReadOnlyList {
    public final MatchHolder holder;

    public MatcherGroupList(MatchHolder matchHolder) {
        this.holder = matchHolder;
    }

    @Override
    public final boolean contains(Object obj) {
        // Non-strings can never be elements, so they return false here and -1 from the index
        // lookups.
        if (!(obj instanceof String)) {
            return false;
        }
        return super.contains((String) obj);
    }

    @Override
    public final Object get(int i) {
        String group = ((Matcher) this.holder.subject).group(i);
        // A group that took no part in the match reads as an empty string, not null.
        return group != null ? group : "";
    }

    @Override
    public final int indexOf(Object obj) {
        if (!(obj instanceof String)) {
            return -1;
        }
        return super.indexOf((String) obj);
    }

    @Override
    public final int lastIndexOf(Object obj) {
        if (!(obj instanceof String)) {
            return -1;
        }
        return super.lastIndexOf((String) obj);
    }

    // The whole match counts as group 0.
    @Override
    public final int getSize() {
        return ((Matcher) this.holder.subject).groupCount() + 1;
    }
}
