package com.solroria.taskstodo.ui.task;

/**
 * A range of due dates in millis, from exclusive and to inclusive: (from, to]. A null bound is
 * open.
 */
public final class DueRange {

    public final Long from;
    public final Long to;

    public DueRange(Long from, Long to) {
        this.from = from;
        this.to = to;
    }
}
