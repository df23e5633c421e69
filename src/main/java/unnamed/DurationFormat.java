/*
 * Turns run and step JSON into localized display text. describeStep sorts a step into a Phase and
 * picks its headline and detail, using the errorCodeLabels, activeStates and actionVerbs tables
 * and the firstLine and strip helpers. endStatus and buildSummary do the same for a finished run's
 * report; buildSummary composes formatSteps, formatDollars or formatTokens, and formatDuration.
 * formatTime and formatDay render timestamps in the device's locale. Every method is static and
 * nothing here holds mutable state.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateFormat;

import app.pinky.companion.R;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/** Text for runs: times, days, durations, costs, end verdicts and step lines. */
public abstract class DurationFormat {
    /**
     * A step's headline, detail and phase, read from its JSON. `runState` is the state of the
     * run the step belongs to.
     */
    public static Triple describeStep(Resources r, JSONObject step, boolean checkApprovals, String runState) {
        // optString returns an empty string for a missing key, so a step without a status reaches
        // the switch below as "".
        String status = step.optString("status");
        String text = step.optString("text");
        // The headline is taken from the raw text, while the detail comes from the shown form.
        String line = DurationFormat.firstLine(text);
        String shown = step.optString("shown");
        if (shown.length() == 0) shown = text;
        // The detail is everything after the first line of the shown form.
        int newline = shown.indexOf('\n', 0);
        // For "Tapped OK\nscreen changed" the rest is "screen changed"; text with no newline gives
        // an empty detail.
        String rest = newline == -1 ? "" : shown.substring(newline + 1, shown.length());
        String detail = CompanionUtils.trim(rest).toString();
        // The checks run in order: approval_pending gives WAIT; then a user status or text
        // beginning "You " gives YOU; then a blank or running status gives NOW, but only when
        // checkApprovals is set and the run state is active. Anything else is DONE. For example,
        // status "running" in a run whose state is "done" ends up DONE.
        Phase phase = CompanionUtils.equalsNullSafe(status, "approval_pending") ? Phase.WAIT
                : CompanionUtils.equalsNullSafe(status, "user") || text.startsWith("You ") ? Phase.YOU
                : checkApprovals && (CompanionUtils.equalsNullSafe(status, "") || CompanionUtils.equalsNullSafe(status, "running"))
                        && DurationFormat.activeStates.contains(runState)
                        ? Phase.NOW : Phase.DONE;
        String body = null;
        boolean waitingForYou = line.startsWith("Waiting for you: ");
        String asked = "";
        if (waitingForYou) {
            asked = step.optString("asked");
            // An explicit asked field wins. Only when it is empty is the request rebuilt from the
            // headline.
            if (asked.length() == 0) {
                asked = DurationFormat.strip(line, "Waiting for you: ");
                // A past-tense action verb is turned into its imperative.
                for (Object o : DurationFormat.actionVerbs) {
                    Pair verb = (Pair) o;
                    String pastTense = (String) verb.first, infinitive = (String) verb.second;
                    // "Waiting for you: Tapped Send" gives asked "Tapped Send", which becomes "tap
                    // Send". Only the first matching prefix is replaced.
                    if (asked.startsWith(pastTense)) {
                        asked = infinitive + asked.substring(pastTense.length());
                        break;
                    }
                }
                if (asked.length() != 0) {
                    // Code points rather than chars are used, so a first letter outside the basic
                    // plane is handled whole.
                    int first = asked.codePointAt(0);
                    int width = Character.charCount(first);
                    // Lowercase the first letter unless the next one is uppercase too (a name or an acronym).
                    if (Character.isUpperCase(first) && (width >= asked.length()
                            || !Character.isUpperCase(asked.codePointAt(width)))) {
                        // "Confirm payment" becomes "confirm payment", "OK button" stays as it is,
                        // and a lone "A" becomes "a" because there is no second letter to test.
                        asked = new String(Character.toChars(Character.toLowerCase(first))) + asked.substring(width);
                    }
                }
            }
        }
        boolean askedTakeOver = line.startsWith("Asked you to take over: ");
        // Both strips run for every step and return the whole line when the prefix is absent.
        // Their results are only used after the matching flag has been checked.
        String imperative = DurationFormat.strip(line, "Asked you to take over: ");
        boolean askedQuestion = line.startsWith("Asked you: ");
        String question = DurationFormat.strip(line, "Asked you: ");
        // The arrow cases do not fall through. Most of them replace the detail, and only some of
        // them set the body or the phase.
        switch (status) {
            case "uncertain" -> detail = DurationFormat.joinLines(r.getString(R.string.phone_step_maybe), detail);
            case "stopped" -> {
                // A stopped step keeps the rebuilt request as its headline when one exists.
                // Otherwise the fallback below supplies the headline.
                body = waitingForYou ? DurationFormat.capitalize(asked) : null;
                detail = r.getString(R.string.phone_step_stopped);
            }
            case "device_needs_setup" -> detail = r.getString(R.string.phone_step_needs_setup);
            case "expired" -> {
                body = waitingForYou ? DurationFormat.capitalize(asked) : null;
                detail = r.getString(R.string.phone_step_not_used);
            }
            case "device_locked" -> detail = r.getString(R.string.phone_step_locked);
            case "paused" -> detail = r.getString(R.string.phone_step_in_control);
            case "stale" -> detail = r.getString(R.string.phone_step_stale);
            case "device_offline" -> detail = r.getString(R.string.phone_step_offline);
            case "approval_denied" -> {
                // The headline depends on which prefix the first line had. With none of the three
                // prefixes, the body stays null and the phase is left as computed.
                if (waitingForYou) {
                    body = r.getString(R.string.phone_step_denied, asked);
                } else if (askedTakeOver) {
                    body = r.getString(R.string.phone_step_declined);
                    detail = DurationFormat.joinLines(r.getString(R.string.phone_step_asked, imperative), detail);
                } else if (askedQuestion) {
                    body = r.getString(R.string.phone_step_said_no, question);
                }
                if (waitingForYou || askedTakeOver || askedQuestion) {
                    phase = Phase.YOU;
                }
            }
            case "user_took_over" -> {
                body = waitingForYou ? DurationFormat.capitalize(asked) : null;
                detail = r.getString(R.string.phone_step_took_over);
                phase = Phase.YOU;
            }
            case "approval_pending" -> {
                // A pending request in a run that is back to working is shown as answered and
                // counted as the user's move. A run in any other state shows it as still waiting,
                // with the WAIT phase kept.
                if (waitingForYou && runState.equals("working")) {
                    body = r.getString(R.string.phone_step_answered, asked);
                    phase = Phase.YOU;
                } else if (waitingForYou) {
                    body = r.getString(R.string.phone_step_waiting, asked);
                }
            }
            case "settled" -> {
                if (askedTakeOver) {
                    body = r.getString(R.string.phone_step_handed_back);
                    detail = DurationFormat.joinLines(r.getString(R.string.phone_step_asked, imperative), detail);
                    phase = Phase.YOU;
                } else if (askedQuestion) {
                    body = r.getString(R.string.phone_step_agreed, question);
                    phase = Phase.YOU;
                }
            }
            // Known error codes get their label; other statuses keep the detail.
            default -> {
                // Statuses missing from errorCodeLabels, including "" and "running", leave the
                // detail untouched.
                Integer label = (Integer) DurationFormat.errorCodeLabels.get(status);
                if (label != null) {
                    detail = r.getString(R.string.phone_step_failed, r.getString(label.intValue()));
                }
            }
        }
        // The fallback uses the capitalized request only for a waiting step outside WAIT;
        // otherwise it uses the first line of the shown form. Status "" with "Waiting for you:
        // Tapped Send" gives "Tap Send".
        if (body == null) {
            body = waitingForYou && phase != Phase.WAIT ? DurationFormat.capitalize(asked)
                    : DurationFormat.firstLine(shown);
        }
        // The result is ordered headline, detail, phase.
        return new Triple(body, detail, phase);
    }

