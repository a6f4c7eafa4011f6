package ca.prilarex.mobile.account;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tolerant JSON field readers shared by every account model.
 *
 * <p>Some helpers accept several alias keys, and all of them return safe
 * zero/empty values instead of throwing, so a renamed or missing field
 * degrades a single value rather than failing the whole parse.
 *
 * <p>Also hosts the small presentation helpers (date shortening, enum
 * labelling, URL resolution) that more than one account model needs.
 */
final class AccountJson {

    /**
     * Order matters: SimpleDateFormat.parse stops once the pattern is satisfied and ignores
     * trailing text. The date-only shape must come last, or it would match full timestamps and
     * drop their time.
     */
    private static final String[] TIMESTAMP_PATTERNS = new String[] {
        "yyyy-MM-dd'T'HH:mm:ssXXX",
        "yyyy-MM-dd'T'HH:mm:ss",
        "yyyy-MM-dd HH:mm:ss",
        "yyyy-MM-dd"
    };

    /**
     * Values at or above this ceiling are treated as already being epoch
     * milliseconds; below it they are epoch seconds. 1e11 seconds is year
     * ~5138, so no real timestamp reaches it in seconds.
     */
    private static final long SECONDS_CEILING = 100_000_000_000L;

    private AccountJson() {
    }

    /** Null-safe string: null becomes "". */
    static String nz(String value) {
        return value == null ? "" : value;
    }

    /** String field with null/missing/JSON null all collapsing to "". */
    static String str(JSONObject object, String key) {
        // The isNull check also catches a JSON null value, which optString would otherwise render
        // as the text "null".
        if (object == null || key == null || object.isNull(key)) {
            return "";
        }
        return nz(object.optString(key, ""));
    }

    /** First non-empty string for a sequence of alias keys. */
    static String first(JSONObject object, String... keys) {
        if (object == null || keys == null) {
            return "";
        }
        for (String key : keys) {
            String value = str(object, key);
            // An empty value counts as absent, so "" under an early alias falls through to the
            // next key.
            if (value.length() > 0) {
                return value;
            }
        }
        return "";
    }

    static double dbl(JSONObject object, String key) {
        if (object == null || key == null || object.isNull(key)) {
            return 0d;
        }
        double direct = object.optDouble(key, Double.NaN);
        // optDouble yields NaN for text it cannot read as a number, such as "$1,234.50"; the
        // fallback strips that to 1234.5.
        if (Double.isNaN(direct)) {
            direct = parseNumber(object.optString(key, ""));
        }
        // Infinity, e.g. from "1e999", is flattened to 0 like any unreadable value.
        if (Double.isNaN(direct) || Double.isInfinite(direct)) {
            return 0d;
        }
        return direct;
    }

    /** First key in the sequence that resolves to a non-zero number. */
    static double firstDbl(JSONObject object, String... keys) {
        if (object == null || keys == null) {
            return 0d;
        }
        for (String key : keys) {
            double value = dbl(object, key);
            // Zero counts as absent, so a real 0 under the first key still lets a later alias
            // supply a non-zero value.
            if (value != 0d) {
                return value;
            }
        }
        return 0d;
    }

    static int i(JSONObject object, String key) {
        // The cast truncates toward zero (2.9 -> 2, -2.9 -> -2), and out-of-range values saturate
        // at the int limits.
        return (int) dbl(object, key);
    }

    static int firstInt(JSONObject object, String... keys) {
        return (int) firstDbl(object, keys);
    }

    static long lng(JSONObject object, String key) {
        return (long) dbl(object, key);
    }

    static boolean bool(JSONObject object, String key) {
        return bool(object, key, false);
    }

    static boolean bool(JSONObject object, String key, boolean fallback) {
        if (object == null || key == null || object.isNull(key)) {
            return fallback;
        }
        // optBoolean also accepts the strings "true" and "false"; other values, such as 1, give
        // the fallback.
        return object.optBoolean(key, fallback);
    }

    /** Returns a new empty object when the key is absent, so chained reads never NPE. */
    static JSONObject obj(JSONObject object, String key) {
        if (object == null || key == null || object.isNull(key)) {
            return new JSONObject();
        }
        JSONObject nested = object.optJSONObject(key);
        // A key holding a non-object value also yields a fresh empty object, and writes to it are
        // not attached to the parent.
        return nested == null ? new JSONObject() : nested;
    }

    /** Returns a new empty array when the key is absent, so loops are always safe. */
    static JSONArray arr(JSONObject object, String key) {
        if (object == null || key == null || object.isNull(key)) {
            return new JSONArray();
        }
        JSONArray array = object.optJSONArray(key);
        return array == null ? new JSONArray() : array;
    }

    /** Maps a JSON array of strings to a list, silently skipping blanks. */
    static List<String> strings(JSONArray array) {
        List<String> result = new ArrayList<>();
        if (array == null) {
            return result;
        }
        for (int i = 0; i < array.length(); i++) {
            if (array.isNull(i)) {
                continue;
            }
            // Non-string elements come back as their text form. Only empty entries are dropped;
            // whitespace-only ones are kept.
            String value = nz(array.optString(i, ""));
            if (value.length() > 0) {
                result.add(value);
            }
        }
        return result;
    }

    /**
     * Absolutizes a site-relative path against the API base.
     *
     * <p>Only {@code /}-rooted paths are prefixed; anything else is returned
     * trimmed but otherwise untouched. Blank input returns "".
     */
    static String absolutize(String path) {
        String value = nz(path).trim();
        if (value.length() == 0) {
            return "";
        }
        if (value.startsWith("/")) {
            return "https://storefront.example" + value;
        }
        return value;
    }

