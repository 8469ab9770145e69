package com.solroria.taskstodo.sync.toodledo.authenticator;

/**
 * The auth token (Toodledo key) cannot be made.
 */
public class AuthTokenException extends Exception {
    private static final long serialVersionUID = 1L;

    public AuthTokenException(String message) {
        super(message);
    }
}
