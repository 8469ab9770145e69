package com.solroria.toodledo;

/**
 * A key provider that keeps sync state: an invalid key resets it, which drops the key.
 */
public interface ClientCallback extends SessionKeyProvider {
    void resetSyncState();

    @Override
    default void invalidateKey() {
        resetSyncState();
    }
}
