package com.dralario.crates.crate;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

import org.bukkit.configuration.ConfigurationSection;

/**
 * An optional availability window for a crate - "available from 1 Dec to 25 Dec",
 * "only open Friday evenings", etc. Components are ANDed; they are opt-in (omitting
 * a component leaves that dimension unrestricted).
 *
 * <pre>
 * schedule:
 *   enabled: true
 *   repeat-yearly: true          # recurring across years instead of one fixed range
 *   start: "12-01 00:00"         # yearly mode: MM-dd [HH:mm] ; absolute mode: yyyy-MM-dd [HH:mm]
 *   end: "12-25 23:59"
 *   timezone: "Europe/Berlin"    # optional, default = {@link #defaultZone}
 *   days: [friday, saturday, sunday]   # optional
 *   hours: ["18:00-23:00"]       # optional daily time window(s), supports overnight (22:00-02:00)
 * </pre>
 *
 * A date-only {@code yyyy-MM-dd} bound is taken as the start of that day.
 *
 * <p>The {@code start}/{@code end} strings are parsed once at construction;
 * {@link #state(long)}/{@link #nextChange(long)} evaluate against these immutable fields and
 * cache the result for up to a minute, or until the next transition if that comes sooner.
 */
public final class Schedule {

    /**
     * CLOSED means inside the date range but outside the configured days or hours; a yearly
     * schedule outside its season reports NOT_STARTED, never ENDED.
     */
    public enum State { OPEN, CLOSED, NOT_STARTED, ENDED }

    /** Zone used when a schedule configures no valid timezone of its own. */
    public static volatile ZoneId defaultZone = ZoneId.systemDefault();

    private static final DateTimeFormatter FULL =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    private static final DateTimeFormatter MD =
            DateTimeFormatter.ofPattern("MM-dd HH:mm");

    public final boolean enabled;
    public final ZoneId zone;
    public final boolean yearly;
    private final java.time.LocalDateTime start;   // nullable (unbounded)
    private final java.time.LocalDateTime end;     // nullable (unbounded)
    // yearly-mode recurrence parsed once into (month-day, time) templates; non-null in yearly
    // mode for each configured bound. Evaluation is read-only against these fields.
    private final java.time.MonthDay startMd;
    private final java.time.MonthDay endMd;
    private final java.time.LocalTime startMdTime;
    private final java.time.LocalTime endMdTime;
    public final java.util.Set<DayOfWeek> days;     // all days when none configured
    /**
     * Each entry is {from, to} as parsed from one "hours" string; entries that fail to parse are
     * left out.
     */
    private final List<java.time.LocalTime[]> windows;

    // Raw configured start/end strings, as written in the config.
    public final String rawStart;
    public final String rawEnd;

    // Raw configured hours/days lists, as written in the config.
    public final List<String> rawHours;
    public final List<String> rawDays;

    /* ---- state cache, so state/nextChange do not rescan candidates on every call ---- */
    private long cacheUntil;
    private State cacheState;
    private long cacheNext;

