package com.solroria.toodledo;

import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;

import java.io.IOException;

/**
 * Supplies the Toodledo session key that replaces "__KEY__" in request paths.
 */
public interface SessionKeyProvider {
    String getKey() throws AuthenticatorException, OperationCanceledException, IOException;

    /** Drops the current key, so the next getKey makes a new one. */
    void invalidateKey();
}
