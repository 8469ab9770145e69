package com.solroria.taskstodo.ui.common;

import android.content.Context;

/**
 * The details pane of a master/details screen.
 */
public interface ItemDisplay<ItemType> {

    boolean isEditorVisible();

    void hideEditor(Integer animationId);

    void showEditor(Integer animationId, boolean isSpeechInput);

    /**
     * Shows the given item, else the item with the given id, else a new item.
     */
    void openItem(Context context, Integer animationId, ItemType t, Long itemId, boolean isSpeechInput);

    boolean onSaveRequested();
}