    public Schedule(ConfigurationSection sec) {
        this.enabled = sec != null && sec.getBoolean("enabled", false);
        // The default zone is read once here, so a later change to defaultZone does not affect
        // schedules already built.
        ZoneId zone = defaultZone;
        String tz = sec == null ? "" : sec.getString("timezone", "");
        if (tz != null && !tz.isEmpty()) {
            // An unknown zone id silently keeps the default zone.
            try { zone = ZoneId.of(tz); } catch (Exception ignored) {}
        }
        this.zone = zone;
        this.yearly = sec != null && sec.getBoolean("repeat-yearly", false);
        this.rawStart = sec == null ? "" : sec.getString("start", "");
        this.rawEnd = sec == null ? "" : sec.getString("end", "");
        java.time.LocalDateTime s = null, e = null;
        java.time.MonthDay smd = null, emd = null;
        // A yearly bound written without a time starts at midnight.
        java.time.LocalTime smdT = java.time.LocalTime.MIDNIGHT, emdT = java.time.LocalTime.MIDNIGHT;
        if (yearly) {
            Object[] st = parseMd(rawStart);
            Object[] et = parseMd(rawEnd);
            if (st != null) { smd = (java.time.MonthDay) st[0]; smdT = (java.time.LocalTime) st[1]; }
            if (et != null) { emd = (java.time.MonthDay) et[0]; emdT = (java.time.LocalTime) et[1]; }
        } else {
            // parse failures silently drop that bound
            s = parseFull(rawStart);
            e = parseFull(rawEnd);
        }
        this.start = s;
        this.end = e;
        this.startMd = smd;
        this.endMd = emd;
        this.startMdTime = smdT;
        this.endMdTime = emdT;

        EnumSet<DayOfWeek> d = EnumSet.noneOf(DayOfWeek.class);
        this.rawDays = sec == null ? Collections.emptyList() : sec.getStringList("days");
        for (String ds : rawDays) {
            DayOfWeek dw = day(ds);
            if (dw != null) d.add(dw);
        }
        // If no entry names a valid day, the schedule is open on every day.
        this.days = d.isEmpty() ? EnumSet.allOf(DayOfWeek.class) : d;

        List<java.time.LocalTime[]> w = new ArrayList<>();
        this.rawHours = sec == null ? Collections.emptyList() : sec.getStringList("hours");
        for (String h : rawHours) {
            // Spaces around the hyphen are allowed ("18:00 - 23:00"); an entry without exactly one
            // separator is skipped.
            String[] part = h.trim().split("\\s*-\\s*");
            if (part.length != 2) continue;
            try { w.add(new java.time.LocalTime[]{
                    java.time.LocalTime.parse(pad(part[0])), java.time.LocalTime.parse(pad(part[1]))}); }
            catch (Exception ignored) {}
        }
        this.windows = w;
    }

    /** Pad single-digit hours ("8:00" -> "08:00") so ISO time parsing accepts short times. */
    private static String pad(String s) { return s.length() == 4 ? "0" + s : s; }

    private static DayOfWeek day(String s) {
        String t = s.trim().toUpperCase(Locale.ROOT);
        // A prefix of at least three letters matches, so "fri" gives FRIDAY but "fr" gives null.
        for (DayOfWeek d : DayOfWeek.values())
            if (d.name().equals(t) || (d.name().startsWith(t) && t.length() >= 3)) return d;
        return null;
    }

    /** Absolute-mode bound: full {@code yyyy-MM-dd HH:mm} or a date-only {@code yyyy-MM-dd}; null on parse failure. */
    private static java.time.LocalDateTime parseFull(String v) {
        if (v == null || v.trim().isEmpty()) return null;
        v = v.trim();
        try {
            // A date-only bound ("yyyy-MM-dd") is taken as start-of-day; a full "yyyy-MM-dd HH:mm" is parsed as is.
            return v.length() == 10 ? java.time.LocalDate.parse(v).atStartOfDay()
                    : java.time.LocalDateTime.parse(v, FULL);
        } catch (Exception e) { return null; }
    }

    /** Yearly-mode bound: {@code {MonthDay, LocalTime}} from "MM-dd HH:mm" (or bare "MM-dd"); null on parse failure. */
    private static Object[] parseMd(String v) {
        if (v == null || v.trim().isEmpty()) return null;
        v = v.trim();
        try {
            // "12-01" becomes "--12-01", the ISO month-day form.
            if (v.length() == 5) return new Object[]{java.time.MonthDay.parse("--" + v), java.time.LocalTime.MIDNIGHT};
            // The year 2000 is a leap year, so "02-29" parses; atYear later maps it to Feb 28 in
            // other years.
            java.time.LocalDateTime t = java.time.LocalDateTime.parse("2000-" + v, FULL);
            return new Object[]{java.time.MonthDay.of(t.getMonth(), t.getDayOfMonth()), t.toLocalTime()};
        } catch (Exception e) { return null; }
    }

    /** Whether the schedule allows opening at {@code nowMillis}. */
    public boolean isOpen(long nowMillis) { return state(nowMillis) == State.OPEN; }

    /** Current lifecycle state at {@code nowMillis}; short-cached (see class javadoc). */
    public synchronized State state(long nowMillis) {
        // A disabled schedule is always OPEN and never touches the cache.
        if (!enabled) return State.OPEN;
        // cacheState is null before the first compute, and cacheUntil starts at 0.
        if (nowMillis < cacheUntil && cacheState != null) return cacheState;
        compute(nowMillis);
        return cacheState;
    }

