package com.solroria.taskstodo.sync.gtasks.adapter;

/**
 * Thrown when the task lists and categories no longer match (e.g. a category without a Google
 * Tasks list); the sync adapter then matches them again and restarts the sync.
 */
public class RestartSyncException extends Exception {
    private static final long serialVersionUID = 1L;

    public RestartSyncException(String message) {
        super(message);
    }
}
