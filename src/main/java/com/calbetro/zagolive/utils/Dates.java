package com.calbetro.zagolive.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Date parsing helpers for API timestamps. Locale-pinned (US) so the device locale can't
 *  change the formatted output. */
public final class Dates {

    private Dates() {}

    /** Tries the ISO-8601 variants the backend may emit, in order of specificity. Returns null
     *  if null/empty or unparseable. */
    public static Date parseIso(String iso) {
        if (iso == null || iso.isEmpty()) return null;
        // Order matters: parse ignores trailing text, so the zone-less pattern would also accept
        // "...T21:33:00.123Z" but read it as device-local time. It must stay last.
        for (String p : new String[]{
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",   // with milliseconds, UTC
                "yyyy-MM-dd'T'HH:mm:ss'Z'",       // no ms, UTC
                "yyyy-MM-dd'T'HH:mm:ss"           // no ms, no zone
        }) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(p, Locale.US);
                // Without UTC the literal 'Z' is only matched, not applied, and the time would
                // shift by the device offset.
                if (p.endsWith("'Z'")) sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                return sdf.parse(iso);
            } catch (ParseException ignored) {}
        }
        return null;
    }

    /** Formats as e.g. "Thu, 7/16/2026 9:33 PM". "" on null/bad. */
    public static String hostDate(String iso) {
        Date d = parseIso(iso);
        if (d == null) return "";
        return new SimpleDateFormat("EEE, M/d/yyyy h:mm a", Locale.US).format(d);
    }

    /** Formats as e.g. "16 Jul 2026". "" on null/bad. */
    public static String shortDate(String iso) {
        Date d = parseIso(iso);
        if (d == null) return "";
        return new SimpleDateFormat("d MMM yyyy", Locale.US).format(d);
    }
}
