package com.calbetro.zagolive.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Short labels for API timestamps, in device-local time. Locale-pinned (US) like {@link Dates}.
 * Every label is "" when the timestamp is null or unparseable.
 */
public final class TimeAgo {

    private static final long MINUTE = 60_000L, HOUR = 60 * MINUTE, DAY = 24 * HOUR;

    private TimeAgo() {}

    /** The ISO-8601 forms {@link Dates#parseIso} reads; null if null, empty or unparseable. */
    public static Date parse(String iso) {
        return Dates.parseIso(iso);
    }

    /** Age of a list entry: "Just now", "5m ago", "3h ago", "Yesterday", "4d ago", else "16 Jul"
     *  (with the year when it is not this year). Future times read "Just now". */
    public static String chatTime(String iso) {
        Date d = parse(iso);
        if (d == null) return "";
        long age = System.currentTimeMillis() - d.getTime();
        if (age < MINUTE) return "Just now";
        if (age < HOUR) return age / MINUTE + "m ago";
        if (age < DAY) return age / HOUR + "h ago";
        if (age < 2 * DAY) return "Yesterday";
        if (age < 7 * DAY) return age / DAY + "d ago";
        Calendar then = calendar(d);
        boolean thisYear = then.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR);
        return new SimpleDateFormat(thisYear ? "d MMM" : "d MMM yyyy", Locale.US).format(d);
    }

    /** Clock time of a chat bubble, e.g. "9:33 PM". */
    public static String messageTime(String iso) {
        Date d = parse(iso);
        return d == null ? "" : new SimpleDateFormat("h:mm a", Locale.US).format(d);
    }

    /** Date marker between chat days: "Today", "Yesterday", else e.g. "16 Jul 2026". */
    public static String dayLabel(String iso) {
        Date d = parse(iso);
        if (d == null) return "";
        Calendar day = calendar(d);
        Calendar today = Calendar.getInstance();
        if (same(day, today)) return "Today";
        today.add(Calendar.DAY_OF_YEAR, -1);
        if (same(day, today)) return "Yesterday";
        return new SimpleDateFormat("d MMM yyyy", Locale.US).format(d);
    }

    /** True when both parse and fall on the same local calendar day. */
    public static boolean sameDay(String a, String b) {
        Date da = parse(a), db = parse(b);
        return da != null && db != null && same(calendar(da), calendar(db));
    }

    private static Calendar calendar(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        return c;
    }

    private static boolean same(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }
}
