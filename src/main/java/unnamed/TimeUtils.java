package unnamed;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Schedule times as "HH:mm", and the values the schedule editor offers. */
public final class TimeUtils {

    /** The hours an interval schedule can repeat after; the editor's default, 4, is one of them. */
    public static final List validHours = Collections.unmodifiableList(Arrays.asList(1, 2, 3, 4, 6, 8, 12));

    /** Cooldowns in minutes: every time, once an hour, once a day. */
    public static final List validMinutes = Collections.unmodifiableList(Arrays.asList(0, 60, 1440));

    /** The repeat values the core takes, in the order the editor lists them. */
    public static final List scheduleTypes = Collections.unmodifiableList(Arrays.asList("once", "daily", "weekdays", "weekly", "interval"));

    private TimeUtils() {
    }

    /** "HH:mm" to (hour, minute) as Integers, or null when the text is not a time of day. */
    public static Pair parseTime(String text) {
        int colon = text.indexOf(':');
        if (colon < 1 || colon > 2 || text.length() != colon + 3) return null;
        try {
            int hour = Integer.parseInt(text.substring(0, colon));
            int minute = Integer.parseInt(text.substring(colon + 1));
            return hour >= 0 && hour < 24 && minute >= 0 && minute < 60 ? new Pair(hour, minute) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
