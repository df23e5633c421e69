/*
 * Static helpers that turn the core's JSON replies into localized labels, list rows and usage
 * totals, ask the core for usage, history and due schedules through CoreClient, keep one alarm set
 * to the core's next due time, and find, download and install app updates. On the update path,
 * fetchLatestRelease reads a JSON feed, checks it and saves it in the "update" preferences.
 * savedUpdate reads that record back, and installUpdate checks it again, streams the package into
 * a PackageInstaller session through downloadRelease and commits only after the length and SHA-256
 * match. runScheduleDue reports the phone's state, including the volatile lastInteractionMs, and
 * passes the reply's next time to scheduleAlarm. The remaining methods mirror standard collection
 * and text helpers such as toArray, trim and joinToString.
 */
package unnamed;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.content.res.Resources;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;
import android.widget.TextView;

import app.pinky.companion.PinkyAccessibilityService;
import app.pinky.companion.R;
import app.pinky.companion.ScheduleReceiver;
import app.pinky.companion.TaskActivity;
import app.pinky.companion.UpdateStatusReceiver;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract and made only of static members, so it is used without creating instances.
 */
public abstract class CompanionUtils {

    /**
     * Asks the core for usage rows since 29 days before today, so today is included and the window
     * spans 30 calendar days. Each JSON row becomes one UsageRow, in the order the reply lists
     * them.
     */
    public static List loadUsage() throws JSONException {

        ExecutorService executor = CoreClient.executor;

        // dateOffsetText(-29) gives the local day 29 days back as yyyy-MM-dd, which the core
        // receives as the "since" field.
        JSONObject reply = CoreClient.request(
                CoreClient.command("usage", new Pair("since", dateOffsetText(-29))));

        JSONArray rows = reply.optJSONArray("usage");

        // A reply without a "usage" array yields an immutable empty list rather than an error.
        if (rows == null) return Collections.emptyList();

        // rangeOf is half-open, so rows.length() of 3 walks the indexes 0, 1 and 2.
        IntProgression range = rangeOf(0, rows.length());

        ArrayList out = new ArrayList(sizeOrDefault(range));

        Iterator it = range.iterator();

        while (it.hasNext()) {

            JSONObject row = rows.getJSONObject(((IntRangeIterator) it).nextInt());

            row.getClass();

            UsageRow usageRow;

            // Missing string fields come back from optString as "", and missing numbers as 0 or
            // 0.0, so an incomplete row still produces a UsageRow with zero counts.
            usageRow = new UsageRow(
                    Objects.requireNonNull(row.optString("day")),
                    Objects.requireNonNull(row.optString("service")),
                    Objects.requireNonNull(row.optString("host")),
                    Objects.requireNonNull(row.optString("model")),
                    row.optInt("requests"),
                    row.optLong("input"),
                    row.optLong("output"),
                    row.optLong("cache_read"),
                    row.optLong("cache_write"),
                    row.optDouble("cost", 0.0d),
                    row.optLong("unpriced")
            );

            out.add(usageRow);
        }

        return out;
    }

    public static volatile boolean busy;

    /**
     * Holds a SystemClock.elapsedRealtime value, because runScheduleDue subtracts it from that
     * clock; 0 means no interaction has been recorded, and the idle time is then treated as
     * unlimited.
     */
    public static volatile long lastInteractionMs;

    /**
     * One shared zero-length array that copyToArray returns for empty input, so no new array is
     * allocated each time.
     */
    public static final Object[] EMPTY_ARRAY = new Object[0];

    /**
     * Fills one history row for a run: the title, an end label, a "time · detail" line and a
     * colour for the value view that depends on how the run ended. The open task is handed to the
     * UiFactory row unchanged.
     */
    public static DetailRow bindRunRow(Activity host, UiFactory ui, JSONObject run, boolean dated, Task open) {

        // The bare getClass() calls here and throughout the class only force a
        // NullPointerException when the value is null; their results are not used.
        ui.getClass();

        android.content.res.Resources res = host.getResources();

        JSONObject agent = run.optJSONObject("agent");

        long started = run.optLong("started_ms");

        long ended = run.optLong("ended_ms");

        String datePart = DurationFormat.formatTime(host, started);

        // With dated set, the day text is put before the time, giving "<day> <time>" instead of
        // the time alone.
        if (dated) {
            res.getClass();
            datePart = DurationFormat.formatDay(res, started, true) + " " + datePart;
        }

        String detail;
        // Choice of detail: an agent summary wins; otherwise the elapsed whole seconds are shown,
        // for example 1000 and 61000 ms give 60; if the run has no later end, the detail stays
        // null.
        if (agent != null) {
            res.getClass();
            detail = DurationFormat.buildSummary(res, agent);
        } else if (ended > started) {
            res.getClass();
            detail = DurationFormat.formatDuration(res, (ended - started) / 1000);
        } else {
            detail = null;
        }

        String outcome = run.optString("outcome");
        String title = run.optString("title");

        title.getClass();
        res.getClass();

        outcome.getClass();

        // The end label is computed from the run's own outcome, before the agent's "end" override
        // below. nonNullListOf drops a null detail, so the line is just the date part with no
        // trailing separator.
        DetailRow row = ui.createDetailRow(title, DurationFormat.endLabel(res, outcome),
                joinToString(nonNullListOf(new String[]{datePart, detail}), " · ", null), open);

        TextView labelView = row.labelView;
        // Titles are capped at two lines and cut with an ellipsis at the end.
        labelView.setMaxLines(2);
        labelView.setEllipsize(TextUtils.TruncateAt.END);

        TextView label = row.valueView;

        // An agent's "end" value, when present, replaces the outcome, but only for choosing the
        // colour.
        if (agent != null) {
            String endKind = agent.optString("end", null);
            if (endKind != null) outcome = endKind;
        }

        // "done" is green, "stopped" is ink3, and every other outcome, including an empty one, is
        // amber.
        int colour = outcome.equals("done")
                ? ui.green
                : outcome.equals("stopped")
                ? ui.ink3
                : ui.amber;

        label.setTextColor(colour);

        return row;
    }

    /**
     * Gives the token count and, when any tokens were priced, the cost after it, joined by " · ".
     */
    public static String formatUsageTotals(Resources res, long tokens, double cost, long unpriced) {

        String tokenStr = DurationFormat.formatTokens(res, tokens);

        // unpriced < tokens means at least one token had a price. When every token is unpriced,
        // including the case of zero tokens, the text shows the count alone.
        if (unpriced < tokens) {

            // Costs under one unit keep three decimals and larger ones two, so 0.0421 shows as
            // "0.042" and 12.5 as "12.50".
            int places = cost < 1.0 ? 3 : 2;

            // Locale.ROOT keeps a '.' decimal point whatever the user's locale is; the localized
            // phone_dollars string adds the currency around it.
            return tokenStr + " · " + res.getString(R.string.phone_dollars, String.format(Locale.ROOT, "%." + places + "f", Arrays.copyOf(new Object[]{cost}, 1)));
        }

        return tokenStr;
    }