    /** Error codes that have a readable label. */
    public static final Map errorCodeLabels = CompanionUtils.mapOf(
            new Pair[]{
                    new Pair("lease_held", R.string.phone_code_lease_held),
                    new Pair("scope_denied", R.string.phone_code_scope_denied),
                    new Pair("not_found", R.string.phone_code_not_found),
                    new Pair("unsupported", R.string.phone_code_unsupported),
                    new Pair("invalid_argument", R.string.phone_code_invalid_argument),
                    new Pair("internal", R.string.phone_code_internal)
            });

    /** Run states in which a running step counts as happening now. */
    public static final Set activeStates = CompanionUtils.setOf(
            new String[]{"working", "waiting", "paused"});

    /** Past-tense action verbs with their imperatives. */
    public static final List actionVerbs = Arrays.asList(new Pair[]{
            new Pair("Long-pressed ", "long-press "),
            new Pair("Tapped ", "tap "),
            new Pair("Typed ", "type "),
            new Pair("Swiped ", "swipe "),
            new Pair("Pressed ", "press "),
            new Pair("Opened ", "open "),
            new Pair("Zoomed ", "zoom "),
            new Pair("Turned ", "turn "),
            new Pair("Dragged ", "drag ")
    });

    /**
     * A negative count is clamped to zero. 45 gives seconds 45; 125 gives minutes 2 with "05";
     * 3725 gives hours 1 with "02", and the leftover seconds are dropped.
     */
    public static String formatDuration(Resources r, long totalSec) {
        long s = totalSec < 0 ? 0 : totalSec;
        if (s < 60) return r.getString(R.string.phone_time_seconds, (int) s);
        if (s < 3600) return r.getString(R.string.phone_time_minutes, (int) (s / 60),
                String.format(Locale.ROOT, "%02d", s % 60));
        return r.getString(R.string.phone_time_hours, (int) (s / 3600),
                String.format(Locale.ROOT, "%02d", (s % 3600) / 60));
    }

