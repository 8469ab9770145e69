/*
 * The category screen, built on the shared master/details activity. It provides only its layout,
 * the title of the new-item action, and the handling of shared items.
 */
package com.solroria.taskstodo.ui.category;

import android.content.Intent;

import com.solroria.taskstodo.R;
import com.solroria.taskstodo.database.BaseItem;
import com.solroria.taskstodo.ui.common.TTDMasterDetailsActivity;

/**
 * The categories and their editor.
 */
public class CategoryActivity extends TTDMasterDetailsActivity {

    @Override
    protected int getLayoutResource() {
        return R.layout.category_activity;
    }

    @Override
    public Integer getTitleResource() {
        // This value is non-null, so getNewItemTitle tells the list that this screen can create
        // items.
        return R.string.EditCategory_NewCategory;
    }

    /** Nothing is shared into this screen. */
    @Override
    protected BaseItem buildTaskFromIntent(Intent intent) {
        // A shared ACTION_SEND intent therefore opens the editor with no item and no id, which
        // ItemDisplay treats as a new item.
        return null;
    }
}
