/*
 * Maps English country names to lowercase two-letter country codes through one fixed table, and
 * returns the fallback "un" for anything the table lacks. A static initializer fills the private
 * map once, when the class is first used. getCountryCode only reads the map, so callers need no
 * setup and no call order. The lookup is an exact, case-sensitive key match with no trimming and
 * no alias handling.
 */
package com.calbetro.zagolive.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Static-only helper: the table and the lookup both live at class level, so callers never need an
 * instance and no instance holds state.
 */
public class CountryUtils {

    /**
     * Keyed by the exact display spelling of each name. Only the static block below writes to it.
     * The JVM finishes class initialization before any thread can call getCountryCode, so every
     * reader sees the full table.
     */
    private static final Map<String, String> countryMap = new HashMap<>();

    static {
        // Each put adds one country. A key must match the caller's string character for character,
        // including capitals, spaces and punctuation. If a key were repeated, HashMap.put would
        // silently replace the earlier code with the later one.
        countryMap.put("Afghanistan", "af");
        countryMap.put("Albania", "al");
        countryMap.put("Algeria", "dz");
        countryMap.put("Andorra", "ad");
        countryMap.put("Angola", "ao");
        // Multi-word names are stored with their inner spaces and with "and" written out, so
        // "Antigua & Barbuda" does not match this key and yields "un".
        countryMap.put("Antigua and Barbuda", "ag");
        countryMap.put("Argentina", "ar");
        countryMap.put("Armenia", "am");
        countryMap.put("Australia", "au");
        countryMap.put("Austria", "at");
        countryMap.put("Azerbaijan", "az");
        countryMap.put("Bahamas", "bs");
        countryMap.put("Bahrain", "bh");
        countryMap.put("Bangladesh", "bd");
        countryMap.put("Barbados", "bb");
        countryMap.put("Belarus", "by");
        countryMap.put("Belgium", "be");
        countryMap.put("Belize", "bz");
        countryMap.put("Benin", "bj");
        countryMap.put("Bhutan", "bt");
        countryMap.put("Bolivia", "bo");
        countryMap.put("Bosnia and Herzegovina", "ba");
        countryMap.put("Botswana", "bw");
        countryMap.put("Brazil", "br");
        countryMap.put("Brunei", "bn");
        countryMap.put("Bulgaria", "bg");
        countryMap.put("Burkina Faso", "bf");
        countryMap.put("Burundi", "bi");
        countryMap.put("Cabo Verde", "cv");
        countryMap.put("Cambodia", "kh");
        countryMap.put("Cameroon", "cm");
        countryMap.put("Canada", "ca");
        countryMap.put("Central African Republic", "cf");
        countryMap.put("Chad", "td");
        countryMap.put("Chile", "cl");
        countryMap.put("China", "cn");
        countryMap.put("Colombia", "co");
        countryMap.put("Comoros", "km");
        countryMap.put("Congo", "cg");
        countryMap.put("Costa Rica", "cr");
        countryMap.put("Croatia", "hr");
        countryMap.put("Cuba", "cu");
        countryMap.put("Cyprus", "cy");
        // This is the only spelling stored for this country, so getCountryCode("Czechia") finds no
        // key and returns the fallback "un".
        countryMap.put("Czech Republic", "cz");
        countryMap.put("Denmark", "dk");
        countryMap.put("Djibouti", "dj");
        countryMap.put("Dominica", "dm");
        countryMap.put("Dominican Republic", "do");
        countryMap.put("Ecuador", "ec");
        countryMap.put("Egypt", "eg");
        countryMap.put("El Salvador", "sv");
        countryMap.put("Equatorial Guinea", "gq");
        countryMap.put("Eritrea", "er");
        countryMap.put("Estonia", "ee");
        countryMap.put("Eswatini", "sz");
        countryMap.put("Ethiopia", "et");
        countryMap.put("Fiji", "fj");
        countryMap.put("Finland", "fi");
        countryMap.put("France", "fr");
        countryMap.put("Gabon", "ga");
        countryMap.put("Gambia", "gm");
        countryMap.put("Georgia", "ge");
        countryMap.put("Germany", "de");
        countryMap.put("Ghana", "gh");
        countryMap.put("Greece", "gr");
        countryMap.put("Grenada", "gd");
        countryMap.put("Guatemala", "gt");
        countryMap.put("Guinea", "gn");
        // The hyphen is part of the key; "Guinea Bissau" written with a space misses the lookup
        // and falls back to "un".
        countryMap.put("Guinea-Bissau", "gw");
        countryMap.put("Guyana", "gy");
        countryMap.put("Haiti", "ht");
        countryMap.put("Honduras", "hn");
        countryMap.put("Hungary", "hu");
        countryMap.put("Iceland", "is");
        countryMap.put("India", "in");
        countryMap.put("Indonesia", "id");
        countryMap.put("Iran", "ir");
        countryMap.put("Iraq", "iq");
        countryMap.put("Ireland", "ie");
        countryMap.put("Israel", "il");
        countryMap.put("Italy", "it");
        countryMap.put("Jamaica", "jm");
        countryMap.put("Japan", "jp");
        countryMap.put("Jordan", "jo");
        countryMap.put("Kazakhstan", "kz");
        countryMap.put("Kenya", "ke");
        countryMap.put("Kiribati", "ki");
        countryMap.put("Kuwait", "kw");
        countryMap.put("Kyrgyzstan", "kg");
        countryMap.put("Laos", "la");
        countryMap.put("Latvia", "lv");
        countryMap.put("Lebanon", "lb");
        countryMap.put("Lesotho", "ls");
        countryMap.put("Liberia", "lr");
        countryMap.put("Libya", "ly");
        countryMap.put("Liechtenstein", "li");
        countryMap.put("Lithuania", "lt");
        countryMap.put("Luxembourg", "lu");
        countryMap.put("Madagascar", "mg");
        countryMap.put("Malawi", "mw");
        countryMap.put("Malaysia", "my");
        countryMap.put("Maldives", "mv");
        countryMap.put("Mali", "ml");
        countryMap.put("Malta", "mt");
        countryMap.put("Marshall Islands", "mh");
        countryMap.put("Mauritania", "mr");
        countryMap.put("Mauritius", "mu");
        countryMap.put("Mexico", "mx");
        countryMap.put("Micronesia", "fm");
        countryMap.put("Moldova", "md");
        countryMap.put("Monaco", "mc");
        countryMap.put("Mongolia", "mn");
        countryMap.put("Montenegro", "me");
        countryMap.put("Morocco", "ma");
        countryMap.put("Mozambique", "mz");
        countryMap.put("Myanmar", "mm");
        countryMap.put("Namibia", "na");
        countryMap.put("Nauru", "nr");
        countryMap.put("Nepal", "np");
        countryMap.put("Netherlands", "nl");
        countryMap.put("New Zealand", "nz");
        countryMap.put("Nicaragua", "ni");
        countryMap.put("Niger", "ne");
        countryMap.put("Nigeria", "ng");
        // North Korea and South Korea are separate keys, so a bare "Korea" matches neither and
        // yields "un".
        countryMap.put("North Korea", "kp");
        countryMap.put("North Macedonia", "mk");
        countryMap.put("Norway", "no");
        countryMap.put("Oman", "om");
        countryMap.put("Pakistan", "pk");
        countryMap.put("Palau", "pw");
        countryMap.put("Panama", "pa");
        countryMap.put("Papua New Guinea", "pg");
        countryMap.put("Paraguay", "py");
        countryMap.put("Peru", "pe");
        countryMap.put("Philippines", "ph");
        countryMap.put("Poland", "pl");
        countryMap.put("Portugal", "pt");
        countryMap.put("Qatar", "qa");
        countryMap.put("Romania", "ro");
        countryMap.put("Russia", "ru");
        countryMap.put("Rwanda", "rw");
        countryMap.put("Saint Kitts and Nevis", "kn");
        countryMap.put("Saint Lucia", "lc");
        countryMap.put("Saint Vincent and the Grenadines", "vc");
        countryMap.put("Samoa", "ws");
        countryMap.put("San Marino", "sm");
        countryMap.put("Sao Tome and Principe", "st");
        countryMap.put("Saudi Arabia", "sa");
        countryMap.put("Senegal", "sn");
        countryMap.put("Serbia", "rs");
        countryMap.put("Seychelles", "sc");
        countryMap.put("Sierra Leone", "sl");
        countryMap.put("Singapore", "sg");
        countryMap.put("Slovakia", "sk");
        countryMap.put("Slovenia", "si");
        countryMap.put("Solomon Islands", "sb");
        countryMap.put("Somalia", "so");
        countryMap.put("South Africa", "za");
        countryMap.put("South Korea", "kr");
        countryMap.put("South Sudan", "ss");
        countryMap.put("Spain", "es");
        countryMap.put("Sri Lanka", "lk");
        countryMap.put("Sudan", "sd");
        countryMap.put("Suriname", "sr");
        countryMap.put("Sweden", "se");
        countryMap.put("Switzerland", "ch");
        countryMap.put("Syria", "sy");
        countryMap.put("Taiwan", "tw");
        countryMap.put("Tajikistan", "tj");
        countryMap.put("Tanzania", "tz");
        countryMap.put("Thailand", "th");
        countryMap.put("Timor-Leste", "tl");
        countryMap.put("Togo", "tg");
        countryMap.put("Tonga", "to");
        countryMap.put("Trinidad and Tobago", "tt");
        countryMap.put("Tunisia", "tn");
        countryMap.put("Turkey", "tr");
        countryMap.put("Turkmenistan", "tm");
        countryMap.put("Tuvalu", "tv");
        countryMap.put("Uganda", "ug");
        countryMap.put("Ukraine", "ua");
        countryMap.put("United Arab Emirates", "ae");
        // Only the short forms are keys. "United States" returns "us", while "USA" or "United
        // States of America" return "un"; "United Kingdom" behaves the same way.
        countryMap.put("United Kingdom", "gb");
        countryMap.put("United States", "us");
        countryMap.put("Uruguay", "uy");
        countryMap.put("Uzbekistan", "uz");
        countryMap.put("Vanuatu", "vu");
        countryMap.put("Vatican City", "va");
        countryMap.put("Venezuela", "ve");
        countryMap.put("Vietnam", "vn");
        countryMap.put("Yemen", "ye");
        countryMap.put("Zambia", "zm");
        countryMap.put("Zimbabwe", "zw");
    }

    /**
     * Returns the stored code for an exact name, or "un" for null, empty or unknown input. It
     * never returns null.
     */
    public static String getCountryCode(String countryName) {
        // Null and empty input return "un" here, without a lookup. Whitespace-only input such as "
        // " passes this check, misses the map and still ends at "un".
        if (countryName == null || countryName.isEmpty()) return "un";
        
        // Exact name lookup; unknown names map to "un"
        String code = countryMap.get(countryName);
        // A hit such as "France" returns "fr" at once. The map holds no null values, so get
        // returns null only for an absent key.
        if (code != null) return code;
        
        // A miss gets the same value as null or empty input, so callers cannot tell an unknown
        // name from a missing one.
        return "un";
    }
}
