package com.solroria.taskstodo.ui.common;

/**
 * The activity that shows an editor.
 */
public interface EditorHost {

    /**
     * Hides the editor and shows the refreshed list again.
     */
    void closeEditor();
}
