/*
 * Lists categories from the task database in a multi-choice or single-choice dialog and maps
 * between list positions, category names and ids. Both constructors load categories with creation
 * allowed and reserve position 0 for the no-category choice. positionOf matches that choice by
 * null or by its localized label. One enabled flag covers every row: setItemsEnabled stores it,
 * bindView applies it to each row's text, and isEnabled and areAllItemsEnabled report it.
 */
package com.solroria.taskstodo.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import com.solroria.taskstodo.R;
import com.solroria.taskstodo.database.Category;
import com.solroria.taskstodo.database.TaskDatabase;
import com.solroria.util.IoUtils;

/**
 * Adapter for choosing categories.
 */
public final class CategoryAdapter extends ChoiceArrayAdapter {

	/**
	 * When true, lookups by name skip index 0 and map null to it.
	 */
	private boolean includeNoCategory = false;
	private boolean enabled = true;

	@Override
	protected final View bindView(View view, final ViewGroup parent, final int position, final Object itemObject) {
		final Category category = (Category) itemObject;
		final CheckedTextView text1 = (CheckedTextView) view.findViewById(android.R.id.text1);
		if (text1 != null) {
			text1.setText(category.getName());
			text1.setEnabled(enabled);
		}
		return view;
	}

	@Override
	public final int getPosition(Object item) {
		return (positionOf((Category) item));
	}

	public CategoryAdapter(Context context) {
		super(context, android.R.layout.select_dialog_multichoice, loadCategories(context, true));
		includeNoCategory = true;
	}

	/**
	 * The byte argument only selects this overload, which uses the single-choice row layout.
	 */
	public CategoryAdapter(Context context, byte dummy) {
		super(context, android.R.layout.select_dialog_singlechoice, loadCategories(context, true));
		includeNoCategory = true;
	}

	/** Enables or disables the entries. */
	public final void setItemsEnabled(boolean enabled) {
		this.enabled = enabled;
		// Rebinds the visible rows so their text views pick up the new enabled state.
		notifyDataSetChanged();
	}

	@Override
	public final boolean areAllItemsEnabled() {
		return enabled;
	}

	@Override
	public final boolean isEnabled(int position) {
		return enabled;
	}

	public static Category[] loadCategories(final Context context, final boolean allowCreate) {
		Category[] result = null;
		final TaskDatabase taskDatabase = TaskDatabase.getInstance(context);
		try {
			result = taskDatabase.getCategories(context, allowCreate);
		} finally {
			// The database handle is closed even when the query throws; the exception still
			// reaches the caller.
			IoUtils.closeQuietly(taskDatabase);
		}
		return result;
	}

	@Override
	public final boolean hasStableIds() {
		return true;
	}

	@Override
	public final long getItemId(final int position) {
		// Returns -1 for a null item, for an item without an id, and for a position past the end.
		long result = -1;
		try {
			final Category item = (Category) getItem(position);
			if (item == null) {
				result = -1;
			} else {
				Long itemId = item.getId();
				result = itemId == null ? -1 : itemId.longValue();
			}
		} catch (IndexOutOfBoundsException e) {
		}
		return result;
	}

	public final int positionOf(Category category) {
		return positionOf(category == null ? null : category.getName());
	}

	public final int positionOf(String categoryName) {
		int result = -1;
		if (includeNoCategory && (categoryName == null || getContext().getString(R.string.CategoryButton_NoCategory).equals(categoryName))) {
			result = 0;
		} else {
			if (categoryName != null) {
				int startIndex = includeNoCategory ? 1 : 0;
				// Compares names exactly, in list order. The first match wins when names repeat,
				// and -1 means no match.
				for (int i = startIndex; i < getCount(); i++) {
					if (categoryName.equals(((Category) getItem(i)).getName())) {
						result = i;
						break;
					}
				}
			}
		}
		return result;
	}

}
