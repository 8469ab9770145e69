/*
 * Edits one category in a form with a title field, a default-category checkbox and read-only
 * changed and created dates, using the editor lifecycle in TTDEditorFragment. The base class gets
 * the category from loadItem or newItem and then calls bindItem to fill the views. collectFormItem
 * copies item and overlays the form values, and save, delete and state saving all work on that
 * copy. Saving first rewrites the title so that no other category shares it under either a
 * localized or a unicode case-insensitive comparison, then writes only when something other than
 * the changed date differs. Deleting goes through a confirmation dialog whose positive answer
 * comes back to onDialogPositive.
 */
package com.solroria.taskstodo.ui.category;

import android.content.ContentUris;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.solroria.dialog.ALSDialogFragment;
import com.solroria.taskstodo.R;
import com.solroria.taskstodo.database.Category;
import com.solroria.taskstodo.database.CategoryCursor;
import com.solroria.taskstodo.database.TaskDatabase;
import com.solroria.taskstodo.database.TasksContentProvider;
import com.solroria.taskstodo.ui.common.EditorHost;
import com.solroria.taskstodo.ui.common.TTDEditorFragment;
import com.solroria.util.IdUtils;
import com.solroria.util.IoUtils;
import com.solroria.util.Logger;
import com.solroria.util.ScreenUtils;
import com.solroria.util.StringUtils;

import java.text.MessageFormat;
import java.util.Date;
import java.util.List;

public class CategoryEditorFragment extends TTDEditorFragment<Category> {

    /**
     * Protected, unlike the other views, and returned by getInputView, so the base class focuses
     * it and sends speech input started from showEditor into it.
     */
    protected EditText titleField;

    private TextView titleLabel;
    private ImageButton titleVoiceButton;
    private TextView isDefaultLabel;
    private CheckBox isDefaultCheckBox;
    private TextView changedLabel;
    private TextView changedValue;
    private TextView createdLabel;
    private TextView createdValue;


    @Override
    protected final Category loadItem(Context context, Long id) {
        // Queries the single-row content URI for this id, and readAll turns the returned rows into
        // Category objects.
        CategoryCursor cursor = new CategoryCursor(null, context.getContentResolver().query(
                ContentUris.withAppendedId(TasksContentProvider.CATEGORIES_URI, id), null, null, null, null));
        List<Category> categories = cursor.readAll();
        // A missing row yields null, which makes openItem fall back to newItem and open a blank
        // category.
        return categories.isEmpty() ? null : categories.get(0);
    }

    @Override
    protected final View getInputView() {
        return titleField;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.category_editor_fragment, container, false);

        titleLabel = (TextView) root.findViewById(R.id.EditCategory_Title);
        isDefaultLabel = (TextView) root.findViewById(R.id.EditCategory_IsDefault);
        changedLabel = (TextView) root.findViewById(R.id.Edit_Changed);
        createdLabel = (TextView) root.findViewById(R.id.Edit_Created);

        titleField = (EditText) root.findViewById(R.id.EditCategory_TitleField);
        titleVoiceButton = (ImageButton) root.findViewById(R.id.EditCategory_TitleVoice);
        // On extra-large layouts the label fits on one line beside the checkbox, so the one-line
        // text variant replaces the default.
        if (ScreenUtils.isXLargeLayout(getActivity())) {
            isDefaultLabel.setText(R.string.EditCategory_IsDefault_OneLine);
        }
        isDefaultCheckBox = (CheckBox) root.findViewById(R.id.EditCategory_IsDefaultField);
        changedValue = (TextView) root.findViewById(R.id.Edit_ChangedField);
        createdValue = (TextView) root.findViewById(R.id.Edit_CreatedField);

