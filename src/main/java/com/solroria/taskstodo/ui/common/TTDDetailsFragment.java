/*
 * Shows and hides the editor area of a details fragment. The split-pane preferences decide whether
 * the whole fragment or only the editor disappears. editorVisible is kept in step with these
 * changes, and TTDEditorFragment uses it for its menu and focus logic. Every change invalidates
 * the options menu so that it is rebuilt for the new state.
 */
package com.solroria.taskstodo.ui.common;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.solroria.dialog.DialogListener;
import com.solroria.taskstodo.R;
import com.solroria.taskstodo.database.BaseItem;
import com.solroria.taskstodo.preferences.PreferenceSettings;
import com.solroria.util.ScreenUtils;

/**
 * Base class for the all TaskTodo entity fragments.
 */

public abstract class TTDDetailsFragment<ItemType extends BaseItem<ItemType>>
        extends SherlockFragment
        implements DialogListener,
                   ItemDisplay<ItemType> {

    /**
     * Package-private so that TTDEditorFragment reads it directly; only showEditor and hideEditor
     * change it.
     */
    boolean editorVisible = false;

    protected final void finishEditing() {
        EditorHost editorHost = (EditorHost) getActivity();
        // A detached fragment has no activity, and then nothing is closed.
        if (editorHost != null)
            editorHost.closeEditor();
    }

    @Override
    public final boolean isEditorVisible() {
        return editorVisible;
    }

    @Override
    public final void hideEditor(Integer animationId) {
        // Call this only while the fragment's view exists, because getView returns null outside
        // that span.
        View fragmentView = getView();
        View editor = fragmentView.findViewById(R.id.Editor);
        if (animationId != null) {
            Animation animation = AnimationUtils.loadAnimation(getActivity(), animationId);
            editor.startAnimation(animation);
        }

        // Outside split-pane fullscreen, or in fullscreen set to hide when only the master shows,
        // the whole fragment disappears; otherwise the fragment stays as an empty pane with only
        // the editor hidden.
        if (!PreferenceSettings.isSplitPaneFullscreen(getActivity()) || PreferenceSettings.isSplitPaneFullscreenIfMasterOnly(getActivity())) {
            fragmentView.setVisibility(View.GONE);
        } else {
            editor.setVisibility(View.GONE);
            fragmentView.setVisibility(View.VISIBLE);
        }
        //  Left padding only in split-pane fullscreen mode
        int padding = (int)((PreferenceSettings.isSplitPaneFullscreen(getActivity()) ? 1 : 0 ) * ScreenUtils.getDensity(getActivity()));
        fragmentView.findViewById(R.id.details).setPadding(padding, 0, 0, 0);

        editorVisible = false;

        ((SherlockFragmentActivity)getActivity()).supportInvalidateOptionsMenu();
    }

    @Override
    public void showEditor(Integer animationId, boolean isSpeechInput) {
        View fragmentView = getView();
        View editor = fragmentView.findViewById(R.id.Editor);
        // The fragment view is made visible first, because hideEditor may have hidden it entirely.
        fragmentView.setVisibility(View.VISIBLE);
        editor.setVisibility(View.VISIBLE);

        //  Left padding only in split-pane fullscreen mode
        int padding = (int)((PreferenceSettings.isSplitPaneFullscreen(getActivity()) ? 1 : 0 ) * ScreenUtils.getDensity(getActivity()));
        fragmentView.findViewById(R.id.details).setPadding(padding, 0, 0, 0);

        if (animationId != null)  {
            Animation animation = AnimationUtils.loadAnimation(getActivity(), animationId);
            editor.startAnimation(animation);
        }

        editorVisible = true;

        ((SherlockFragmentActivity)getActivity()).supportInvalidateOptionsMenu();
    }

    @Override
    public abstract void openItem(Context context, Integer animationId, ItemType t, Long itemId, boolean isSpeechInput);

}