    static long millis(JSONObject object, String key) {
        return timestampMillis(str(object, key));
    }

    /** Epoch millis of the first alias key that parses to a positive timestamp, or 0. */
    static long firstMillis(JSONObject object, String... keys) {
        for (int i = 0; i < keys.length; i++) {
            long millis = timestampMillis(str(object, keys[i]));
            // Only positive results count, so a date that parses to the epoch or earlier is
            // skipped like a missing one.
            if (millis > 0L) {
                return millis;
            }
        }
        return 0L;
    }

    /**
     * Parses a date/time string of any supported shape to epoch millis, or 0
     * when absent/unparseable. Strings without an explicit zone are treated
     * as UTC.
     *
     * <p>Pure-numeric input is interpreted as a Unix epoch instead of trying
     * to match it against the string patterns: values below
     * {@link #SECONDS_CEILING} are treated as epoch <em>seconds</em> and
     * converted to millis, anything at or above is already millis and
     * returned as-is.
     */
    static long timestampMillis(String value) {
        String text = nz(value).trim();
        if (text.length() == 0) {
            return 0L;
        }
        // A leading minus is not a digit, so "-5" skips this branch, fails every pattern and
        // yields 0.
        if (isDigits(text)) {
            long number;
            try {
                number = Long.parseLong(text);
            } catch (NumberFormatException overflow) {
                return 0L;
            }
            if (number <= 0L) {
                return 0L;
            }
            // Example: "1700000000" is below the ceiling and becomes 1700000000000, while
            // "1700000000000" is returned unchanged. The multiply cannot overflow because the
            // input is under 1e11.
            return number < SECONDS_CEILING ? number * 1000L : number;
        }
        // A fraction of a second is dropped, so an offset after it is read by the first shape.
        String stamp = text.replaceFirst("(T\\d\\d:\\d\\d:\\d\\d)\\.\\d+", "$1");
        for (String pattern : TIMESTAMP_PATTERNS) {
            try {
                // A new formatter per attempt, because SimpleDateFormat keeps mutable state and is
                // not thread-safe. Locale.US keeps parsing independent of the device language.
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                // Non-lenient, so out-of-range fields like month 13 fail instead of rolling into
                // the next year.
                format.setLenient(false);
                Date parsed = format.parse(stamp);
                if (parsed != null) {
                    return parsed.getTime();
                }
            } catch (Exception ignored) {
                // Try the next known shape.
            }
        }
        return 0L;
    }

    /**
     * True when every character is an ASCII decimal digit (and there is at
     * least one). Accepts any length; {@link #timestampMillis} decides the
     * unit from the value's own magnitude, not its length.
     */
    private static boolean isDigits(String value) {
        for (int i = 0; i < value.length(); i++) {
            char character = value.charAt(i);
            if (character < '0' || character > '9') {
                return false;
            }
        }
        return value.length() > 0;
    }

    /** Formats any supported date shape to {@code MMM d, yyyy}, or returns the trimmed input when unparseable. */
    static String shortDate(String value) {
        return format(value, "MMM d, yyyy");
    }

    /** Formats any supported timestamp shape to {@code MMM d, yyyy, h:mm a}, or returns the trimmed input when unparseable. */
    static String shortDateTime(String value) {
        return format(value, "MMM d, yyyy, h:mm a");
    }

    private static String format(String value, String pattern) {
        String raw = nz(value).trim();
        long millis = timestampMillis(raw);
        // Unparseable text and "0" come back as given, and blank input comes back as "".
        // Date-times are shown in the device's default zone.
        if (millis <= 0L) {
            return raw;
        }
        SimpleDateFormat out = new SimpleDateFormat(pattern, Locale.US);
        // Date-only strings are zone-less; keep them on their calendar day
        // rather than shifting by the device's UTC offset.
        if (isDateOnly(raw)) {
            // Example: "2024-03-05" parses to UTC midnight; formatted in UTC-5 it would read Mar
            // 4, 2024.
            out.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        return out.format(new Date(millis));
    }

    private static boolean isDateOnly(String value) {
        // The dash must come after the first character. A ten-digit epoch such as "1700000000" has
        // no dash, so it is not date-only.
        return value.length() == 10 && value.indexOf('-') > 0
            && value.indexOf('T') < 0 && value.indexOf(':') < 0;
    }

    /** Humanizes a snake_case / kebab-case enum ("profile_completed" -> "Profile completed"). */
    static String prettify(String value) {
        String raw = nz(value).trim();
        if (raw.length() == 0) {
            return "";
        }
        // Only the first character is upper-cased and the rest keeps its case, so "ORDER_SHIPPED"
        // becomes "ORDER SHIPPED".
        String spaced = raw.replace('_', ' ').replace('-', ' ');
        return Character.toUpperCase(spaced.charAt(0)) + spaced.substring(1);
    }

    private static double parseNumber(String value) {
        String cleaned = nz(value).trim();
        if (cleaned.length() == 0) {
            return Double.NaN;
        }
        StringBuilder builder = new StringBuilder(cleaned.length());
        for (int i = 0; i < cleaned.length(); i++) {
            char character = cleaned.charAt(i);
            // Keeps digits, dots, and a minus only while nothing has been kept yet. "-12.5 CAD"
            // becomes -12.5, "12-3" becomes 123, and several dots fail to parse.
            if ((character >= '0' && character <= '9') || character == '.'
                || (character == '-' && builder.length() == 0)) {
                builder.append(character);
            }
        }
        if (builder.length() == 0) {
            return Double.NaN;
        }
        try {
            return Double.parseDouble(builder.toString());
        } catch (NumberFormatException ignored) {
            return Double.NaN;
        }
    }
}
