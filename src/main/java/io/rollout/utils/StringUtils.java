package io.rollout.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Static helpers for converting text.
 */
public class StringUtils {

    /**
     * Parses a UTC time such as "2026-12-12T14:25:14.000Z".
     *
     * @param value the time, pattern yyyy-MM-dd'T'HH:mm:ss.SSS'Z'
     * @return the date
     * @throws ParseException when the value does not match the pattern
     */
    public static Date utcStringToDate(String value) throws ParseException {
        // A new format per call: SimpleDateFormat is not thread safe.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        // The trailing Z is matched as a literal character, not read as an offset, so UTC must be
        // set here; otherwise the default time zone would apply.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The format is lenient and parse reads from the start of the text: month 13 rolls over
        // into January of the next year, and any text after a match is ignored.
        return format.parse(value);
    }
}
