package com.solroria.taskstodo.ui.common;

/**
 * What list and editor fragments ask of their activity.
 */
public interface ListCallbacks {

    /**
     * True when the fragments should add no options menu items.
     */
    boolean isMenuSuppressed();

    void onAdSlotChanged();

    /**
     * Called by a list fragment once it has noticed that the host shows only the details pane.
     */
    void onDetailsModeEntered();
}
