package com.calbetro.zagolive.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * One place that decides what a count looks like on screen: separators,
 * rounding and whether a million reads as {@code 1M} or as {@code 1,000,000}.
 */
public final class Numbers {

    public enum Style {
        /** {@code 14284} */
        PLAIN,
        /** {@code 14,284} */
        GROUPED,
        /** {@code 14.2K} - the social-media form */
        COMPACT
    }

    /** Switch the whole app between precise and compact numbers in one place. */
    private static final Style STYLE = Style.PLAIN;

    private Numbers() {}

    // ── Core conversions ───────────────────────────────────────────────

    /** Format a count for display. Never returns null; negative input becomes zero. */
    public static String compact(long value) {
        if (value < 0) return "0";
        // With STYLE fixed at PLAIN, compact currently returns plain digits, e.g. 14284 gives
        // "14284".
        switch (STYLE) {
            case PLAIN:   return String.valueOf(value);
            case GROUPED: return String.format(Locale.US, "%,d", value);
            case COMPACT:
            default:
                if (value < 1_000) return String.valueOf(value);
                if (value < 1_000_000) return trim(value, 1_000, "K");
                if (value < 1_000_000_000) return trim(value, 1_000_000, "M");
                // The thresholds step up by factors of 1000. This one needs the L suffix because
                // it is beyond int range.
                if (value < 1_000_000_000_000L) return trim(value, 1_000_000_000, "B");
                return trim(value, 1_000_000_000_000L, "T");
        }
    }

    /**
     * Always-compact form, ignoring {@link #STYLE}.
     */
    public static String shortForm(long value) {
        if (value < 0) return "0";
        if (value < 1_000) return String.valueOf(value);
        // Same thresholds as the COMPACT branch but with lower-case suffixes, e.g. 2500000 gives
        // "2.5m".
        if (value < 1_000_000) return trim(value, 1_000, "k");
        if (value < 1_000_000_000) return trim(value, 1_000_000, "m");
        if (value < 1_000_000_000_000L) return trim(value, 1_000_000_000, "b");
        return trim(value, 1_000_000_000_000L, "t");
    }

    /** String-in convenience for counts that arrive as text. */
    public static String shortForm(String raw) {
        return shortForm(parse(raw));
    }

    public static String compact(String raw) {
        return compact(parse(raw));
    }

    public static String grouped(String raw) {
        // Unparseable text formats as "0". Negatives are kept, e.g. "-1200" gives "-1,200".
        return String.format(Locale.US, "%,d", parse(raw));
    }

    /** Lenient parse - empty, null or garbage all come back as 0, never a crash. */
    public static long parse(String raw) {
        if (raw == null || raw.trim().isEmpty()) return 0;
        try {
            // Only surrounding whitespace is removed, so "1,200" or "1.5" fail and give 0.
            return Long.parseLong(raw.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ── Domain helpers ─────────────────────────────────────────────────

    /** Diamonds per star. */
    public static final long DIAMONDS_PER_STAR = 100_000L;

    /**
     * Stars for a diamond total - whole multiples of {@link #DIAMONDS_PER_STAR}.
     * {@code 100000} to {@code 199999} is one star.
     */
    public static long starsFor(long totalDiamonds) {
        // e.g. 250000 diamonds gives 2 stars. Anything under 100000, including negatives, gives 0.
        if (totalDiamonds < DIAMONDS_PER_STAR) return 0;
        return totalDiamonds / DIAMONDS_PER_STAR;
    }
    /**
     * Normalise a phone number for a {@code wa.me/<digits>} deep link.
     *
     * <p>Keeps digits only, puts the dial code ({@code 880} when none is given)
     * in front and drops leading zeros. A number that already starts with the
     * dial code and is long enough is returned as-is.</p>
     *
     * @return digits ready to drop into a URL, or an empty string
     */
    public static String whatsappNumber(String raw, String countryCode) {
        if (raw == null) return "";
        String digits = raw.replaceAll("[^0-9]", "");
        if (digits.isEmpty()) return "";

        String cc = (countryCode == null || countryCode.isEmpty()) ? "880" : countryCode;

        // Already has the code
        if (digits.startsWith(cc) && digits.length() > cc.length() + 6) {
            return digits;
        }

        // Drop leading zeros
        String local = digits.replaceFirst("^0+", "");
        return cc + local;
    }
    /**
     * Age in years from an ISO {@code yyyy-MM-dd} (or full ISO-8601 timestamp)
     * date of birth.
     *
     * <p>Returns 0 when the date cannot be parsed or the age is not between
     * 1 and 119.</p>
     */
    public static int ageFrom(String dateOfBirth) {
        // A bare 10-character date gets a midnight time so that TimeAgo.parse receives a full
        // timestamp.
        String iso = dateOfBirth != null && dateOfBirth.length() == 10 ? dateOfBirth + "T00:00:00" : dateOfBirth;
        Date dob = TimeAgo.parse(iso);
        if (dob == null) return 0;
        Calendar birth = Calendar.getInstance();
        birth.setTime(dob);
        Calendar now = Calendar.getInstance();
        int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        // Hasn't had this year's birthday yet
        if (now.get(Calendar.MONTH) < birth.get(Calendar.MONTH)
                || (now.get(Calendar.MONTH) == birth.get(Calendar.MONTH)
                    && now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH))) age--;
        return age > 0 && age < 120 ? age : 0;
    }


    // ── Internals ──────────────────────────────────────────────────────

    /**
     * {@code trim(1500, 1000, "K")} - {@code "1.5K"}, not {@code "1K"} and not
     * {@code "1.500K"}. One decimal, and none at all when it would be {@code .0}.
     */
    private static String trim(long value, long unit, String suffix) {
        long whole = value / unit;
        // Tenths are truncated, not rounded. For 14284 that is 14 and 284*10/1000 = 2, giving
        // "14.2K"; 1999 gives "1.9K".
        long tenths = (value % unit) * 10 / unit;
        if (tenths == 0) {
            return whole + suffix;
        }
        return String.format(Locale.US, "%d.%d%s", whole, tenths, suffix);
    }
}