    /**
     * Builds the localized end text for a scheduled or manual run. A base label comes first, then
     * an optional reason, and both are joined through phone_end_line only when the reason is
     * non-empty.
     */
    public static String runEndLabel(Resources resources,
                                     String end, String outcome, String errorMessage, Boolean met, int skipCount) {
        String baseLabel;
        // For a skipped run the caller's errorMessage is discarded, and the reason is chosen from
        // the outcome code instead.
        if (end.equals("skipped")) {
            baseLabel = resources.getString(R.string.phone_sched_skipped);
            baseLabel.getClass();
            errorMessage = switch (outcome) {
                case "offline" -> {
                    String s =
                            resources.getString(R.string.phone_sched_skip_offline);
                    s.getClass();
                    yield s;
                }
                case "in_use" -> {
                    String s =
                            resources.getString(R.string.phone_sched_skip_in_use);
                    s.getClass();
                    yield s;
                }
                case "locked" -> {
                    String s =
                            resources.getString(R.string.phone_sched_skip_locked);
                    s.getClass();
                    yield s;
                }
                case "no_key" -> {
                    String s =
                            resources.getString(R.string.phone_sched_skip_no_key);
                    s.getClass();
                    yield s;
                }
                case "not_running" -> {
                    String s =
                            resources.getQuantityString(R.plurals.phone_sched_skip_not_running, skipCount + 1, skipCount + 1);
                    s.getClass();
                    yield s;
                }
                case "off" -> {
                    String s =
                            resources.getString(R.string.phone_sched_skip_off);
                    s.getClass();
                    yield s;
                }
                case "busy" -> {
                    String s =
                            resources.getString(R.string.phone_sched_skip_busy);
                    s.getClass();
                    yield s;
                }
                // An unknown skip code gives an empty reason, so only the "skipped" label is
                // returned.
                default -> "";
            };
        } else if (end.equals("running")) {
            String s =
                    resources.getString(R.string.phone_sched_running);
            s.getClass();
            return s;
        } else {
            // A known met flag comes before the end kind, so a run that ended "done" but has met
            // == false reads as not met.
            if (equalsNullSafe(met, Boolean.TRUE)) {
                baseLabel = resources.getString(R.string.phone_sched_met);
                baseLabel.getClass();
            } else if (equalsNullSafe(met, Boolean.FALSE)) {
                baseLabel = resources.getString(R.string.phone_sched_not_met);
                baseLabel.getClass();
            } else if (end.equals("done")) {
                baseLabel = resources.getString(R.string.phone_end_done);
                baseLabel.getClass();
            } else if (setOf(new String[]{"stopped", "steps", "time", "cost"}).contains(end)) {
                baseLabel = resources.getString(R.string.phone_end_stopped);
                baseLabel.getClass();
            } else if (outcome.equals("interrupted")) {
                baseLabel = resources.getString(R.string.phone_end_failed);
                baseLabel.getClass();
                errorMessage = resources.getString(R.string.phone_sched_interrupted);
                errorMessage.getClass();
            } else {
                baseLabel = resources.getString(R.string.phone_end_failed);
                baseLabel.getClass();
            }
        }
        // An empty reason returns the bare label, avoiding a dangling separator from
        // phone_end_line.
        if (errorMessage.length() == 0) return baseLabel;
        String s =
                resources.getString(R.string.phone_end_line, baseLabel, errorMessage);
        s.getClass();
        return s;
    }

