package com.solroria.util;

/** Parses numbers handed over as intent or URI parameters. */
public final class IntentUtils {

    private IntentUtils() {
    }

    /** The number in s; a missing or malformed value means no limit (Integer.MAX_VALUE). */
    public static int parseInt(String s) {
        try {
            return s == null ? Integer.MAX_VALUE : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }

    /** The number in s, or null for a missing or malformed value. */
    public static Long toLong(String s) {
        try {
            return s == null ? null : Long.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
