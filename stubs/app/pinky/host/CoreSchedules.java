/*
 * Stand-in for the native core's schedule rules (part of StandInCore): checks a schedule as the
 * app's editor sends it, refusing with the sched_* codes the editor maps, and computes its due
 * times in the schedule's time zone. Repeats: once (date + first time), daily, weekdays
 * (Monday-Friday), weekly (days 0=Sunday..6=Saturday), interval (every N hours from the first
 * time on the day it was saved).
 */
package app.pinky.host;

import java.time.DateTimeException;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CoreSchedules {
    static final int MAX_TIMES = 12;
    static final int MAX_TEXT = 2000;
    static final List<String> REPEATS = Arrays.asList("once", "daily", "weekdays", "weekly", "interval");
    private static final DateTimeFormatter HH_MM = DateTimeFormatter.ofPattern("HH:mm");

    private CoreSchedules() {}

    /** The schedule as stored: the fields of s that its repeat uses, checked. */
    static JSONObject check(JSONObject s, String zoneOfRequest, long now) throws StandInCore.Refusal, JSONException {
        String task = s.optString("task").trim();
        if (task.isEmpty()) throw new StandInCore.Refusal("sched_no_task", "the schedule has no task");
        if (task.length() > MAX_TEXT) throw new StandInCore.Refusal("sched_long", "the task is longer than " + MAX_TEXT);
        String repeat = s.optString("repeat").isEmpty() ? "daily" : s.optString("repeat");
        if (!REPEATS.contains(repeat)) throw new StandInCore.Refusal("sched_repeat", "unknown repeat: " + repeat);
        JSONArray times = s.optJSONArray("times");
        if (times == null || times.length() == 0) throw new StandInCore.Refusal("sched_no_time", "the schedule has no time");
        if (times.length() > MAX_TIMES) throw new StandInCore.Refusal("sched_too_many", "more than " + MAX_TIMES + " times");
        TreeSet<String> sorted = new TreeSet<>();
        for (int i = 0; i < times.length(); i++) {
            String t = times.optString(i);
            try {
                sorted.add(LocalTime.parse(t, HH_MM).format(HH_MM));
            } catch (DateTimeException e) {
                throw new StandInCore.Refusal("sched_time", "not a time (HH:mm): " + t);
            }
        }
        String zone = !s.optString("zone").isEmpty() ? s.optString("zone")
                : !zoneOfRequest.isEmpty() ? zoneOfRequest : ZoneId.systemDefault().getId();
        try {
            ZoneId.of(zone);
        } catch (DateTimeException e) {
            throw new StandInCore.Refusal("sched_zone", "unknown time zone: " + zone);
        }
        JSONObject out = new JSONObject().put("task", task).put("repeat", repeat).put("zone", zone)
                .put("paused", s.optBoolean("paused"));
        if (repeat.equals("once") || repeat.equals("interval")) {
            out.put("times", new JSONArray().put(times.optString(0)));
        } else {
            out.put("times", new JSONArray(sorted));
        }
        if (repeat.equals("once")) {
            try {
                out.put("date", LocalDate.parse(s.optString("date")).toString());
            } catch (DateTimeException e) {
                throw new StandInCore.Refusal("sched_date", "not a date (yyyy-MM-dd): " + s.optString("date"));
            }
            if (next(out, now) == 0) throw new StandInCore.Refusal("sched_past", "that time has passed");
        }
        if (repeat.equals("weekly")) {
            JSONArray days = s.optJSONArray("days");
            TreeSet<Integer> set = new TreeSet<>();
            for (int i = 0; days != null && i < days.length(); i++) {
                int d = days.optInt(i, -1);
                if (d < 0 || d > 6) throw new StandInCore.Refusal("sched_no_days", "not a day (0-6): " + days.opt(i));
                set.add(d);
            }
            if (set.isEmpty()) throw new StandInCore.Refusal("sched_no_days", "a weekly schedule needs days");
            out.put("days", new JSONArray(set));
        }
        if (repeat.equals("interval")) {
            int every = s.optInt("every");
            if (every < 1 || every > 24 * 7) throw new StandInCore.Refusal("sched_time", "every must be 1 to 168 hours");
            out.put("every", every);
            ZoneId z = ZoneId.of(zone);
            LocalDate today = Instant.ofEpochMilli(now).atZone(z).toLocalDate();
            out.put("anchor_ms", today.atTime(LocalTime.parse(times.optString(0), HH_MM)).atZone(z).toInstant().toEpochMilli());
        }
        String condition = s.optString("condition").trim();
        if (!condition.isEmpty()) {
            if (condition.length() > MAX_TEXT) throw new StandInCore.Refusal("sched_long", "the condition is longer than " + MAX_TEXT);
            out.put("condition", condition).put("cooldown", Math.max(0, s.optInt("cooldown")));
        }
        return out;
    }

    /** The first due time of s after the moment after (epoch ms), or 0 when there is none (a paused schedule has none). */
    static long next(JSONObject s, long after) {
        if (s.optBoolean("paused")) return 0;
        ZoneId z = ZoneId.of(s.optString("zone"));
        JSONArray times = s.optJSONArray("times");
        String repeat = s.optString("repeat");
        if (repeat.equals("once")) {
            long t = ms(LocalDate.parse(s.optString("date")), times.optString(0), z);
            return t > after ? t : 0;
        }
        if (repeat.equals("interval")) {
            long anchor = s.optLong("anchor_ms"), step = s.optInt("every") * 3_600_000L;
            if (step <= 0) return 0;
            return anchor > after ? anchor : anchor + ((after - anchor) / step + 1) * step;
        }
        LocalDate day = Instant.ofEpochMilli(after).atZone(z).toLocalDate();
        for (int i = 0; i < 9; i++, day = day.plusDays(1)) {
            if (!runsOn(s, day)) continue;
            for (int j = 0; j < times.length(); j++) {
                long t = ms(day, times.optString(j), z);
                if (t > after) return t;
            }
        }
        return 0;
    }

    private static boolean runsOn(JSONObject s, LocalDate day) {
        DayOfWeek dow = day.getDayOfWeek();
        switch (s.optString("repeat")) {
            case "weekdays": return dow != DayOfWeek.SATURDAY && dow != DayOfWeek.SUNDAY;
            case "weekly": {
                JSONArray days = s.optJSONArray("days");
                for (int i = 0; days != null && i < days.length(); i++) {
                    if (days.optInt(i) == dow.getValue() % 7) return true;
                }
                return false;
            }
            default: return true;
        }
    }

    private static long ms(LocalDate day, String hhmm, ZoneId z) {
        return day.atTime(LocalTime.parse(hhmm, HH_MM)).atZone(z).toInstant().toEpochMilli();
    }

    /** The next n due times after the moment after. */
    static List<Long> upcoming(JSONObject s, long after, int n) {
        List<Long> out = new ArrayList<>();
        for (long t = next(s, after); t > 0 && out.size() < n; t = next(s, t)) out.add(t);
        return out;
    }

    /** An ISO-8601 offset date-time of ms in zone, as the app parses "due". */
    static String iso(long ms, String zone) {
        ZoneId z;
        try {
            z = ZoneId.of(zone);
        } catch (DateTimeException | NullPointerException e) {
            z = ZoneId.systemDefault();
        }
        return Instant.ofEpochMilli(ms).atZone(z).toOffsetDateTime().toString();
    }

    /** The schedule as the app reads it: stored fields without the core's own, plus next times. */
    static JSONObject view(JSONObject s, long now) throws JSONException {
        JSONObject v = new JSONObject(s.toString());
        v.remove("anchor_ms");
        v.remove("due_ms");
        long next = next(s, now);
        v.put("next_ms", next).put("next", next > 0 ? iso(next, s.optString("zone")) : "");
        if (!v.has("runs")) v.put("runs", new JSONArray());
        return v;
    }
}
