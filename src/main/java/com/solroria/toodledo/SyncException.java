package com.solroria.toodledo;

/**
 * An error reported by Toodledo: its error code and description.
 */
public class SyncException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public final int code;
    public final String message;

    public SyncException(int code, String message) {
        super(code + ": " + message);
        this.code = code;
        this.message = message;
    }
}
