package com.solroria.taskstodo.sync.gtasks.adapter;

/**
 * A Google Tasks call that failed for another reason than an HTTP error answer, e.g. a broken
 * connection. Unchecked, so the sync operations need not declare it.
 */
public class GoogleTasksException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public GoogleTasksException(String message, Throwable cause) {
        super(message, cause);
    }
}