    /** The end verdict of a finished run and its detail line. */
    public static Pair endStatus(Resources r, JSONObject report) {
        // These labels are fetched up front because several cases share them.
        String stopped = r.getString(R.string.phone_end_stopped);
        String failed = r.getString(R.string.phone_end_failed);
        String notStarted = r.getString(R.string.phone_end_not_started);
        String summary = report.optString("summary");
        return switch (report.optString("end")) {
            case "stopped" -> new Pair(stopped, "");
            case "done" -> new Pair(r.getString(R.string.phone_end_done), summary);
            case "no_key" -> new Pair(notStarted, r.getString(R.string.phone_no_key));
            case "bad_key" -> new Pair(notStarted, r.getString(R.string.phone_bad_key));
            case "refused" -> new Pair(failed, r.getString(R.string.phone_refused));
            case "time" -> {
                // A missing limit reads as 0, which is used both as the plural quantity and as the
                // shown number.
                int n = report.optInt("max_minutes");
                yield new Pair(stopped, r.getQuantityString(R.plurals.phone_limit_minutes, n, n));
            }
            case "steps" -> {
                int n = report.optInt("max_steps");
                yield new Pair(stopped, r.getQuantityString(R.plurals.phone_limit_steps, n, n));
            }
            // A priced report states the dollar limit; otherwise the token limit is shown. Its
            // plural quantity is clamped to the int range while the formatted number keeps the
            // full long, so 5000000000 picks the quantity for Integer.MAX_VALUE but still prints
            // every digit.
            case "cost" -> new Pair(stopped,
                    report.optBoolean("priced")
                            ? r.getString(R.string.phone_limit_cost, DurationFormat.formatDollars(r, report.optDouble("max_cost", 0.0)))
                            : r.getQuantityString(
                                    R.plurals.phone_limit_tokens,
                                    (int) CompanionUtils.coerceLongIn(report.optLong("token_limit"), 0, Integer.MAX_VALUE),
                                    NumberFormat.getIntegerInstance().format(report.optLong("token_limit"))));
            // Unknown end values count as failed and keep the summary.
            default -> new Pair(failed, summary);
        };
    }

    /** The label for an end status; unknown values read as failed. */
    public static String endLabel(Resources r, String status) {
        // Switching on a null status throws a NullPointerException, so callers must pass a
        // non-null string.
        return r.getString(switch (status) {
            case "done" -> R.string.phone_end_done;
            case "stopped" -> R.string.phone_end_stopped;
            case "not_started" -> R.string.phone_end_not_started;
            default -> R.string.phone_end_failed;
        });
    }

    /** The value under `key + "_shown"`, or the one under `key` when that is empty. */
    public static String optShown(String key, JSONObject object) {
        // For key "title", "title_shown" is read first, then "title".
        String value = object.optString(key.concat("_shown"));
        if (value.length() == 0) {
            value = object.optString(key);
        }
        return value;
    }

