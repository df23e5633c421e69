package unnamed;

import java.util.regex.Matcher;

public final class MatchHolder {
    public final Object subject;
    public Object source;

    public MatchHolder(String str) {
        this.subject = str;
        this.source = null;
    }

    public MatchHolder(String str, Object textSource) {
        this.subject = str;
        this.source = textSource;
    }

    /**
     * This form stores the Matcher; the string argument is not kept and source stays null.
     */
    public MatchHolder(Matcher matcher, String str) {
        this.subject = matcher;
    }
}