    /** Epoch millis of the next open/close transition within the look-ahead window,
     *  or -1 if none is found or the schedule is disabled. Short-cached. */
    public synchronized long nextChange(long nowMillis) {
        if (!enabled) return -1L;
        if (nowMillis < cacheUntil && cacheState != null) return cacheNext;
        compute(nowMillis);
        return cacheNext;
    }

    /**
     * State and next change are computed together so that both cached values describe the same
     * instant.
     */
    private void compute(long nowMillis) {
        State s = stateRaw(nowMillis);
        long next = findNextChange(nowMillis, s == State.OPEN);
        this.cacheState = s;
        this.cacheNext = next;
        // expire a minute from now, or at the next transition if that comes sooner
        long nextMinute = nowMillis + 60_000L;
        // With now=0 and next=30_000 the cache expires at 30_000; when next is -1 or more than a
        // minute away it expires at 60_000.
        this.cacheUntil = (next > nowMillis && next < nextMinute) ? next : nextMinute;
    }

    private State stateRaw(long nowMillis) {
        java.time.LocalDateTime now = Instant.ofEpochMilli(nowMillis).atZone(zone).toLocalDateTime();
        if (yearly) {
            // outside the recurring season counts as NOT_STARTED (until the next season)
            if (!inYearlySeason(now)) return State.NOT_STARTED;
        } else {
            if (start != null && now.isBefore(start)) return State.NOT_STARTED;
            // The start is inclusive and the end exclusive.
            if (end != null && !now.isBefore(end)) return State.ENDED;
        }
        // Day and hour limits apply only inside the date range or season.
        if (!days.contains(now.getDayOfWeek())) return State.CLOSED;
        // No hour windows means the whole day is open.
        if (!windows.isEmpty() && !inWindow(now.toLocalTime())) return State.CLOSED;
        return State.OPEN;
    }

    /** Whether {@code now} falls inside the recurring season ... seasons starting in the
     *  previous and the current year are checked, so a season that wraps past new year
     *  resolves correctly. */
    private boolean inYearlySeason(java.time.LocalDateTime now) {
        if (startMd == null && endMd == null) return true;
        int yCur = now.getYear();
        // The season that began last year is checked too, so 3 Jan is inside a 20 Dec to 5 Jan
        // season.
        for (int y : new int[]{yCur - 1, yCur}) {
            // A missing bound leaves that side open to the start or end of the year; without a
            // start the end never wraps into the next year.
            java.time.LocalDateTime from = startMd == null ? java.time.LocalDateTime.MIN : startMd.atYear(y).atTime(startMdTime);
            java.time.LocalDateTime to;
            if (endMd == null) {
                to = java.time.LocalDate.of(y + 1, 1, 1).atStartOfDay();
            } else {
                to = endMd.atYear(y).atTime(endMdTime);
                // An end that is not after the start, including an equal one, is moved into the
                // next year. Equal bounds therefore give a season one year long.
                if (startMd != null && !to.isAfter(from)) to = endMd.atYear(y + 1).atTime(endMdTime); // wraps -> into next year
            }
            if (!now.isBefore(from) && now.isBefore(to)) return true;
        }
        return false;
    }

    private boolean inWindow(java.time.LocalTime t) {
        for (java.time.LocalTime[] w : windows) {
            // Equal bounds mean the window is open all day.
            if (w[0].equals(w[1])) return true;                    // "00:00-00:00" = always
            // For 22:00-02:00, 23:30 and 01:00 are inside and 03:00 is outside.
            boolean in = w[0].isBefore(w[1])
                    ? (!t.isBefore(w[0]) && t.isBefore(w[1]))      // same-day
                    : (!t.isBefore(w[0]) || t.isBefore(w[1]));     // overnight wraps midnight
            if (in) return true;
        }
        return false;
    }

