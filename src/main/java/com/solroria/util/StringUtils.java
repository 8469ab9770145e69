package com.solroria.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.Normalizer;
import java.util.Locale;

/** Null-safe string helpers used throughout the app. */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    /** Returns s trimmed, or null for null. */
    public static String trim(String s) {
        return s == null ? null : s.trim();
    }

    /** Returns the first maxLength characters of s (null stays null). */
    public static String truncate(String s, int maxLength) {
        return s == null || s.length() <= maxLength ? s : s.substring(0, maxLength);
    }

    /** Upper-cases the first character only ("week" -> "Week"). */
    public static String capitalize(String s) {
        if (isEmpty(s)) {
            return s;
        }
        return s.substring(0, 1).toUpperCase(Locale.getDefault()) + s.substring(1);
    }

    public static <T extends CharSequence> T defaultIfEmpty(T s, T defaultValue) {
        return s == null || s.length() == 0 ? defaultValue : s;
    }

    /** Repeats s count times, separated by separator. */
    public static String repeat(String s, String separator, int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(s);
        }
        return sb.toString();
    }

    /** URL-encodes s as UTF-8 (null gives ""). */
    public static String urlEncode(String s) {
        if (s == null) {
            return "";
        }
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A name as it is sent to and compared with the server: trimmed, inner white space as single blanks; null gives "". */
    public static String sanitize(String s) {
        return s == null ? "" : s.trim().replaceAll("\\s+", " ");
    }

    /** Unicode NFC form (null stays null). */
    public static String normalize(String s) {
        return s == null ? null : Normalizer.normalize(s, Normalizer.Form.NFC);
    }

    /** Text as stored in the search index: lower case (null stays null). */
    public static String normalizeForSearch(String s) {
        return s == null ? null : s.toLowerCase(Locale.getDefault());
    }
}
