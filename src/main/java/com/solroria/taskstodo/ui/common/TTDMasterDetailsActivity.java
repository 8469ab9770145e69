package com.solroria.taskstodo.ui.common;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.actionbarsherlock.view.MenuItem;
import com.solroria.taskstodo.R;
import com.solroria.taskstodo.database.BaseItem;
import com.solroria.taskstodo.preferences.PreferenceSettings;
import com.solroria.taskstodo.search.SearchListener;

import java.util.List;

/**
 * Screen with a master list and a details pane, both fragments of the layout: the master is the
 * layout's FragmentEvents fragment, the details its ItemDisplay fragment. With split pane on, both
 * show side by side; otherwise the details replace the list while an item is open.
 */
public abstract class TTDMasterDetailsActivity extends TTDFragmentActivity
        implements ListFragmentHost, EditorHost {

    private static final String ACTION_NEW_ITEM = "com.solroria.taskstodo.action.NEW_ITEM";
    private static final String ACTION_TASKLIST_FROM_GLOBAL = "com.solroria.taskstodo.action.TASKLIST_FROM_GLOBAL";
    /**
     * The editor's "new" menu item.
     */
    private static final int MENU_NEW_ITEM = 241;
    private static final String STATE_EDITOR_VISIBLE = "TTDMasterDetailsActivity.editorVisible";

    /**
     * The master pane. Set in onCreate.
     */
    protected FragmentEvents currentFragment;
    /**
     * The details pane, or null when the layout has none.
     */
    protected ItemDisplay details;

    protected abstract int getLayoutResource();

    /**
     * String resource of the "new item" action, or null when this screen creates no items.
     */
    public abstract Integer getTitleResource();

    /**
     * A new item filled from an ACTION_SEND intent.
     */
    protected abstract BaseItem buildTaskFromIntent(Intent intent);

    public boolean isDrawerOpen() {
        return false;
    }

    /**
     * Called when an item opens.
     */
    public void restoreDrawerState() {
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResource());

        final List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (final Fragment f : fragments) {
                if (f != null && f.isInLayout()) {
                    if (currentFragment == null && f instanceof FragmentEvents) {
                        currentFragment = (FragmentEvents) f;
                    }
                    if (details == null && f instanceof ItemDisplay) {
                        details = (ItemDisplay) f;
                    }
                }
            }
        }
    }

    /**
     * The fragments are created by now, so the panes are set up and the intent is handled here.
     */
    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        final boolean editorVisible = savedInstanceState != null && savedInstanceState.getBoolean(STATE_EDITOR_VISIBLE);
        if (details != null) {
            if (editorVisible) {
                details.showEditor(null, false);
            } else {
                details.hideEditor(null);
            }
        }
        if (editorVisible && !isDualPane()) {
            currentFragment.hide();
        } else {
            currentFragment.show(null);
        }
        // A recreated activity has handled its intent already.
        if (savedInstanceState == null) {
            handleIntent(getIntent());
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /**
     * The widget intents, and items shared from other apps.
     */
    private void handleIntent(final Intent intent) {
        final String action = intent.getAction();
        if (ACTION_NEW_ITEM.equals(action)) {
            onNewItemRequested(intent.getBooleanExtra("START_VOICE_RECOGNITION_EXTRA", false));
        } else if (Intent.ACTION_SEND.equals(action)) {
            openDetails(buildTaskFromIntent(intent), null, false);
        } else if (ACTION_TASKLIST_FROM_GLOBAL.equals(action)) {
            if (!intent.getBooleanExtra("KEEP_DETAILS_OPEN", false)) {
                closeEditor();
            }
        } else if (intent.hasExtra("ITEM_TO_EDIT_ID")) {
            onItemSelected(Long.valueOf(intent.getLongExtra("ITEM_TO_EDIT_ID", -1L)));
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_EDITOR_VISIBLE, details != null && details.isEditorVisible());
    }

    protected final boolean isDualPane() {
        return PreferenceSettings.isSplitPaneFullscreen(this);
    }

    /**
     * Saves the item being edited, then opens the given item, else the one with the id, else a new
     * one.
     */
    @SuppressWarnings("unchecked")
    protected final void openDetails(final BaseItem item, final Long id, final boolean speech) {
        if (details == null) {
            return;
        }
        if (details.isEditorVisible()) {
            details.onSaveRequested();
        }
        restoreDrawerState();
        details.openItem(this, Integer.valueOf(android.R.anim.fade_in), item, id, speech);
        if (!isDualPane()) {
            currentFragment.hide();
        }
        if (id != null) {
            currentFragment.selectTask(id);
        }
        supportInvalidateOptionsMenu();
    }

    @Override
    public void closeEditor() {
        if (details != null && details.isEditorVisible()) {
            details.hideEditor(null);
        }
        if (!currentFragment.isShown()) {
            currentFragment.show(Integer.valueOf(android.R.anim.fade_in));
        }
        currentFragment.refresh();
        supportInvalidateOptionsMenu();
    }

    @Override
    public void onBackPressed() {
        if (details != null && details.isEditorVisible()) {
            details.onSaveRequested();
            closeEditor();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public Integer getNewItemTitle() {
        return getTitleResource();
    }

    @Override
    public boolean isDetailsMode() {
        return details != null && details.isEditorVisible() && !isDualPane();
    }

    @Override
    public boolean canStartActionMode() {
        return !isDetailsMode() && !isDrawerOpen();
    }

    /**
     * The action mode may change or delete the open item, so the editor saves and closes first.
     */
    @Override
    public void onActionModeStarting() {
        if (details != null && details.isEditorVisible()) {
            details.onSaveRequested();
            closeEditor();
        }
    }

    @Override
    public void onItemSelected(final Long id) {
        openDetails(null, id, false);
    }

    @Override
    public void onNewItemRequested(final boolean speech) {
        openDetails(null, null, speech);
    }

    @Override
    public void onDetailsModeEntered() {
        supportInvalidateOptionsMenu();
    }

    @Override
    protected void onSearchIntent(final Intent intent, final String query) {
        final List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (final Fragment f : fragments) {
                if (f instanceof SearchListener && f.isAdded()) {
                    ((SearchListener) f).onSearchIntent(intent, query);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.menuid_new_generic || id == MENU_NEW_ITEM) {
            onNewItemRequested(false);
            return true;
        } else if (id == R.id.menuid_new_speech) {
            onNewItemRequested(true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