    public static String formatDollars(Resources r, double dollars) {
        // Locale.ROOT keeps a dot as the decimal mark whatever the device locale, so 0.5 becomes
        // "0.50".
        return r.getString(R.string.phone_dollars, String.format(Locale.ROOT, "%.2f", dollars));
    }

    public static String formatTokens(Resources r, long tokens) {
        // The plural quantity is clamped to 0..Integer.MAX_VALUE because getQuantityString takes
        // an int, while the printed number keeps the full value.
        return r.getQuantityString(
                R.plurals.phone_tokens,
                (int) CompanionUtils.coerceLongIn(tokens, 0, Integer.MAX_VALUE),
                NumberFormat.getIntegerInstance().format(tokens));
    }

    public static String formatSteps(Resources r, int n) {
        return r.getQuantityString(R.plurals.phone_steps, n, n);
    }

    public static String capitalize(String text) {
        // Empty text is returned unchanged. Otherwise only the first code point is uppercased, so
        // "élan" becomes "Élan".
        if (text.length() == 0) return text;
        int first = text.codePointAt(0);
        return new String(Character.toChars(Character.toUpperCase(first)))
                + text.substring(Character.charCount(first));
    }

    /** Steps, then cost or tokens, then duration, joined by dots. */
    public static String buildSummary(Resources r, JSONObject report) {
        // The step count is always the first part.
        ArrayList<String> parts = new ArrayList<>(Arrays.asList(
                new String[]{DurationFormat.formatSteps(r, report.optInt("steps"))}));
        long tokens = report.optLong("tokens");
        // A priced report always shows its cost, even a zero one. Tokens appear only for unpriced
        // reports with a positive count, so such a report with no tokens has just two parts.
        if (report.optBoolean("priced")) {
            parts.add(DurationFormat.formatDollars(r, report.optDouble("cost", 0.0)));
        } else if (tokens > 0) {
            parts.add(DurationFormat.formatTokens(r, tokens));
        }
        parts.add(DurationFormat.formatDuration(r, report.optLong("seconds")));
        // The parts are joined with a spaced middle dot.
        return CompanionUtils.joinToString(parts, " \u00b7 ", null);
    }

    /** The text before the first newline, or all of it when there is none. */
    private static String firstLine(String text) {
        int newline = text.indexOf('\n');
        return newline == -1 ? text : text.substring(0, newline);
    }

    /** The text without the prefix when it starts with it, otherwise unchanged. */
    private static String strip(String text, String prefix) {
        return text.startsWith(prefix) ? text.substring(prefix.length()) : text;
    }

    public static String joinLines(String head, String body) {
        // An empty body returns the head alone, with no trailing newline.
        return body.length() == 0 ? head : head + "\n" + body;
    }

    public static String formatTime(Context ctx, long epochMillis) {
        // getTimeFormat follows the device's 12- or 24-hour setting.
        java.text.DateFormat tf = DateFormat.getTimeFormat(ctx);
        return tf.format(new Date(epochMillis));
    }

    public static String formatDay(Resources r, long epoch, boolean withYear) {
        // Both calendars use the default time zone, so "today" means today in that zone.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(epoch);
        Calendar today = Calendar.getInstance();
        if (c.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                && c.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) return r.getString(R.string.phone_today);
        // sameYear is taken before today is moved back, because on January 1 the shift changes the
        // year.
        boolean sameYear = c.get(Calendar.YEAR) == today.get(Calendar.YEAR);
        // Calendar rolls over the year boundary, so January 1 compares against December 31 of the
        // year before.
        today.add(Calendar.DAY_OF_YEAR, -1);
        if (c.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                && c.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) return r.getString(R.string.phone_yesterday);
        // withYear picks the abbreviated month forms and drops the weekday. In both forms the year
        // appears only for dates outside the current year.
        String skeleton = withYear
                ? (sameYear ? "MMMd" : "yMMMd")
                : (sameYear ? "MMMMEEEEd" : "yMMMMd");
        Locale loc = r.getConfiguration().getLocales().get(0);
        // The skeleton lists only fields; getBestDateTimePattern orders and punctuates them for
        // the locale.
        String pattern = DateFormat.getBestDateTimePattern(loc, skeleton);
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, loc);
        return sdf.format(new Date(epoch));
    }
}