    /**
     * Sets the text and collapses the view when the text is empty; null counts as empty.
     */
    public static final void setTextOrHide(TextView label, CharSequence text) {

        label.getClass();

        if (text == null) text = "";

        CharSequence next = text;

        // Text is only set when its characters differ, which avoids a redundant setText and the
        // relayout it would trigger.
        if (!equalsNullSafe(label.getText().toString(), next.toString())) label.setText(next);

        // GONE rather than INVISIBLE, so an empty label takes no space in the layout.
        label.setVisibility(next.length() == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Builds a set from the elements with duplicates collapsed. Zero or one element returns an
     * immutable set, while more return a mutable LinkedHashSet that keeps first-seen order.
     */
    public static Set setOf(Object... elements) {

        return switch (elements.length) {

            case 0 -> Collections.emptySet();

            case 1 -> {
                Set set = Collections.singleton(elements[0]);
                set.getClass();
                yield set;
            }

            default -> {
                LinkedHashSet ordered = new LinkedHashSet();
                int length = elements.length;
                for (int i = 0; i < length; i++) {
                    Object element = elements[i];
                    ordered.add(element);
                }
                yield ordered;
            }
        };
    }

    /**
     * Uses GONE for hidden, so the view takes no layout space while it is hidden.
     */
    public static final void setVisible(View view, boolean visible) {

        view.getClass();

        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Throws a CoreException that reports the uninitialized property by name, with this class's
     * own frames removed so that the trace starts at the caller.
     */
    public static void throwLateinit(String name) {
        try {
            Throwable e =
                    new CoreException("lateinit property " + name + " has not been initialized");
            String ownClass = CompanionUtils.class.getName();
            StackTraceElement[] stackTrace = e.getStackTrace();
            int length = stackTrace.length;
            // last ends on the deepest frame belonging to this class; -1 when there is none, and
            // the increment then keeps the whole trace.
            int last = -1;
            for (int i = 0; i < length; i++) {
                if (ownClass.equals(stackTrace[i].getClassName())) last = i;
            }
            // Example: frames [CompanionUtils.throwLateinit, Caller.run, …] give last 0, which
            // becomes 1, so the trace starts at Caller.run.
            last++;
            // drop this class's own frames from the reported trace
            e.setStackTrace(Arrays.copyOfRange(stackTrace, last, length));
            throw e;
        } catch (Throwable e) {
            // rethrow passes the same CoreException on unchanged.
            throw rethrow(e);
        }
    }

    /**
     * Copies a collection into a new Object[] under the Collection.toArray() contract, using
     * size() only as a first guess. If the iterator yields fewer elements the result is trimmed,
     * and if it yields more the result grows.
     */
    public static final Object[] copyToArray(Collection collection) {
        int size =
                collection.size();
        if (size == 0) return CompanionUtils.EMPTY_ARRAY;
        Iterator it = collection.iterator();
        // Covers a collection whose size() was non-zero but whose iterator turned out empty.
        if (!it.hasNext()) return CompanionUtils.EMPTY_ARRAY;
        Object[] result =
                new Object[size];
        int i = 0;
        while (true) {
            int filled = i + 1;
            result[i] = it.next();
            // The array is full; with no elements left, the array is returned as it is, with no
            // copy.
            if (filled >= result.length) {
                if (!it.hasNext()) return result;
                // the collection grew while copying: enlarge by half
                int newSize = ((filled * 3) + 1) >>> 1;
                // When filled * 3 + 1 overflows int, the new size is not larger. It is then capped at
                // Integer.MAX_VALUE - 2, and OutOfMemoryError is thrown once that is full.
                if (newSize <= filled) {
                    if (filled >= 2147483645) throw new OutOfMemoryError();
                    newSize = 2147483645;
                }
                result =
                        Arrays.copyOf(result, newSize);
            } else if (!it.hasNext()) {
                // Fewer elements than size() promised: for example, size 4 with 2 elements is
                // trimmed to length 2.
                return Arrays.copyOf(result, filled);
            }
            i = filled;
        }
    }

    /**
     * Same copy under the toArray(T[]) contract. The caller's array is filled when it is big
     * enough; otherwise a new array of the same component type is made.
     */
    public static final Object[] copyToArrayInto(Collection collection, Object[] array) {
        int size = collection.size();
        if (size == 0) {
            // An empty result still marks the end of data by nulling slot 0 of the caller's array,
            // when it has one.
            if (array.length > 0) array[0] = null;
            return array;
        }
        Iterator it = collection.iterator();
        if (!it.hasNext()) {
            if (array.length > 0) array[0] = null;
            return array;
        }
        Object[] result;
        // Array.newInstance keeps the runtime element type, so a String[] argument yields a
        // String[] result.
        if (size > array.length) {
            Object created =
                    Array.newInstance(array.getClass().getComponentType(), size);
            created.getClass();
            result = (Object[]) created;
        } else result = array;
        int i = 0;
        while (true) {
            int filled = i + 1;
            result[i] = it.next();
            if (filled >= result.length) {
                if (!it.hasNext()) return result;
                // the collection grew while copying: enlarge by half
                int newSize = ((filled * 3) + 1) >>> 1;
                if (newSize <= filled) {
                    if (filled >= 2147483645) throw new OutOfMemoryError();
                    newSize = 2147483645;
                }
                result =
                        Arrays.copyOf(result, newSize);
            } else if (!it.hasNext()) {
                // When the caller's array was used and still has room, the slot after the last
                // element is set to null. For example, a 5-slot array holding 3 elements gets
                // array[3] = null.
                if (result == array) {
                    array[filled] = null;
                    return array;
                }
                return Arrays.copyOf(result, filled);
            }
            i = filled;
        }
    }

    /**
     * Adds up the rows dated on or after floor. Tokens count input, output and both cache
     * directions; cost and unpriced are summed as given.
     */
    public static UsageTotals sumUsageSince(List usages, String floor) {

        int requests = 0;

        long tokens = 0;

        double cost = 0.0;

        long unpriced = 0;

        usages.getClass();

        // The days are yyyy-MM-dd strings of equal width, so the string order matches the date
        // order and compareTo >= 0 keeps the floor day itself.
        for (UsageRow row : (List<UsageRow>) usages) if (row.day.compareTo(floor) >= 0) {

            requests += row.requests;

            tokens += row.input + row.output + row.cacheRead + row.cacheWrite;

            cost += row.cost;

            unpriced += row.unpriced;
        }

        return new UsageTotals(requests, tokens, cost, unpriced);
    }

    /**
     * Returns the half-open range [first, last) as an IntProgression with step 1; rangeOf(0, 3)
     * covers 0, 1 and 2.
     */
    public static IntProgression rangeOf(int first, int last) {

        // last - 1 would overflow at Integer.MIN_VALUE, so that case returns the empty progression
        // directly.
        if (last <= Integer.MIN_VALUE) return IntProgression.EMPTY;

        return new IntProgression(first, last - 1, 1);
    }

    /**
     * Appends one element the way joinToString needs it. A transform's result must be a
     * CharSequence; without a transform the value is appended by kind.
     */
    public static void appendTo(StringBuilder buffer, Object value, Callback transform) throws IOException {

        if (transform != null) {

            Appendable appendable = buffer;

            Object transformed = transform.handle(value);
            appendable.append((CharSequence)transformed);
            return;
        }

        // Null and CharSequence values go through append(CharSequence), which writes "null" for
        // null.
        if (value == null ? true : value instanceof CharSequence) {

            buffer.append((CharSequence) value);

            return;
        }

        // A Character is appended as the char itself, not through its toString().
        if (value instanceof Character) {

            buffer.append(((Character) value).charValue());

            return;
        }

        buffer.append((CharSequence) value.toString());
    }

    /**
     * Two nulls are equal, null and non-null are not, and anything else uses a.equals(b).
     */
    public static boolean equalsNullSafe(Object a, Object b) {

        boolean equal;

        if (a == null) equal = b == null;
        else equal = a.equals(b);

        return equal;
    }

    /**
     * Keeps the one schedule alarm in line with nextMs, a wall-clock epoch time. A value of 0 or
     * less cancels the alarm; otherwise an exact alarm is set when the platform allows it, and an
     * inexact one when it doesn't.
     */
    public static void scheduleAlarm(Context context, long nextMs) {

        context.getClass();

        Context application = context.getApplicationContext();

        AlarmManager alarms = application.getSystemService(AlarmManager.class);

        // Without an AlarmManager nothing is set or cancelled.
        if (alarms == null) return;

        // The same request code 0, action and receiver give the same PendingIntent each time, so a
        // new time replaces the earlier alarm and cancel() matches it.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(application, 0,
                new Intent(application, ScheduleReceiver.class).setAction("app.pinky.companion.action.SCHEDULE_DUE"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        boolean allowed;
        // Before Android 12 exact alarms need no grant; from 12 on, canScheduleExactAlarms()
        // decides.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            allowed = true;
        } else {
            AlarmManager exactAlarms = application.getSystemService(AlarmManager.class);
            allowed = exactAlarms == null ? false : exactAlarms.canScheduleExactAlarms();
        }

        // Dispatches on the ordinal: case 0 cancels, case 1 tries an exact alarm and case 2 sets
        // an inexact one.
        switch ((nextMs <= 0L ? MatchKind.NONE : allowed ? MatchKind.EXACT : MatchKind.INEXACT).ordinal()) {

            case 0 : {

                alarms.cancel(alarmIntent);

                return;
            }

            case 1 : {

                try {

                    // RTC_WAKEUP wakes the device at the wall-clock time, and AllowWhileIdle lets
                    // the alarm fire during Doze.
                    alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextMs, alarmIntent);

                    return;
                }

                catch (SecurityException denied) {

                    // If the exact-alarm permission is withdrawn between the check and the call,
                    // the SecurityException falls back to an inexact alarm for the same time.
                    alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextMs, alarmIntent);

                    return;
                }
            }

            case 2 : {
                alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextMs, alarmIntent);
                return;
            }

            default : {
                throw new CoreException();
            }
        }
    }

