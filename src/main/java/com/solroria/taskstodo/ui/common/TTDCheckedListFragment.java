package com.solroria.taskstodo.ui.common;

import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.solroria.dialog.ALSDialogFragment;
import com.solroria.dialog.DialogListener;
import com.solroria.taskstodo.database.BaseItem;
import com.solroria.widget.VisibilityChangedCallbackLinearLayout;

/**
 * List fragment with a checked row, the master pane defaults and the dialog answers: the positive
 * answer of a dialog arrives in onDialogResult.
 */
public abstract class TTDCheckedListFragment<ItemType extends BaseItem<ItemType>> extends SherlockListFragment
        implements DialogListener {

    /**
     * False after hide() until show().
     */
    private boolean shown = true;

    public abstract void refreshState();

    public abstract void suspendActionMode();

    public abstract void onDialogResult(ALSDialogFragment sender, int requestCode);

    public abstract void onDialogNeutral(ALSDialogFragment sender, int requestCode);

    public abstract void onDialogCancelled(ALSDialogFragment sender);

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (view instanceof VisibilityChangedCallbackLinearLayout && this instanceof VisibilityChangedCallbackLinearLayout.VisibilityListener) {
            ((VisibilityChangedCallbackLinearLayout) view).setVisibilityListener((VisibilityChangedCallbackLinearLayout.VisibilityListener) this);
        }
    }

    /**
     * The pager marks its other pages with a false user-visible hint; their action mode is
     * suspended.
     */
    @Override
    public void setUserVisibleHint(final boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (getView() != null && getActivity() != null) {
            refreshState();
        }
    }

    public boolean isPaneHidden() {
        return !shown || !getUserVisibleHint();
    }

    /**
     * Checks the row with the given id and scrolls to it; nothing happens when no row has it.
     */
    public final void selectItemById(final Long id) {
        final ListAdapter adapter = getListAdapter();
        if (id != null && adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                if (adapter.getItemId(i) == id.longValue()) {
                    selectItemAtPosition(Integer.valueOf(i));
                    return;
                }
            }
        }
    }

    /**
     * Checks the row at the position, or the last row when the list has become shorter.
     */
    public final void selectItemAtPosition(final Integer position) {
        final ListView listView = getListView();
        final int pos = Math.min(position.intValue(), listView.getCount() - 1);
        if (pos >= 0) {
            listView.setItemChecked(pos, true);
            listView.setSelection(pos);
        }
    }

    // FragmentEvents defaults, for a list that is itself the master pane

    public void show(final Integer animationId) {
        shown = true;
        getView().setVisibility(View.VISIBLE);
        if (animationId != null) {
            getView().startAnimation(AnimationUtils.loadAnimation(getActivity(), animationId.intValue()));
        }
    }

    public void hide() {
        shown = false;
        getView().setVisibility(View.GONE);
    }

    public boolean isShown() {
        return shown;
    }

    public void selectTask(final Long taskId) {
        selectItemById(taskId);
    }

    /**
     * Unchecks the row if it is the checked one (single choice only).
     */
    public void deselectTask(final Long taskId) {
        final ListView listView = getListView();
        final int pos = listView.getCheckedItemPosition();
        if (taskId != null && pos != ListView.INVALID_POSITION && listView.getItemIdAtPosition(pos) == taskId.longValue()) {
            listView.setItemChecked(pos, false);
        }
    }

    public void onDrawerOpened() {
        suspendActionMode();
    }

    public void onDrawerClosed() {
        refreshState();
    }

    // DialogListener: the answers of the dialogs this fragment is the target of

    @Override
    public void onDialogPositive(final ALSDialogFragment dialog, final int requestCode) {
        onDialogResult(dialog, requestCode);
    }

    @Override
    public void onDialogNegative(final ALSDialogFragment dialog, final int requestCode) {
        dialog.dismiss();
    }

    @Override
    public void onDialogNeutral(final ALSDialogFragment dialog) {
        onDialogNeutral(dialog, dialog.getTargetRequestCode());
    }

    @Override
    public void onDialogDismissed() {
    }

    @Override
    public void onDialogCancelled() {
    }
}
