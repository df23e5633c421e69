/*
 * Pairs a subject, either a string or a regex matcher, with an optional mutable source object that
 * is null unless given.
 */
package unnamed;

import java.util.regex.Matcher;

public final class MatchHolder {
    public final Object subject;
    public Object source;

    public MatchHolder(String text) {
        this.subject = text;
        this.source = null;
    }

    public MatchHolder(String text, Object source) {
        this.subject = text;
        this.source = source;
    }

    public MatchHolder(Matcher matcher, String text) {
        this.subject = matcher;
    }
}
