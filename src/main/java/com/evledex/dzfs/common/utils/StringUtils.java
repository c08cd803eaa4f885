/*
 * Date formatting with a pattern the caller gives, and trimming that accepts null.
 */
package com.evledex.dzfs.common.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StringUtils {

    public static String dateToString(Date date, String pattern) {
        // A new SimpleDateFormat is made per call, because instances are not safe to share between
        // threads. An invalid pattern throws IllegalArgumentException.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    /**
     * The trimmed text, or "" for null.
     */
    public static String trimToEmpty(String str) {
        return str == null ? "" : str.trim();
    }
}
