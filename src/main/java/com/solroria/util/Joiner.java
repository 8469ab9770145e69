/*
 * Joins collections, int and long arrays, or varargs into delimited strings through
 * String.valueOf, so null items appear as "null". Also copies an Iterable into a new list.
 */
package com.solroria.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class Joiner {

    public static String join(final Collection<?> coll, final String delim) {
        final StringBuilder sb = new StringBuilder("");
        for (final Object obj : coll) {
            // The delimiter goes in only once output is non-empty, so leading items that print as
            // "" get none: ["", "a"] with "," gives "a".
            if (0 < sb.length()) {
                sb.append(delim);
            }
            sb.append(obj);
        }
        return sb.toString();
    }

    public static String join(final String delim, final int[] coll) {
        final StringBuilder sb = new StringBuilder("");
        for (final int i : coll) {
            final Integer obj = Integer.valueOf(i);
            if (0 < sb.length()) {
                sb.append(delim);
            }
            sb.append(obj);
        }
        return sb.toString();
    }

    public static String join(final String delim, final long[] coll) {
        final StringBuilder sb = new StringBuilder("");
        for (final long i : coll) {
            final Long obj = Long.valueOf(i);
            if (0 < sb.length()) {
                sb.append(delim);
            }
            sb.append(obj);
        }
        return sb.toString();
    }

    /**
     * Joins the varargs in order, with the same empty-prefix rule as the collection overload.
     */
    public static String join(final String delim, final Object... coll) {
        final StringBuilder sb = new StringBuilder("");
        for (final Object obj : coll) {
            if (0 < sb.length()) {
                sb.append(delim);
            }
            sb.append(obj);
        }
        return sb.toString();
    }

    /**
     * Returns a new ArrayList holding the items in iteration order.
     */
    public static <E> List<E> toList(final Iterable<E> coll) {
        final List<E> result = new ArrayList<E>();
        for (final E obj : coll) {
            result.add(obj);
        }
        return result;
    }

}