    /**
     * Fetches the release feed, follows at most five redirects by hand, and parses and checks the
     * arm64 asset. The result, or its absence, is saved in the "update" preferences, and the
     * method returns the update or null.
     */
    public static UpdateInfo fetchLatestRelease(Context context) throws IOException, IllegalAccessException, InvocationTargetException, JSONException {

        try {

            context.getClass();

            URL url = new URL("https://github.com/author/pinky/releases/latest/download/latest.json");

            // Each pass handles one request; a 3xx response breaks out of the redirect block with
            // a new url and loops, and any other outcome returns or throws.
            for (int hops = 0; hops < 5; hops++) {

                URLConnection raw = url.openConnection();

                raw.getClass();

                HttpURLConnection http = (HttpURLConnection)raw;
                redirect: {

                    ByteArrayOutputStream buffer;
                    InputStream in;
                    try {

                        // Redirects are followed by hand so that every target can be checked with
                        // UrlValidator.isTrustedHost before it is requested.
                        http.setInstanceFollowRedirects(false);
                        http.setConnectTimeout(15 * 1000);
                        http.setReadTimeout(15 * 1000);
                        String[] abis =
                                Build.SUPPORTED_ABIS;
                        abis.getClass();

                        boolean noAbis = abis.length == 0;
                        // The User-Agent names the device's first supported ABI, or "unknown" when
                        // the list is empty.
                        String abi = noAbis
                                ? null
                                : abis[0];
                        if (abi == null) abi = "unknown";
                        http.setRequestProperty("User-Agent", "Pinky/2026.1126.8 (" + "android; " + abi + ")");
                        http.setRequestProperty("Accept", "application/json");
                        int status = http.getResponseCode();
                        if (300 <= status && status < 400) {

                            String next = http.getHeaderField("Location");

                            if (next == null)
                                throw new IllegalStateException("redirect without a location");

                            // new URL(url, next) resolves a relative Location against the current
                            // address.
                            url = new URL(url, next);

                            String target = url.toString();

                            target.getClass();

                            // A redirect whose target fails isTrustedHost ends the fetch with an
                            // error naming the scheme and host.
                            if (!UrlValidator.isTrustedHost(target)) {

                                String protocol = url.getProtocol();

                                String host = url.getHost();

                                throw new IllegalStateException("redirect to " + protocol + "://" + host);
                            }
                            break redirect;
                        }
                        // Any status that is neither 3xx nor 200 is an error; there is no retry.
                        if (status != 200) {

                            throw new IllegalStateException("the feed answered " + status);
                        }
                        buffer = new ByteArrayOutputStream();

                        in = http.getInputStream();
                    } catch (Throwable connectFailure) {
                        http.disconnect();

                        throw connectFailure;
                    }
                    try {
                        // The body is read in 16 KiB chunks and checked after each one against a 1
                        // MiB cap.
                        byte[] chunk = new byte[16384];
                        while (true) {
                            int read = in.read(chunk);
                            if (read < 0) break;
                            buffer.write(chunk, 0, read);
                            // 1 << 20 is 1,048,576 bytes; a chunk that pushes the buffer past that
                            // throws, even if the stream had ended there.
                            if (buffer.size() > (1 << 20))
                                throw new IllegalStateException("the feed is too large");
                        }
                    } catch (Throwable th) {
                        // closeFinally adds any close failure to th as a suppressed exception, and
                        // the connection is disconnected before the first error propagates.
                        try {
                            closeFinally(in, th);
                            throw th;
                        } catch (Throwable failure) {
                            http.disconnect();

                            throw failure;
                        }
                    }
                    String json;
                    try {
                        in.close();
                        // The feed is decoded as UTF-8 whatever the Content-Type says.
                        json = buffer.toString("UTF-8");
                        json.getClass();
                    } catch (Throwable th) {
                        http.disconnect();

                        throw th;
                    }

                    http.disconnect();

                    JSONObject meta = new JSONObject(json);

                    Locale locale = Locale.getDefault();

                    locale.getClass();

                    String latestVersion = meta.optString("version");

                    latestVersion.getClass();

                    UpdateInfo update;

                    // Any missing piece (version, the assets object, the android-arm64 entry)
                    // leaves update null instead of throwing.
                    if (latestVersion.length() == 0) update = null;
                    else {

                        JSONObject assetRoot = meta.optJSONObject("assets");

                        if (assetRoot == null) update = null;
                        else {

                            JSONObject asset = assetRoot.optJSONObject("android-arm64");

                            if (asset == null) update = null;
                            else {

                                String assetUrl = asset.optString("url");

                                int code = asset.optInt("version_code", 0);

                                String sha256Str = asset.optString("sha256");

                                sha256Str.getClass();

                                Locale root = Locale.ROOT;

                                root.getClass();

                                // Lowercasing with Locale.ROOT keeps locale rules such as the
                                // Turkish dotted i from changing the hex digits.
                                String sha256 = sha256Str.toLowerCase(root);

                                sha256.getClass();

                                long size = asset.optLong("size", 0L);

                                assetUrl.getClass();

                                // The asset needs an accepted release URL, a positive version
                                // code, a SHA-256 hex string and a valid size; if any check fails,
                                // update is null.
                                if (!UrlValidator.isReleaseUrl(assetUrl) || code <= 0 || !UrlValidator.isSha256Hex(sha256) || !UrlValidator.isValidSize(size)) update = null;
                                else {

                                    JSONObject localized = meta.optJSONObject("localized_notes");

                                    String notesSource;
                                    // A Chinese default locale prefers the "zh-Hans" notes and
                                    // falls back to "notes" when that entry is empty.
                                    if (localized != null && equalsNullSafe(locale.getLanguage(), "zh")) {

                                        notesSource = localized.optString("zh-Hans");

                                        notesSource.getClass();

                                        if (notesSource.length() <= 0) {

                                            notesSource = meta.optString("notes");

                                            notesSource.getClass();
                                        }
                                    } else {

                                        notesSource = meta.optString("notes");

                                        notesSource.getClass();
                                    }

                                    update = new UpdateInfo(latestVersion, code, assetUrl, sha256, size, notesSource);
                                }
                            }
                        }
                    }
                    // A version code at or below this fixed value is not offered; savedUpdate
                    // applies the same threshold.
                    if (update == null || update.versionCode <= 1748)
                        update = null;

                    SharedPreferences prefs = context.getSharedPreferences("update", Context.MODE_PRIVATE);

                    // The check time is saved on every successful parse, whether or not an update
                    // was found.
                    SharedPreferences.Editor edit = prefs.edit()
                            .putLong("checked", System.currentTimeMillis());
                    if (update != null) {
                        edit
                                .putString("version", update.version)
                                .putInt("version_code", update.versionCode)
                                .putString("url", update.url)
                                .putString("sha256", update.sha256)
                                .putLong("size", update.size)
                                .putString("notes", update.notes);
                    } else {
                        // With no update found, every stored field is removed, so savedUpdate then
                        // returns null.
                        edit
                                .remove("version")
                                .remove("version_code")
                                .remove("url")
                                .remove("sha256")
                                .remove("size")
                                .remove("notes");
                    }
                    // apply() writes in the background; the returned value doesn't wait for it.
                    edit.apply();
                    return update;
                }
                // Reached only after a redirect: the finished connection is closed before the next
                // hop.
                http.disconnect();
            }
            // Five redirects in a row end the fetch.
            throw new IllegalStateException("too many redirects");
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /**
     * Checks a [fromIndex, toIndex) range against size. The bounds are tested first, so from 5 and
     * to 3 with size 2 throws IndexOutOfBoundsException, not IllegalArgumentException.
     */
    public static void checkRangeBounds(int fromIndex, int toIndex, int size) {

        if (fromIndex < 0 || toIndex > size) throw new IndexOutOfBoundsException("fromIndex: " + fromIndex + ", toIndex: " + toIndex + ", size: " + size);

        if (fromIndex > toIndex) throw new IllegalArgumentException("fromIndex: " + fromIndex + " > toIndex: " + toIndex);
    }

    /**
     * Trims blank characters from both ends, then removes every trailing '/'; "host/api// "
     * becomes "host/api", and "///" or "" becomes "".
     */
    public static String trimTrailingSlashes(String service) {

        service.getClass();

        CharSequence trimmed = trim(service);

        String value = trimmed.toString();

        char[] slashes = {'/'};

        value.getClass();

        // Walks back from the last character and returns the prefix that ends at the first
        // character that is not a slash.
        int len = value.length() - 1;
        if (len >= 0) {
            int i = len;
            while (true) {
                int previous = i - 1;
                char c = value.charAt(i);
                int index = -1;
                for (int k = 0; k < slashes.length; k++) {
                    if (c == slashes[k]) {
                        index = k;
                        break;
                    }
                }
                if (index < 0) return value.subSequence(0, i + 1).toString();
                if (previous < 0) break;
                i = previous;
            }
        }
        // Reached only when the text is empty or every character is a slash.
        return "";
    }

    /**
     * Closes a resource the way try-with-resources does. With no pending cause, a close failure
     * propagates; with a cause, the close failure is added to it as a suppressed exception, unless
     * both are the same object.
     */
    public static final void closeFinally(Closeable resource, Throwable cause) throws IOException, IllegalAccessException, InvocationTargetException {

        if (resource == null) return;

        Closeable closeable = resource;

        if (cause == null) closeable.close();
        else {

            try {
                closeable.close();
            }
            catch (Throwable suppressed) {
                if (cause == suppressed)
                    return;
                cause.addSuppressed(suppressed);
            }
        }
    }

    /**
     * Closes and ignores only IOException; runtime exceptions from close() still propagate.
     */
    public static void closeQuietly(Closeable closeable) {

        if (closeable == null) return;

        try {
            closeable.close();
        } catch (IOException ignored) {}
    }

    /**
     * Builds a core command whose fields start with "zone", the default time-zone ID, followed by
     * the caller's pairs in their given order.
     */
    public static JSONObject requestJson(String cmd, Pair... fields) {

        ExecutorService executorService = CoreClient.executor;

        ArrayList allFields = new ArrayList(2);

        allFields.add(new Pair("zone", TimeZone.getDefault().getID()));

        if (fields.length > 0) {

            int capacity = allFields.size() + fields.length;
            allFields.ensureCapacity(capacity);

            Collections.addAll(allFields, fields);
        }

        Collection<Pair> pairs = allFields;

        return CoreClient.command(cmd, (Pair[])pairs.toArray(new Pair[allFields.size()]));
    }

    /**
     * Clamps value into [minimumValue, maximumValue]; coerceIntIn(15, 0, 10) gives 10 and
     * coerceIntIn(-3, 0, 10) gives 0. A minimum above the maximum throws.
     */
    public static int coerceIntIn(int value, int minimumValue, int maximumValue) {

        if (minimumValue > maximumValue)
            throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + maximumValue + " is less than minimum " + minimumValue + ".");

        return value < minimumValue
                ? minimumValue
                : value > maximumValue
                ? maximumValue
                : value;
    }

    /**
     * Same clamp for long values, with the same exception for an empty range.
     */
    public static long coerceLongIn(long value, long minimumValue, long maximumValue) {

        if (minimumValue > maximumValue)
            throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + maximumValue + " is less than minimum " + minimumValue + ".");

        return value < minimumValue
                ? minimumValue
                : value > maximumValue
                ? maximumValue
                : value;
    }

