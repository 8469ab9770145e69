package com.solroria.util;

/** Null-safe comparisons of ids, names and field values. */
public final class IdUtils {

    private IdUtils() {
    }

    /** True when both are null or a.equals(b). */
    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /** hashCode of o, 0 for null. */
    public static int hash(Object o) {
        return o == null ? 0 : o.hashCode();
    }

    public static String toStringOrNull(CharSequence s) {
        return s == null ? null : s.toString();
    }
}
