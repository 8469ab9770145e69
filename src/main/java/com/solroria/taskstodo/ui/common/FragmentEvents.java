package com.solroria.taskstodo.ui.common;

/**
 * The master pane of a master/details screen.
 */
public interface FragmentEvents {

    void show(Integer animationId);

    void hide();

    boolean isShown();

    /**
     * Reloads the shown list.
     */
    void refresh();

    void selectTask(Long taskId);

    void deselectTask(Long taskId);

    void onDrawerOpened();

    void onDrawerClosed();
}