    /**
     * Gives the local date daysOffset days from now as yyyy-MM-dd.
     */
    public static String dateOffsetText(int daysOffset) {

        Calendar cal = Calendar.getInstance();

        // Calendar.add carries over month and year ends, so an offset of -29 near the start of a
        // month lands in the month before.
        cal.add(Calendar.DAY_OF_YEAR, daysOffset);

        // Locale.ROOT keeps ASCII digits, so the string matches the day strings that sumUsageSince
        // compares.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);

        String formatted = fmt.format(cal.getTime());

        formatted.getClass();

        return formatted;
    }

    /**
     * Opens the release URL, follows up to five redirects by hand, and passes the 200 body stream
     * to sink, which consumes it. The stream and connection are closed on every path.
     */
    public static void downloadRelease(String fromUrl, PackageInstallTask sink) throws IOException, IllegalAccessException, InvocationTargetException, ReleaseException {

        try {

            URL url = new URL(fromUrl);

            for (int hops = 0; hops < 5; hops++) {

                Set trustedHosts = UrlValidator.TRUSTED_HOSTS;

                String target = url.toString();

                target.getClass();

                // The check sits at the top of each pass, so the first URL and every redirect
                // target must pass isTrustedHost before a connection opens.
                if (!UrlValidator.isTrustedHost(target))
                    throw new ReleaseException("not a release host: " + url.getHost());

                URLConnection raw = url.openConnection();

                raw.getClass();

                HttpURLConnection http = (HttpURLConnection)raw;
                redirect: {

                    InputStream body;
                    try {

                        http.setInstanceFollowRedirects(false);
                        http.setConnectTimeout(15 * 1000);
                        // The read timeout is 30 seconds here, against 15 for the feed, and
                        // applies per read, not to the whole download.
                        http.setReadTimeout(30 * 1000);
                        String[] abis =
                                Build.SUPPORTED_ABIS;
                        abis.getClass();

                        boolean noAbis = abis.length == 0;
                        String abi = noAbis
                                ? null
                                : abis[0];
                        if (abi == null) abi = "unknown";
                        http.setRequestProperty("User-Agent", "Pinky/2026.1126.8 (" + "android; " + abi + ")");
                        int status = http.getResponseCode();
                        if (300 <= status && status < 400) {

                            String location = http.getHeaderField("Location");

                            if (location == null)
                                throw new IOException("redirect without a location");
                            // A relative Location is resolved against the current URL, then
                            // checked on the next pass.
                            url = new URL(url, location);
                            break redirect;
                        }
                        if (status != 200) {

                            throw new IOException("the release answered " + status);
                        }
                        body = http.getInputStream();
                    } catch (Throwable connectFailure) {
                        http.disconnect();

                        throw connectFailure;
                    }
                    try {
                        // An exception from the sink closes the body, with any close error
                        // suppressed, and disconnects before it propagates.
                        sink.handle(body);
                    } catch (Throwable th) {
                        try {
                            closeFinally(body, th);
                            throw th;
                        } catch (Throwable failure) {
                            http.disconnect();

                            throw failure;
                        }
                    }
                    // A failure while closing after a successful read still disconnects before it
                    // is thrown.
                    try {
                        closeFinally(body, null);
                    } catch (Throwable th) {
                        http.disconnect();

                        throw th;
                    }
                    http.disconnect();
                    return;
                }
                http.disconnect();
            }
            // A fifth redirect ends the download without requesting its target.
            throw new IOException("too many redirects");
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /**
     * Runs when the schedule alarm fires. It tells the core the phone's state, re-arms the alarm
     * from the reply and refreshes the notifications; if the core can't be reached, it posts one
     * "schedules down" notice instead.
     */
    public static void runScheduleDue(Context context) {
        try {

            context.getClass();

            // The application context outlives the caller, such as a short-lived receiver, and is
            // used for every service lookup.
            context = context.getApplicationContext();

            TaskPrefs taskPrefs = new TaskPrefs(Objects.requireNonNull(context));

            String service = taskPrefs.getActiveService();

            // The active service's secret is read by its key name; a missing secret is sent as "".
            String key = new SecretStore(context).readSecret(taskPrefs.getServiceConfig(service).keyName());

            if (key == null) key = "";

            PowerManager power = context.getSystemService(PowerManager.class);

            KeyguardManager keyguard = context.getSystemService(KeyguardManager.class);

            boolean screenOn = power != null && power.isInteractive();

            // A missing KeyguardManager counts as locked.
            boolean locked = keyguard == null || keyguard.isKeyguardLocked();

            // The device counts as unattended when the screen is off or the keyguard is showing.
            boolean unattended = !screenOn || locked;

            // With no interaction recorded, idle becomes Long.MAX_VALUE, so interacting is false.
            long idle = lastInteractionMs == 0L
                    ? Long.MAX_VALUE
                    : SystemClock.elapsedRealtime() - lastInteractionMs;

            // The device counts as in use only when the screen is on, it is unlocked, and the last
            // interaction was under 60,000 ms ago; after 61 seconds idle it is no longer in use.
            boolean interacting = screenOn && !locked && idle < 60 * 1000;

            JSONObject message =
                    taskPrefs.buildRequest("schedule_due", key, service);
            message.put("zone", TimeZone.getDefault().getID())
                    .put("locked", unattended)
                    .put("in_use", interacting);

            boolean serviceRunning = PinkyAccessibilityService.running;

            SharedPreferences modes = context.getSharedPreferences("mode", Context.MODE_PRIVATE);

            // "off" is sent as true unless the "on_phone" mode flag is set, which is false by
            // default.
            message.put("off", !modes.getBoolean("on_phone", false));

            JSONObject reply;

            try {

                ExecutorService executor = CoreClient.executor;

                reply = CoreClient.request(message);
            } catch (Exception e) {
                // When the core can't be reached, the alarm is not re-armed; the method returns
                // after the notice.
                Log.w("PinkySchedules", "a schedule was due, but the core is not there", e);

                NotificationManager notificationManager = context.getSystemService(NotificationManager.class);

                if (notificationManager == null) return;

                // Channels are created first, so the "schedules" channel exists before the notice
                // is posted.
                NotificationHelper.createChannels(context, notificationManager);

                Resources resources = context.getResources();

                String title =
                        resources.getString(R.string.phone_sched_down_title);
                title.getClass();
                String body = resources.getString(R.string.phone_sched_down_text);
                body.getClass();

                Notification.Builder builder = NotificationHelper.buildNotification(context, "schedules", title, body);
                // Tapping the notice opens TaskActivity in a new task, which a non-activity
                // context requires.
                PendingIntent notificationIntent = PendingIntent.getActivity(context, 0, new Intent(context, TaskActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                notificationIntent.getClass();

                // A fixed notification ID, so repeated failures replace one notice rather than
                // stacking up.
                notificationManager.notify(199999, builder.setContentIntent(notificationIntent).build());
                return;
            }

            // A missing or zero "next_ms" cancels the alarm through scheduleAlarm.
            scheduleAlarm(context, reply.optLong("next_ms"));

            NotificationHelper notifications =
                    NotificationHelper.instance;

            // The notice refresh is separate: a failure here is only logged, and the alarm set
            // above stays.
            try {
                JSONObject stateReply =
                        CoreClient.request(CoreClient.command("state"));
                JSONObject state = stateReply.optJSONObject("state");
                if (state != null) {
                    notifications.updateNotifications(context, state);
                    return;
                }
                return;
            } catch (Exception e) {
                Log.w("PinkySchedules",
                        "could not read the notices", e);
                return;
            }
        } catch (Throwable th) {
            throw rethrow(th);
        }

    }

    /**
     * Maps a memory error code to localized text; the long and full messages take a fixed number
     * as their format argument.
     */
    public static String memoryErrorText(Resources resources, String code) {

        code.getClass();

        String text;
        switch (code) {
            case "memory_long":
                text = resources.getString(R.string.phone_memory_err_long, 200);
                break;
            case "memory_full":
                text = resources.getString(R.string.phone_memory_err_full, 50);
                break;
            case "memory_sensitive":
                text = resources.getString(R.string.phone_memory_err_sensitive);
                break;
            // Any other code, including "", gets the generic failure text.
            default:
                text = resources.getString(R.string.phone_memory_err_failed);
                break;
        }
        text.getClass();
        return text;
    }

    /**
     * isSpaceChar adds Unicode space separators, such as the non-breaking space, that isWhitespace
     * leaves out.
     */
    public static boolean isBlankChar(char c) {

        return Character.isWhitespace(c) || Character.isSpaceChar(c);
    }

    /**
     * Returns an immutable one-element list; a null element is allowed.
     */
    public static List singletonListOf(Object element) {
        List list = Collections.singletonList(element);
        list.getClass();

        return list;
    }

    /**
     * Drops blank characters, as isBlankChar tells them, from both ends; String.trim() would keep
     * a non-breaking space.
     */
    public static CharSequence trim(CharSequence text) {

        int start = 0;

        int end = text.length();

        while (start < end && isBlankChar(text.charAt(start))) start++;

        while (end > start && isBlankChar(text.charAt(end - 1))) end--;

        return text.subSequence(start, end);
    }

    /**
     * Removes trailing blank characters only; leading ones stay.
     */
    public static CharSequence trimEnd(CharSequence text) {

        int end = text.length();

        while (end > 0 && isBlankChar(text.charAt(end - 1))) end--;

        return text.subSequence(0, end);
    }

    /**
     * True for an empty text and for one made only of blank characters.
     */
    public static boolean isBlank(CharSequence text) {

        for (int i = 0; i < text.length(); i++) if (!isBlankChar(text.charAt(i))) return false;

        return true;
    }

    /**
     * Keeps the order of the elements and leaves out the null ones.
     */
    public static ArrayList nonNullListOf(Object... elements) {

        ArrayList list = new ArrayList(elements.length);

        for (Object element : elements) if (element != null) list.add(element);

        return list;
    }

    /**
     * Only a capacity hint: a collection's size, otherwise 10.
     */
    public static int sizeOrDefault(Iterable iterable) {

        return iterable instanceof Collection ? ((Collection) iterable).size() : 10;
    }

    /**
     * Each element goes through appendTo, so a null transform appends it as it is.
     */
    public static String joinToString(Iterable iterable, CharSequence separator, Callback transform) {

        try {

            StringBuilder buffer = new StringBuilder();

            int count = 0;

            for (Object element : iterable) {

                // A separator goes before every element except the first; an empty iterable gives
                // "".
                if (++count > 1) buffer.append(separator);

                appendTo(buffer, element, transform);
            }

            return buffer.toString();
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /**
     * A sorted copy; a null comparator gives the natural order.
     */
    public static List sorted(Collection collection, Comparator comparator) {

        ArrayList list = new ArrayList(collection);

        // Collections.sort is stable, so elements that compare equal keep their original order.
        Collections.sort(list, comparator);

        return list;
    }

    /**
     * Returns a new list with every element of first and then every element of second; duplicates
     * are kept.
     */
    public static ArrayList plus(Collection first, Collection second) {

        ArrayList list = new ArrayList(first.size() + second.size());

        list.addAll(first);

        list.addAll(second);

        return list;
    }

    /**
     * Keeps the pairs' order; a later pair with the same key replaces an earlier one.
     */
    public static Map mapOf(Pair... pairs) {

        LinkedHashMap map = new LinkedHashMap(pairs.length);

        // LinkedHashMap keeps the order in which keys were first inserted, even when a later pair
        // replaces a value.
        for (Pair pair : pairs) map.put(pair.first, pair.second);

        return map;
    }

    /**
     * Installs update as a full install of this app's own package. The download is streamed into a
     * PackageInstaller session, and the session is committed only when the byte count and SHA-256
     * match the feed; any failure abandons it.
     */
    public static void installUpdate(Context context, UpdateInfo update) {

        try {

            Set trustedHosts = UrlValidator.TRUSTED_HOSTS;

            // The stored values are checked again, since they come from preferences and not
            // straight from the feed parse.
            if (!UrlValidator.isReleaseUrl(update.url) || !UrlValidator.isSha256Hex(update.sha256) || !UrlValidator.isValidSize(update.size))
                throw new ReleaseException("the feed's asset is not Pinky's release");

            PackageInstaller installer = context.getPackageManager()
                    .getPackageInstaller();

            installer.getClass();

            // setAppPackageName limits the session to this
            // app's own package.
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(context.getPackageName());
            // The expected size lets the installer reserve space in advance.
            params.setSize(update.size);
            int sessionId = installer.createSession(params);
            PackageInstaller.Session session = installer.openSession(sessionId);

            session.getClass();
            try {
                MessageDigest assetHash = MessageDigest.getInstance("SHA-256");

                LongBox length = new LongBox();

                // PackageInstallTask writes the stream into the session, adds the bytes to
                // assetHash and counts them in length.
                downloadRelease(update.url, new PackageInstallTask(session, update, length, assetHash, 2));

                // A size mismatch aborts before the hash is checked, so a truncated download never
                // reaches commit.
                if (length.value != update.size)
                    throw new ReleaseException(length.value + " bytes, the feed says " + update.size);

                byte[] digest = assetHash.digest();
                {
                    digest.getClass();

                    String hex = UrlValidator.toHex(digest);

                    // The hex digest must equal the stored sha256 exactly; the feed value was
                    // lowercased when it was parsed.
                    if (!hex.equals(update.sha256))
                        throw new ReleaseException("sha256 " + hex + ", the feed says " + update.sha256);

                    Intent statusCallback = new Intent(context, UpdateStatusReceiver.class).setAction("app.pinky.companion.UPDATE_STATUS");
                    // sessionId as the request code gives each session its own PendingIntent; from
                    // Android 12 on it must be mutable so the installer can add the status extras.
                    PendingIntent statusIntent = PendingIntent.getBroadcast(context, sessionId, statusCallback,
                            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0) | PendingIntent.FLAG_UPDATE_CURRENT);
                    // commit hands the session to the system installer, and the result arrives
                    // later at UpdateStatusReceiver.
                    session.commit(statusIntent.getIntentSender());
                }
            } catch (Throwable th) {
                // Any failure, including a size or hash mismatch, abandons the session so the
                // partial package is discarded, then rethrows.
                session.abandon();
                session.close();
                throw th;
            }
            // Closing after commit only releases this handle; the commit itself continues.
            session.close();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // rethrows any throwable, checked ones included, without wrapping it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Reads a history entry's end, reason, summary, met flag and missed count, and passes them to
     * runEndLabel.
     */
    public static String endedLabel(Resources resources, JSONObject history) {

        String end = history.optString("end");

        end.getClass();

        String reason = history.optString("reason");

        reason.getClass();

        String message = history.optString("summary");

        message.getClass();

        // met stays null when the key is absent, so runEndLabel can tell "no goal" apart from met
        // or not met.
        Boolean met = history.has("met") ? Boolean.valueOf(history.optBoolean("met")) : null;
        // The missed count becomes skipCount, so a missing value counts as 0 and shows as 1 in the
        // plural.
        return runEndLabel(resources, end, reason, message, met, history.optInt("missed"));
    }

    /**
     * Rebuilds the update saved by fetchLatestRelease, or returns null when there is none to
     * offer.
     */
    public static UpdateInfo savedUpdate(Context context) {

        context.getClass();

        SharedPreferences prefs = context.getSharedPreferences("update", Context.MODE_PRIVATE);

        String version = prefs.getString("version", null);
        // A missing version, url or sha256 means nothing usable was saved.
        if (version == null) return null;
        int code = prefs.getInt("version_code", 0);

        String url = prefs.getString("url", null);
        if (url == null) return null;

        String sha256 = prefs.getString("sha256", null);
        if (sha256 == null) return null;

        long size = prefs.getLong("size", 0L);

        // An update is also refused when its code is at or below the fixed threshold, when
        // "put_off" names this exact version, or when a stored field fails validation.
        if (code <= 1748 || equalsNullSafe(prefs.getString("put_off", null), version) || !UrlValidator.isReleaseUrl(url) || !UrlValidator.isSha256Hex(sha256) || !UrlValidator.isValidSize(size)) return null;

        String notes = prefs.getString("notes", null);
        // Notes are optional and default to "".
        if (notes == null) notes = "";
        return new UpdateInfo(version, code, url, sha256, size, notes);
    }

    /**
     * Requests one page of run history before the given time, at most limit entries, and returns
     * the runs with the reply's "more" flag for paging.
     */
    public static ItemList fetchHistory(Context context, long before, int limit) throws JSONException {
        ExecutorService executor = CoreClient.executor;
        // The locale is loaded first, ahead of the request.
        CoreClient.loadLocale(context);
        JSONObject reply = CoreClient.request(CoreClient.command("history",
                new Pair("before", before),
                new Pair("limit", limit)));
        JSONArray history = reply.optJSONArray("history");
        // A reply without a "history" array yields an empty page, and "more" is then false unless
        // the reply says otherwise.
        if (history == null) history = new JSONArray();
        int length = history.length();
        ArrayList runs = new ArrayList(length);
        for (int i = 0; i < length; i++) {
            JSONObject run = history.getJSONObject(i);
            runs.add(run);
        }
        return new ItemList(runs, reply.optBoolean("more"));
    }

    /**
     * Returns the six digits of a one-time code written with optional blanks or dashes. "123 456"
     * and "12-34-56" give "123456", while "code 123456" gives null because the letters count as
     * extra characters.
     */
    public static String sixDigitCode(String content) {
        try {
            content.getClass();
            StringBuilder digitText = new StringBuilder();
            for (int j = 0; j < content.length(); j++) {
                char c = content.charAt(j);
                // Character.isDigit accepts digits from other scripts as well, and they are kept
                // as they are.
                if (Character.isDigit(c)) {
                    digitText.append(c);
                }
            }
            String digits = digitText.toString();
            if (digits.length() == 6) {
                // every character other than blanks and dashes must be one of the digits
                int significant = 0;
                for (int k = 0; k < content.length(); k++) {
                    char c = content.charAt(k);
                    if (!isBlankChar(c) && c != '-') {
                        significant++;
                    }
                }
                // Equal counts mean the digits were the only significant characters.
                if (digits.length() == significant) {
                    return digits;
                }
            }
            return null;
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /**
     * Turns the reply's "pending" array into messages in order. A null reply or a missing array
     * gives an empty list, and entries that are not objects or have an empty id are skipped.
     */
    public static List parsePending(JSONObject reply) {
        if (reply != null) {
            JSONArray pending = reply.optJSONArray("pending");
            if (pending != null) {
                ArrayList messages = new ArrayList(pending.length());
                int count = pending.length();
                for (int i = 0; i < count; i++) {
                    JSONObject entry = pending.optJSONObject(i);
                    if (entry != null) {
                        String id = entry.optString("id");
                        id.getClass();
                        // optString gives "" for a missing id, so entries without an id are
                        // dropped.
                        if (id.length() != 0) {
                            messages.add(new PendingMessage(id, Objects.requireNonNull(entry.optString("text")),
                                    entry.optLong("ms")));
                        }
                    }
                }
                return messages;
            }
        }
        return Collections.emptyList();
    }

    /**
     * Tells whether the application window on the highest layer belongs to this app's own package.
     * An error while reading the windows returns false.
     */
    public static boolean isTopWindowSelf(PinkyAccessibilityService service) {
        List<AccessibilityWindowInfo> windows;
        try {
            // getWindows can throw while the service is still connecting, and that case is read as
            // "not on top".
            windows = service.getWindows();
        } catch (Exception localException) {
            return false;
        }
        boolean isSelf;
        try {
            windows.getClass();
            ArrayList<AccessibilityWindowInfo> appWindows = new ArrayList<>();
            for (AccessibilityWindowInfo window : windows) {
                // Only application windows compete; system bars and input-method windows are left
                // out.
                if (window.getType() == AccessibilityWindowInfo.TYPE_APPLICATION) {
                    appWindows.add(window);
                }
            }
            // the application window on the highest layer
            Iterator<AccessibilityWindowInfo> it = appWindows.iterator();
            AccessibilityWindowInfo top;
            if (!it.hasNext()) {
                top = null;
            } else {
                top = it.next();
                if (it.hasNext()) {
                    int bestLayer = top.getLayer();
                    do {
                        AccessibilityWindowInfo candidate = it.next();
                        int layer = candidate.getLayer();
                        // The comparison is strict, so among windows on the same layer the first
                        // one listed wins.
                        if (bestLayer < layer) {
                            top = candidate;
                            bestLayer = layer;
                        }
                    } while (it.hasNext());
                }
            }
            String packageName = null;
            if (top != null) {
                AccessibilityNodeInfo root = top.getRoot();
                if (root != null) {
                    CharSequence rootPackage = root.getPackageName();
                    if (rootPackage != null) {
                        packageName = rootPackage.toString();
                    }
                }
            }
            // With no application window, or a root without a package, packageName stays null and
            // the result is false.
            isSelf = equalsNullSafe(packageName, service.getPackageName());
        } catch (Exception e) {
            windows.getClass();
            // Before Android 13 each window info is recycled by hand; this is repeated on every
            // exit path.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                for (AccessibilityWindowInfo window : windows) {
                    window.recycle();
                }
            }
            return false;
        } catch (Throwable th) {
            windows.getClass();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                for (AccessibilityWindowInfo window : windows) {
                    window.recycle();
                }
            }
            throw th;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            for (AccessibilityWindowInfo window : windows) {
                window.recycle();
            }
        }
        return isSelf;
    }
}
