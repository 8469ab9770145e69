package com.solroria.taskstodo.sync;

/**
 * The kinds of sync account; NotSpecified stands for all of them.
 */
public enum SyncAccountType {
    NotSpecified,
    Toodledo,
    GTasks
}
