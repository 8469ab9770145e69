/*
 * Generic editor lifecycle shared by the entity editors. openItem picks or loads the item,
 * showEditor reveals the form and may start speech input, and restoreState binds either a saved
 * edit or item through the subclass's bindItem. item holds the last loaded or saved state while
 * the form holds edits; subclasses supply loadItem, newItem, bindItem, getEditedItem, save and the
 * views. While the editor is visible the options menu offers Save, Cancel, Delete and New task,
 * and Save closes the editor only when save returns true. Speech results come back through
 * onActivityResult and go to the registered text field whose id is encoded in the request code.
 */
package com.solroria.taskstodo.ui.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.solroria.dialog.ALSDialogFragment;
import com.solroria.errorreport.CrashReporter;
import com.solroria.speech.SpeechInput;
import com.solroria.taskstodo.R;
import com.solroria.taskstodo.database.BaseItem;
import com.solroria.taskstodo.database.TaskDatabase;
import com.solroria.taskstodo.preferences.PreferenceSettings;
import com.solroria.util.Logger;
import com.solroria.util.StringUtils;
import com.solroria.util.VersionUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Base class for the all TaskTodo entity editors fragments.
 */
public abstract class TTDEditorFragment<ItemType extends BaseItem<ItemType>>
        extends TTDDetailsFragment<ItemType> {

    /**
     * The item ids also serve as default order values; onCreateOptionsMenu swaps the values for
     * Save and Delete on Honeycomb and later.
     */
    private static final int MENU_GROUP_EDITOR = 200;
    private static final int MENU_SAVE = 201;
    private static final int MENU_CANCEL = 202;
    private static final int MENU_DELETE = 203;
    private static final int MENU_NEW_TASK = 241;

    protected static final int DIALOG_DELETE_CONFIRM = 7;

    /**
     * Flag bit 0x1000 that marks a request code as speech input; the lower bits carry the target
     * view's id masked to 16 bits.
     */
    private static final int RC_SPEECH_INPUT = (1 << 12);

    private static boolean isNewItem(BaseItem<?> t) {
        // An item counts as new when it exists but has no id yet; null is never new.
        return t != null && t.getId() == null;
    }

    protected final void registerVoiceInput(View voiceButton, final TextView voiceTextView, final int speechPromptRes) {
        // onResume uses these sets to show or hide the buttons, and onActivityResult uses them to
        // find the field for a result.
        voiceButtons.add(voiceButton);
        voiceTextFields.add(voiceTextView);
        voiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For example, a field whose id masks to 0x0203 produces the request code 0x1203.
                SpeechInput.startSpeech(TTDEditorFragment.this, getActivity(),
                        speechPromptRes,
                        RC_SPEECH_INPUT | (voiceTextView.getId() & 0xffff));
            }
        });
    }

    private final Set<View> voiceButtons = new HashSet<View>();
    private final Set<TextView> voiceTextFields = new HashSet<TextView>();

    protected final void bindButton(Button addButton, final int animationId) {
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // editorVisible is passed as the speech flag, so a click starts speech input only
                // when the editor was already showing.
                showEditor(animationId, editorVisible);
            }
        });
    }

    @Override
    public final void openItem(Context context, Integer animationId, ItemType t, Long itemId, boolean isSpeechInput) {
        // A passed item takes priority, an id alone is loaded through the subclass, and with
        // neither, or a failed load, a blank item is edited.
        if (t == null && itemId != null)
            t = loadItem(context, itemId);
        if (t != null)
            item = t;
        else
            item = newItem();
        showEditor(animationId, isSpeechInput);
        // Null state makes restoreState focus the input and bind item, replacing whatever the form
        // still held from the previous item.
        restoreState(null);
    }

    @Override
    public final void showEditor(Integer animationId, boolean isSpeechInput) {
        super.showEditor(animationId, isSpeechInput);      //  Sets editorVisible to true
        // speechRequested is true only while startSpeech runs; the result goes to getInputView,
        // and the prompt is the task-title string in every subclass.
        speechRequested = isSpeechInput;
        if (speechRequested) {
            SpeechInput.startSpeech(this, getActivity(),
                    R.string.EditTask_SpeechInputTitle,
                    RC_SPEECH_INPUT | (getInputView().getId() & 0xffff));
            speechRequested = false;
        }
    }

    protected boolean speechRequested = false;
    protected boolean speechResultOk = false;
    protected TaskDatabase database = null;
    /**
     * Initialized through the subclass's newItem, so item holds a blank entity until openItem or
     * restored state replaces it.
     */
    protected ItemType item = newItem();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        try {
            CrashReporter.sendReport(getActivity());
            super.onActivityCreated(savedInstanceState);

            database = TaskDatabase.getInstance(getActivity());
            // Without this call the fragment's onCreateOptionsMenu below is never invoked.
            setHasOptionsMenu(true);
            restoreState(savedInstanceState);
        }
        catch (Throwable e) {
            // Any failure during setup is saved as a crash report, and the editor is closed rather
            // than left half-initialized.
            CrashReporter.saveReport(getActivity(), e);
            finishEditing();
        }
    }

    protected abstract ItemType loadItem(Context context, Long itemId);


    private void restoreState(Bundle state) {
        ItemType itemToBind = null;
        if (state != null) {
            // item gets back the original from before recreation so that save still compares
            // against it; the edited copy only refills the form.
            item = (ItemType) state.getSerializable("com.solroria.taskstodo.ORIGINAL_ITEM");
            itemToBind = (ItemType) state.getSerializable("com.solroria.taskstodo.EDITED_ITEM");
        } else {
            focusInput();
        }
        // Without a saved edit, the form shows item itself.
        bindItem(itemToBind != null ? itemToBind : item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("com.solroria.taskstodo.ORIGINAL_ITEM", item);
        // getEditedItem captures the form, so unsaved edits survive recreation of the fragment.
        outState.putSerializable("com.solroria.taskstodo.EDITED_ITEM", getEditedItem());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        if (editorVisible
                &&  !(getActivity() instanceof ListCallbacks && ((ListCallbacks)getActivity()).isMenuSuppressed())
           )
        {
            // Each findItem check keeps an item from being added twice when the menu is rebuilt
            // over existing items.
            if (menu.findItem(MENU_SAVE) == null)
                menu.add(MENU_GROUP_EDITOR, MENU_SAVE,
                        VersionUtils.isHoneycombOrLater() ? MENU_DELETE : MENU_SAVE,
                        R.string.save).setIcon(R.drawable.ic_action_accept).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (menu.findItem(MENU_CANCEL) == null)
                menu.add(MENU_GROUP_EDITOR, MENU_CANCEL, MENU_CANCEL, android.R.string.cancel).setIcon(R.drawable.ic_action_cancel).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            // Delete is offered only for items that already have an id and only when the subclass
            // allows deletion.
            if (menu.findItem(MENU_DELETE) == null && !isNewItem(item) && isDeletable())
                menu.add(MENU_GROUP_EDITOR, MENU_DELETE,
                        VersionUtils.isHoneycombOrLater() ? MENU_SAVE : MENU_DELETE,
                        R.string.delete).setIcon(R.drawable.ic_action_discard).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            if (menu.findItem(MENU_NEW_TASK) == null)
                menu.add(MENU_GROUP_EDITOR, MENU_NEW_TASK, MENU_NEW_TASK, R.string.TaskList_NewTask).setIcon(R.drawable.ic_action_new).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }

    public boolean isDeletable() {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = true;
        switch (item.getItemId()) {
            case MENU_SAVE:
                // The editor stays open with the user's edits when save stores nothing.
                if (save())
                    finishEditing();
                break;
            case MENU_CANCEL:
                cancel();
                break;
            case MENU_DELETE:
                showDialog(DIALOG_DELETE_CONFIRM, null);
                break;
            default:
                processed = super.onOptionsItemSelected(item);
                break;
        }
        return processed;
    }

    abstract protected void bindItem(ItemType t);
    abstract protected boolean save();
    abstract protected ItemType getEditedItem();
    abstract protected ItemType newItem();

    abstract protected View getInputView();

    public final void hideKeyboard(View view) {
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public final boolean onSaveRequested() {
        return save();
    }

    public void cancel() {
        finishEditing();
    }

    @Override
    public void onResume () {
        super.onResume();
        final boolean visible = PreferenceSettings.isVoiceRecognitionEnabled(getActivity());
        for (View view : voiceButtons)
            view.setVisibility(visible ? View.VISIBLE : View.GONE);

        //  Set font size preference values
        float textSizeFontScale = PreferenceSettings.getFontScale(getActivity());
        // The base sizes 11, 14 and 18 are scaled by the preference; a scale of 1.5 gives 16.5, 21
        // and 27.
        setTextSizes(11f * textSizeFontScale, 14f * textSizeFontScale, 18f * textSizeFontScale);    // Main view labels

        // After returning from the recognizer, speechResultOk is still true here, so focusInput
        // does not raise the keyboard over the new text; the flag is cleared right after.
        focusInput();
        speechResultOk = false;
    }

    protected abstract void setTextSizes(float smallTextSize, float mediumTextSize, float largeTextSize);

    public abstract void showDialog(int dialogID, Bundle data);

    private void focusInput() {
        // Only a visible editor showing a new item takes focus and, unless speech is pending or
        // has just returned, raises the soft keyboard; every other case hides the keyboard.
        boolean focusInput = editorVisible && isNewItem(item);
        if (focusInput) {
            if (!getInputView().hasFocus())
                getInputView().requestFocus();
            if (getActivity() != null)  {
                if (editorVisible && !speechRequested && !speechResultOk) {
                    View input = getInputView();
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
                }
            } else  {
                // The new Throwable records the stack of the call that found no activity.
                Logger.warn("Null activity", new Throwable());
            }
        } else {
            if (editorVisible && getActivity() == null) {
                Logger.warn("Null activity", new Throwable());
            } else {
                hideKeyboard(getInputView());
            }
        }
    }

    @Override
    public void startActivityForResult(Intent i, int requestCode) {
        //  Only start activities while attached
        if (isAdded())
            super.startActivityForResult(i, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // Any OK result, speech or not, sets speechResultOk so that the next focusInput in
            // onResume leaves the keyboard down.
            speechResultOk = true;
        }
        if (resultCode == Activity.RESULT_OK
                && (requestCode & RC_SPEECH_INPUT) != 0) {
            // The recognizer lists its matches best first, and only the first one is used.
            ArrayList<String> speechResult = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            String speechTitle = speechResult.get(0);
            TextView voiceInput = null;
            for (TextView view : voiceTextFields) {
                // Clearing the flag bit leaves the masked id that registerVoiceInput or showEditor
                // put into the request code.
                if ((view.getId() & 0xffff) == (requestCode & ~RC_SPEECH_INPUT)) {
                    voiceInput = view;
                    break;
                }
            }
            if (voiceInput != null) {
                // The selection bounds may be reversed, so min and max give the range to replace;
                // with no selection both equal the cursor position and the text is simply
                // inserted.
                int minpos = Math.min(voiceInput.getSelectionStart(), voiceInput.getSelectionEnd());
                int maxpos = Math.max(voiceInput.getSelectionStart(), voiceInput.getSelectionEnd());
                // Only text inserted at the very start of the field goes through capitalize.
                if (minpos == 0)
                    speechTitle = StringUtils.capitalize(speechTitle);
                voiceInput.getEditableText().replace(minpos, maxpos, speechTitle, 0, speechTitle.length());
                if (voiceInput instanceof EditText)
                    ((EditText) voiceInput).setSelection(minpos, speechTitle.length() + minpos);
            } else {
                super.onActivityResult(requestCode, resultCode, data);      // No matching text field
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDialogPositive(ALSDialogFragment dialogFragment, int dialogId) {
        // Dismissing is the default answer; subclasses override this to act on a dialog before
        // dismissing it.
        dialogFragment.dismiss();
    }

    @Override
    public void onDialogNegative(ALSDialogFragment dialogFragment, int dialogId) {
        dialogFragment.dismiss();
    }

    @Override
    public final void onDialogNeutral(ALSDialogFragment dialogFragment) {
        dialogFragment.dismiss();
    }

    @Override
    public final void onDialogCancelled() {
    }

    @Override
    public final void onDialogDismissed() {
    }

}