        // Registering the button lets the base class hide it when voice recognition is off and
        // route recognized text back into titleField by its view id.
        registerVoiceInput(titleVoiceButton, titleField, R.string.EditCategory_SpeechInputTitle);
        return root;
    }

    @Override
    protected final void setTextSizes(float smallTextSize, float mediumTextSize, float largeTextSize) {
        // The sizes come from the base class's onResume, already multiplied by the font-scale
        // preference: labels get the medium size, editable values the large one and the date rows
        // the small one.
        titleLabel.setTextSize(mediumTextSize);
        titleField.setTextSize(largeTextSize);
        isDefaultLabel.setTextSize(mediumTextSize);
        isDefaultCheckBox.setTextSize(largeTextSize);
        changedLabel.setTextSize(smallTextSize);
        changedValue.setTextSize(smallTextSize);
        createdLabel.setTextSize(smallTextSize);
        createdValue.setTextSize(smallTextSize);
    }


    @Override
    public final void showDialog(final int dialogId, Bundle args) {
        switch (dialogId) {
            case DIALOG_DELETE_CONFIRM: {
                //  Delete confirmation dialog
                final DialogFragmentDeleteCategory deleteDialog = new DialogFragmentDeleteCategory();
                deleteDialog.setTargetFragment(this, DIALOG_DELETE_CONFIRM);
                deleteDialog.setArgs(args);
                // The name in the confirmation is read from the form, so it reflects unsaved edits
                // to the title rather than the stored name.
                deleteDialog.putArg("CategoryName", collectFormItem().getName());
                deleteDialog.showForTarget();
                break;
            }
        }
    }

    @Override
    public final void onDialogPositive(ALSDialogFragment dialogFragment, int dialogId) {
        switch (dialogId) {
            case DIALOG_DELETE_CONFIRM:
                // The category handed over for deletion is the form copy of item, so it carries
                // item's ids together with the current form values.
                DialogFragmentDeleteCategory.deleteCategory(getActivity(), database, (EditorHost) getActivity(), collectFormItem());
                dialogFragment.dismiss();
                break;
            default:
                // Other dialog ids fall back to the base handler, which only dismisses the dialog.
                super.onDialogPositive(dialogFragment, dialogId);
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    //  Persistence
    //------------------------------------------------------------------------------------------------------------------

    @Override
    protected final void bindItem(Category category) {
        titleField.setText(category.getName());
        // The hint shows the unique default title that save would substitute for a blank field; if
        // another category already uses the plain default name, the hint shows that name followed
        // by " 1".
        titleField.setHint(newCategoryTitle());
        isDefaultCheckBox.setChecked(category.isDefaultCategory());
        changedValue.setText(category.getChangedText(getActivity()));
        createdValue.setText(category.getCreatedText(getActivity()));
    }

    @Override
    protected final Category getEditedItem() {
        return collectFormItem();
    }

    @Override
    protected final Category newItem() {
        return new Category();
    }

    @Override
    protected final boolean save() {
        // Null text is treated like blank text, and surrounding whitespace is trimmed before the
        // uniqueness check.
        String enteredTitle = titleField.getText() != null ? StringUtils.trim(titleField.getText().toString()) : null;
        if (StringUtils.isBlank(enteredTitle)) {
            titleField.setText(newCategoryTitle());      // An empty title gets a unique default title.
        } else {
            // A typed title is also made unique, so entering another category's name saves it with
            // a numeric suffix such as " 1".
            titleField.setText(makeUniqueTitle(enteredTitle));
        }

        final Category newCategory = collectFormItem();
        // A category that isPersisted rejects is treated as new: its ids and dates are cleared,
        // and the no-change check below is skipped, so it is always written.
        boolean isNewCategory = !TaskDatabase.isPersisted(newCategory);
        if (isNewCategory) {
            newCategory.clearIds();
            newCategory.clearDates();
        }
        //  Compare with the original changed date so that only the content counts.
        Date originalChangedDate = newCategory.getChanged();
        newCategory.setChanged(item.getChanged());
        boolean saved;
        // An existing category whose content matches item is not written; saved stays false and
        // the toast reports the category as unchanged.
        if (!isNewCategory && item.hasSameContent(newCategory)) {
            saved = false;
        } else {
            // The real changed date is restored before writing, so the value borrowed from item
            // for the comparison never reaches the database.
            newCategory.setChanged(originalChangedDate);
            saved = database.updateCategory(getActivity(), newCategory);
            if (saved) {
                // item becomes the written category, so later saves compare against the stored
                // state and cancel reports its name.
                item = newCategory;
            }
        }
        // The chosen string is a MessageFormat pattern, and its only argument is the category
        // name.
        Toast.makeText(getActivity(),
                MessageFormat.format(
                        getActivity().getString(saved ? R.string.EditCategory_CategorySaved : R.string.EditCategory_CategoryNotChanged),
                        newCategory.getName()),
                Toast.LENGTH_SHORT)
                .show();
        // An unchanged category counts as saved; a failed update leaves item unlike the form.
        return saved || item.hasSameContent(newCategory);
    }

    private String newCategoryTitle() {
        // The localized default name goes through the same uniqueness loop as typed titles.
        return makeUniqueTitle(getActivity().getString(R.string.EditCategory_NewCategory));
    }

    /**
     * Appends " 1", " 2" and so on to baseTitle until neither lookup finds another category with
     * that title; rows whose id equals item's id by IdUtils.areEqual are skipped. For example, if
     * other categories own "Home" and "Home 1", the loop tries "Home" and "Home 1" and returns
     * "Home 2". The suffix always goes onto baseTitle, never onto the previous attempt.
     */
    private String makeUniqueTitle(String baseTitle) {       // Makes category titles unique
        String title = baseTitle;
        int i = 0;
        boolean nameExists;
        do {
            //  Try first with localized, then with unicode collation
            boolean nameExistsLocalized = false;
            CategoryCursor categoryCursor = findByNameLocalized(title);
            // A null cursor, returned when the query failed, counts as no match.
            if (categoryCursor != null) {
                for (Category category : categoryCursor) {
                    if (!IdUtils.areEqual(category.getId(), item.getId())) {
                        nameExistsLocalized = true;
                        break;
                    }
                }
            }
            // Each cursor is closed before the next query or the next pass of the loop.
            IoUtils.closeQuietly(categoryCursor);

            boolean nameExistsUnicode = false;
            // The unicode lookup runs only when the localized one found nothing, because one match
            // is enough to move on to the next suffix.
            if (!nameExistsLocalized) {
                categoryCursor = findByNameUnicode(title);
                if (categoryCursor != null) {
                    for (Category category : categoryCursor) {
                        if (!IdUtils.areEqual(category.getId(), item.getId())) {
                            nameExistsUnicode = true;
                            break;
                        }
                    }
                }
                IoUtils.closeQuietly(categoryCursor);
            }

            nameExists = nameExistsLocalized || nameExistsUnicode;
            if (nameExists) {
                title = baseTitle + " " + ++i;
            }
        } while (nameExists);
        return title;
    }

    private CategoryCursor findByNameLocalized(String categoryName) {
        CategoryCursor cursor;
        try {
            // The name is passed as a bound argument and compared case-insensitively through
            // UPPER. A null name switches to an IS NULL test, because an = comparison with null
            // matches no row.
            StringBuilder sql = new StringBuilder("SELECT * FROM T_CATEGORY WHERE ")
                    .append(categoryName == null ? " A_NAME is null " : " UPPER(A_NAME) = UPPER(?) collate localized")
                    ;
            cursor = new CategoryCursor(database, TaskDatabase.rawQuery(sql.toString(), categoryName == null ? null : new String[] {"" + categoryName}));
        } catch (Exception e) {
            Logger.error(e);
            cursor = null;
        }
        return cursor;
    }

    private CategoryCursor findByNameUnicode(String categoryName) {
        CategoryCursor cursor;
        try {
            StringBuilder sql = new StringBuilder("SELECT * FROM T_CATEGORY WHERE ")
                    .append(categoryName == null ? " A_NAME is null " : " UPPER(A_NAME) = UPPER(?) collate unicode")
                    ;
            cursor = new CategoryCursor(database, TaskDatabase.rawQuery(sql.toString(), categoryName == null ? null : new String[] {"" + categoryName}));
        } catch (Exception e) {
            Logger.error(e);
            cursor = null;
        }
        return cursor;
    }


    @Override
    public final void cancel() {
        // The base cancel closes the editor. The toast names item, the last loaded or saved state,
        // not the title typed into the form.
        super.cancel();

        Toast.makeText(getActivity(),
                MessageFormat.format(getActivity().getString(R.string.EditCategory_CategoryCanceled), item.getName()),
                Toast.LENGTH_SHORT)
                .show();
    }

    private Category collectFormItem() {
        // Working on a copy leaves item unchanged as the reference that save compares with and
        // cancel reports.
        final Category editCategory = item.copy();
        // The name is only trimmed here, and a blank field stays blank; only save replaces the
        // field's title with a unique one.
        editCategory.setName(StringUtils.trim(titleField.getText().toString()));
        editCategory.setDefaultCategory(isDefaultCheckBox.isChecked());
        return editCategory;
    }
}
