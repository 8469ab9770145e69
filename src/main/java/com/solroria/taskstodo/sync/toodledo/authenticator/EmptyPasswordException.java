package com.solroria.taskstodo.sync.toodledo.authenticator;

import android.accounts.AuthenticatorException;

/**
 * No key can be had because the account has no password stored.
 */
public class EmptyPasswordException extends AuthenticatorException {
    private static final long serialVersionUID = 1L;

    public EmptyPasswordException(String message) {
        super(message);
    }
}
