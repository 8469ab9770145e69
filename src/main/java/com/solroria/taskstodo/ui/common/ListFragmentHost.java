package com.solroria.taskstodo.ui.common;

/**
 * The activity as a TTDListFragment sees it.
 */
public interface ListFragmentHost {

    /**
     * String resource of the "new item" action, or null when the host creates no items.
     */
    Integer getNewItemTitle();

    /**
     * True while only the details pane is shown.
     */
    boolean isDetailsMode();

    boolean canStartActionMode();

    void onActionModeStarting();

    void onItemSelected(Long id);

    void onNewItemRequested(boolean speech);
}
