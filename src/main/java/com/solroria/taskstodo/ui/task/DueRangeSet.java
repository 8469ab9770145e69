package com.solroria.taskstodo.ui.task;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Due ranges that are merged when they touch or overlap, so (null, a] and (a, null) become the
 * single range (null, null).
 */
public final class DueRangeSet implements Iterable<DueRange> {

    private final List<DueRange> ranges = new ArrayList<DueRange>();

    public void add(DueRange range) {
        DueRange merged = range;
        // Each merge may make the result touch another range, so the scan restarts after one.
        boolean changed = true;
        while (changed) {
            changed = false;
            for (Iterator<DueRange> it = ranges.iterator(); it.hasNext(); ) {
                final DueRange other = it.next();
                if (touches(merged, other) && touches(other, merged)) {
                    it.remove();
                    merged = new DueRange(
                            merged.from == null || other.from == null ? null : Math.min(merged.from, other.from),
                            merged.to == null || other.to == null ? null : Math.max(merged.to, other.to));
                    changed = true;
                    break;
                }
            }
        }
        ranges.add(merged);
    }

    /** True when a starts no later than b ends: (from, to] ranges meeting at one bound touch. */
    private static boolean touches(DueRange a, DueRange b) {
        return a.from == null || b.to == null || a.from <= b.to;
    }

    public boolean isEmpty() {
        return ranges.isEmpty();
    }

    @Override
    public Iterator<DueRange> iterator() {
        return ranges.iterator();
    }
}
