/*
 * Parses and formats dates with SimpleDateFormat under a fixed US locale, so the output does not
 * follow the device language.
 */
package com.pritatix.sdk.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {
    /**
     * 按格式解析日期，空串或格式不符时返回 null
     */
    public static Date getDateFromString(String text, String pattern) {
        if (text == null || text.trim().isEmpty() || pattern == null) {
            return null;
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            // Strict mode rejects out-of-range fields such as a 13th month instead of rolling them
            // into the next year.
            format.setLenient(false);
            // Trailing text after a complete match is ignored rather than rejected.
            return format.parse(text.trim());
        } catch (ParseException | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * yyyyMMdd
     */
    public static String getDateStrCompact(Date date) {
        return getTimeFormat(date, "yyyyMMdd");
    }

    public static String getTimeFormat(Date date, String pattern) {
        if (date == null) {
            return "";
        }
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe. A bad
        // pattern throws IllegalArgumentException here rather than returning "".
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }
}