    /** Scan candidate transition times in ascending order, in the schedule's own zone:
     *  the range bounds, every day start over the next 8 days and every hour-window
     *  boundary on those days. The first candidate after now whose open state differs
     *  from the current one is the next change. Candidates not after now are skipped. */
    private long findNextChange(long nowMillis, boolean currentlyOpen) {
        java.time.ZonedDateTime nowZ = Instant.ofEpochMilli(nowMillis).atZone(zone);
        java.time.LocalDate nowD = nowZ.toLocalDate();

        java.util.TreeSet<java.time.LocalDateTime> cand = new java.util.TreeSet<>();
        if (yearly) {
            // Bounds from last, this and next year are added, so a season that opens in the new
            // year is still found near 31 Dec.
            for (int y = nowD.getYear() - 1; y <= nowD.getYear() + 1; y++) {
                if (startMd != null) cand.add(startMd.atYear(y).atTime(startMdTime));
                if (endMd != null) cand.add(endMd.atYear(y).atTime(endMdTime));
            }
        } else {
            if (start != null) cand.add(start);
            if (end != null) cand.add(end);
        }
        // The scan covers today plus the next eight days.
        for (int i = 0; i <= 8; i++) {
            java.time.LocalDate d = nowD.plusDays(i);
            cand.add(d.atStartOfDay()); // day may begin OPEN via days:/hours: even with no bounds
            for (java.time.LocalTime[] w : windows) { cand.add(d.atTime(w[0])); cand.add(d.atTime(w[1])); }
        }
        java.time.LocalDateTime now = nowZ.toLocalDateTime();
        for (java.time.LocalDateTime c : cand) {
            if (!c.isAfter(now)) continue;
            long e = c.atZone(zone).toInstant().toEpochMilli();
            // Only open versus not open is compared, so a change from NOT_STARTED to ENDED is not
            // reported.
            if ((stateRaw(e) == State.OPEN) != currentlyOpen) return e;
        }
        if (!currentlyOpen) {
            // closed with no visible transition -> probe each later candidate on the
            // same time of the following days for an opening
            for (java.time.LocalDateTime c : cand) {
                if (!c.isAfter(now)) continue;
                long base = c.atZone(zone).toInstant().toEpochMilli();
                for (int i = 0; i <= 8; i++) {
                    // These steps are whole days of 24 hours in epoch millis, not calendar days in
                    // the zone.
                    long e = base + i * 86_400_000L;
                    if (stateRaw(e) == State.OPEN) return e;
                }
            }
        }
        // -1 also leaves the cache on its one-minute expiry.
        return -1;
    }

    /** Human, compact duration: 3d 4h / 5h 12m / 4m 12s. */
    public static String duration(long ms, String unitD, String unitH, String unitM, String unitS) {
        // A negative duration is shown as zero seconds.
        if (ms < 0) ms = 0;
        // 93_784_000 ms is 93_784 s, which gives d=1, h=2, m=3, s=4 and the text "1d 2h". The
        // smaller units are dropped.
        long sec = ms / 1000, d = sec / 86400, h = (sec % 86400) / 3600, m = (sec % 3600) / 60, s = sec % 60;
        if (d > 0) return d + unitD + " " + h + unitH;
        if (h > 0) return h + unitH + " " + m + unitM;
        if (m > 0) return m + unitM + " " + s + unitS;
        return s + unitS;
    }

    /** The configured start string, or "" */
    public String describeStart() { return rawStart == null ? "" : rawStart; }
    /** The configured end string, or "" */
    public String describeEnd() { return rawEnd == null ? "" : rawEnd; }
    /** Comma list of daily time windows, or "" if open all day */
    public String windowsText() {
        return windows.isEmpty() ? "" : String.join(", ", windows.stream().map(w -> w[0] + "-" + w[1]).toList());
    }
    /** Comma list of open weekdays, or "" if open every day */
    public String daysText() {
        // Every day open, including when no days are configured, gives an empty text.
        if (days.size() == 7) return "";
        List<String> d = new ArrayList<>();
        // FRIDAY becomes "Fri"; the EnumSet lists the days Monday first.
        for (DayOfWeek w : days) d.add(w.name().charAt(0) + w.name().substring(1, 3).toLowerCase(Locale.ROOT));
        return String.join(", ", d);
    }

    /**
     * A null time formats as "".
     */
    static String fmt(java.time.LocalDateTime t) { return t == null ? "" : t.format(FULL); }
    static String fmtMd(java.time.LocalDateTime t) { return t == null ? "" : t.format(MD); }
}
