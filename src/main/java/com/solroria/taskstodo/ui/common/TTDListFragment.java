/*
 * Abstract list fragment that shows rows from a cursor loader (id 0) through the subclass's
 * CursorAdapter and lets the user check several rows in an action mode to delete them.
 * actionModeState holds a three-state machine. A long press starts the action mode, and an emptied
 * selection or details mode finishes it. Hiding the view suspends it, keeping the checked rows
 * until refreshState shows it again. Search intents store the query and restart the loader;
 * onLoadFinished swaps in the new cursor and, on platforms that do not restore list selection
 * themselves, reselects the previous row by id or position on a later handler turn. The hosting
 * activity is cast to ListFragmentHost throughout and supplies the new-item title, details mode
 * and permission to start the action mode.
 */
package com.solroria.taskstodo.ui.common;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.solroria.dialog.ALSDialogFragment;
import com.solroria.dialog.ALSDialogFragmentMessage;
import com.solroria.taskstodo.R;
import com.solroria.taskstodo.database.BaseItem;
import com.solroria.taskstodo.preferences.PreferenceSettings;
import com.solroria.taskstodo.search.SearchListener;
import com.solroria.util.IntentUtils;
import com.solroria.util.Logger;
import com.solroria.util.VersionUtils;
import com.solroria.widget.VisibilityChangedCallbackLinearLayout;

import java.text.MessageFormat;

public abstract class TTDListFragment<ItemType extends BaseItem<ItemType>> extends TTDCheckedListFragment<ItemType>
		implements LoaderManager.LoaderCallbacks, AdapterView.OnItemLongClickListener, SearchListener, FragmentEvents,
		VisibilityChangedCallbackLinearLayout.VisibilityListener {

	/**
	 * Created in onActivityCreated when a list exists. It is used to post the fast-scroll hiding
	 * and the reselection after a load.
	 */
	protected Handler handler = null;
	/**
	 * Search text from the last onSearchIntent, exposed through getQuery.
	 */
	protected String query = null;
	protected Intent searchIntent = null;
	/**
	 * Search intent whose suggestion id is still waiting to be selected. onLoadFinished consumes
	 * it once, and only when no row is checked.
	 */
	protected Intent pendingSearchIntent = null;

	/**
	 * INACTIVE means no selection mode and ACTIVE means the action mode is running. SUSPENDED
	 * means the action mode was closed while the view was hidden, but the checked rows are kept so
	 * it can be restarted.
	 */
	private static final int ACTIONMODE_INACTIVE = 0;
	private static final int ACTIONMODE_ACTIVE = 1;
	private static final int ACTIONMODE_SUSPENDED = 2;

	protected int actionModeState = ACTIONMODE_INACTIVE;
	/**
	 * Non-null only while an action mode is shown; onDestroyActionMode sets it back to null.
	 */
	protected ActionMode actionMode;
	private ListView listView;

	/**
	 * Deletes the rows with the given ids and returns how many were deleted. A result above 0 ends
	 * the action mode and shows the deleted-count toast.
	 */
	protected abstract int deleteCheckedItems(long[] ids);
	protected abstract CursorAdapter createAdapter();

	private View newTextButton;
	private View speechButton;

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		newTextButton = view.findViewById(R.id.NewButtonText);
		speechButton = view.findViewById(R.id.NewButtonSpeech);
		
		if (newTextButton != null) {
			newTextButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					onNewRequested(false);
				}
			});
			// Without a new-item title from the host there is nothing to create, so the button is
			// hidden. The speech button additionally needs voice recognition to be enabled.
			if (((ListFragmentHost) getActivity()).getNewItemTitle() == null) {
				newTextButton.setVisibility(View.GONE);
			}
		}
		if (speechButton != null) {
			speechButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					onNewRequested(true);
				}
			});
			if (((ListFragmentHost) getActivity()).getNewItemTitle() == null || !PreferenceSettings.isVoiceRecognitionEnabled(getActivity())) {
				speechButton.setVisibility(View.GONE);
			}
		}

		// The adapter is set before the list is configured; getCursorAdapter casts it back to
		// CursorAdapter.
		this.setListAdapter(createAdapter());

		listView = getListView();
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setOnItemLongClickListener(this);
		listView.setFastScrollEnabled(true);
		
		// From KitKat on, the fast-scroll thumb is forced visible while scrolling and hidden again
		// 1500 ms after the list goes idle.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				
				protected AbsListView currentListView;
				
				private final Runnable hideFastScroll = new Runnable() {
					@SuppressLint("NewApi")
					@Override
					public void run() {
						// Clears the list reference after hiding, so a repeated run does nothing.
						if (currentListView != null) {
							currentListView.setFastScrollAlwaysVisible(false);
							currentListView = null;
						}
					}
				};
				
				@SuppressLint("NewApi")
				@Override
				public void onScrollStateChanged(final AbsListView listView, final int scrollState) {
					if (scrollState != SCROLL_STATE_IDLE) {
						listView.setFastScrollAlwaysVisible(true);
						// Cancels a pending hide so the thumb does not vanish mid-scroll.
						handler.removeCallbacks(hideFastScroll);
					} else {
						currentListView = listView;
						handler.postDelayed(hideFastScroll, 1500);
					}
				}
				
				@Override
				public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount,
						final int totalItemCount) {
					// nothing
				}
			});
		}
		
	}
	
	@Override
    public final void onStateChanged() {
		refreshState();
	}

	@Override
	public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		if (listView != null) {
			// The first long press starts the mode with only this row checked. Later long presses
			// toggle the row and let updateActionMode start or end the mode.
			if (actionModeState == ACTIONMODE_INACTIVE) {
				listView.clearChoices();
				listView.setItemChecked(position, true);
				startActionMode();
			} else {
				listView.setItemChecked(position, !listView.isItemChecked(position));
				updateActionMode();
			}
			// Returning true consumes the long press, so no ordinary click follows.
			return true;
		}
		return false;
	}

	@Override
	public void onListItemClick(final ListView listView, final View v, final int position, final long id) {
		super.onListItemClick(listView, v, position, id);
		// In action mode the list uses multiple choice, so the click has already toggled the row's
		// check; only the mode needs refreshing.
		if (actionModeState == ACTIONMODE_INACTIVE) {
			// Не был в режиме редактирования, перейти к редактированию задачи
			((ListFragmentHost) getActivity()).onItemSelected(Long.valueOf(id));
		} else {
			// Был в режиме редактирования, просто изменить статус
			updateActionMode();
		}
	}

	protected final int getCheckedCount() {
		int nCount = 0;

		if (listView != null) {
			// Honeycomb and later count checks directly. Older platforms count the ids of checked
			// rows, which CursorAdapter supplies because its ids are stable.
			if (VersionUtils.isHoneycombOrLater()) {
				nCount = listView.getCheckedItemCount();
			} else {
				nCount = listView.getCheckedItemIds().length;
			}
		}

		return nCount;
	}

	private void updateActionMode() {
		// Example: in active mode with one row checked, unchecking it gives a count of 0 and
		// finishes the mode. Checking a row while inactive, with no mode shown, starts one.
		boolean bHasAny = (getCheckedCount() > 0);

		if (bHasAny && actionModeState != ACTIONMODE_ACTIVE && actionMode == null) {
			startActionMode();
		} else if (!bHasAny && actionModeState != ACTIONMODE_INACTIVE) {
			finishActionMode();
		}

		if (actionMode != null) {
			// Если изменилось состояние выбора - вызвать для приведения меню в соответствие
			actionMode.invalidate();
		}
	}
	
	public final boolean isActionMode() { return actionModeState != ACTIONMODE_INACTIVE; }

	private void startActionMode() {
		// A mode restored as active has no action mode shown yet, so it is started too.
		if (actionModeState != ACTIONMODE_ACTIVE || actionMode == null) {
			// The host can refuse; the state and actionMode then stay unchanged.
			if (((ListFragmentHost) getActivity()).canStartActionMode()) {
				((ListFragmentHost) getActivity()).onActionModeStarting();
				actionModeState = ACTIONMODE_ACTIVE;
				actionMode = ((SherlockFragmentActivity)getActivity()).startActionMode(new ActionModeCallback());
			}
		}
	}

	public final void finishActionMode() {
		if (actionModeState != ACTIONMODE_INACTIVE) {
			// The state becomes INACTIVE before finish, so onDestroyActionMode sees no suspension,
			// clears the checks and restores single choice.
			actionModeState = ACTIONMODE_INACTIVE;
			if (actionMode != null) {
				actionMode.finish();
			}
		}
	}

	@Override
	public final void suspendActionMode() {
		if (actionModeState != ACTIONMODE_INACTIVE) {
			// SUSPENDED is set before finish, so onDestroyActionMode keeps the checked rows and
			// multiple choice for a later restart.
			actionModeState = ACTIONMODE_SUSPENDED;
			if (actionMode != null) {
				actionMode.finish();
			}
		}
	}

	@Override
	public final void onViewShown() {
		// nothing
	}
	
	@Override
	public final void onViewHidden() {
		// nothing
	}
	
	/**
	 * Hooks let subclasses add, handle and update their own action mode items; the default handler
	 * reports nothing handled.
	 */
	public void onCreateActionMenu(final ActionMode mode, final com.actionbarsherlock.view.Menu menu) {
	}

	public boolean onContextItemSelected(final ActionMode mode, final MenuItem item) {
		return false;
	}

	public void onPrepareActionMenu(final ActionMode mode, final com.actionbarsherlock.view.Menu menu) {
	}

	@Override
	public void onDialogResult(final ALSDialogFragment sender, final int msgId) {
		switch (msgId) {
		// 7 is the request code given to the delete dialog in onActionItemClicked. The toast shows
		// only when deleteCheckedItems returns more than 0.
		case 7: { // confirmation for deleting the selected items
			sender.dismiss();
			// Ids are taken from the rows checked when the user confirms. With no list, nothing is
			// deleted and the count is 0.
			final int nCount = (listView == null) ? 0 : deleteCheckedItems(listView.getCheckedItemIds());
			if (nCount > 0) {
				finishActionMode();
				Toast.makeText(getActivity(),
						MessageFormat.format(getActivity().getString(R.string.DeleteSelectedItems_Deleted), nCount), Toast.LENGTH_SHORT).show();
			}
			break;
		}
		default: {
			// Any other dialog result only closes the dialog.
			sender.dismiss();
		}
		}
	}

	@Override
	public final void onDialogNeutral(final ALSDialogFragment sender, final int msgId) {
		sender.dismiss();
	}

	@Override
	public final void onDialogCancelled(final ALSDialogFragment caller) {
		caller.dismiss();
	}

	@Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
	    super.onCreateOptionsMenu(menu, inflater);

	    // The generic new item is added only when the layout has no on-screen new button, the pane
	    // is visible, the host is not in details mode and the item is not already present.
	    // getNewItemTitle's value serves as the title resource id.
	    if (!isPaneHidden() && menu.findItem(R.id.menuid_new_generic) == null && newTextButton == null) {
	    	if (((ListFragmentHost) getActivity()).getNewItemTitle() != null && !((ListFragmentHost) getActivity()).isDetailsMode()) {
	    		menu.add(Menu.NONE, R.id.menuid_new_generic, 241, ((ListFragmentHost) getActivity()).getNewItemTitle().intValue())
	    				.setIcon(R.drawable.ic_action_new)
	    				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			    super.onCreateOptionsMenu(menu, inflater);
	    	}
	    }
    }

	@Override
    public void onPrepareOptionsMenu(final Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// Added during prepare, which runs each time the menu is prepared; the findItem check
		// keeps it from being added twice.
		if (!isPaneHidden() && speechButton == null) {
			if (((ListFragmentHost) getActivity()).getNewItemTitle() != null && PreferenceSettings.isVoiceRecognitionEnabled(getActivity())
					&& menu.findItem(R.id.menuid_new_speech) == null && !((ListFragmentHost) getActivity()).isDetailsMode()) {
				menu.add(Menu.NONE, R.id.menuid_new_speech, 242, ((ListFragmentHost) getActivity()).getNewItemTitle().intValue())
						.setIcon(R.drawable.ic_action_mic)
						.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Visibility is recomputed on each resume, so a change to the voice preference made
		// elsewhere shows on return.
		if (speechButton != null) {
			speechButton.setVisibility((((ListFragmentHost) getActivity()).getNewItemTitle() == null || !PreferenceSettings
					.isVoiceRecognitionEnabled(getActivity())) ? View.GONE : View.VISIBLE);
		}
	}

	protected final void onNewRequested(final boolean speech) {
		((ListFragmentHost) getActivity()).onNewItemRequested(speech);
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Everything here depends on the list from onViewCreated; without it no handler is created
		// and no loader is started.
		if (listView != null) {
			handler = new Handler();
			registerForContextMenu(listView);
			listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
			listView.setFastScrollEnabled(true);
			listView.setCacheColorHint(Color.TRANSPARENT);

			// Loader id 0 is used throughout. initLoader reuses an existing loader, while refresh
			// and onSearchIntent restart it.
			getLoaderManager().initLoader(0, null, this);
		}
	}

	public final CursorAdapter getCursorAdapter() {
		return (CursorAdapter) getListAdapter();
	}

	@Override
	public void onLoadFinished(final Loader loader, final Object result) {
		final Cursor data = (Cursor)result;

		// The Loader has finished, load it in our adapter (which automatically updates the
		// listview).
		if (getView() == null || listView == null) {
			return;
		}
		
		// Where the list restores its own selection, only the cursor swap and an action mode
		// refresh are needed.
		if (VersionUtils.restoresListSelection()) {
			getCursorAdapter().swapCursor(data);
			
			// Run in the next iteration
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (getView() == null) {
						return;
					}

					// Invalidate action mode state
					if (actionMode != null) {
						actionMode.invalidate();
					}
				}
			});
			
		} else {
			final Long idToSelect;
			
			// Position to re-select after reload when no item id is known
			final int selectedPosition;
			
			{
				// The checked row is read from the old cursor before the swap, because afterwards
				// the same position may hold another row.
				int checkedPosition = listView.getCheckedItemPosition();
				final Cursor checkedCursor = (checkedPosition == AdapterView.INVALID_POSITION ? null : (Cursor)getCursorAdapter().getItem(checkedPosition));
				
				Long id;
				if (checkedCursor != null) {
					final int idColumnIndex = checkedCursor.getColumnIndex(BaseColumns._ID);
					// A CursorIndexOutOfBoundsException while reading the id leaves it null, so
					// reselection falls back to the position.
					if (checkedCursor.getColumnCount() > idColumnIndex) {
						try {
							id = Long.valueOf(checkedCursor.getLong(idColumnIndex));
						} catch (final CursorIndexOutOfBoundsException e) {
							Logger.debug(e);
							id = null;
						}
					} else {
						id = null;
					}
				} else {
					id = null;
				}
				// With nothing checked, a pending ACTION_SEARCH intent supplies the id to select
				// from its intent_extra_data_key extra. The intent is then cleared so it is used
				// only once.
				if (id == null && checkedPosition == AdapterView.INVALID_POSITION && pendingSearchIntent != null) {
					if (Intent.ACTION_SEARCH.equals(pendingSearchIntent.getAction())) {
						id = IntentUtils.toLong(pendingSearchIntent.getStringExtra("intent_extra_data_key"));
						pendingSearchIntent = null;
					}
				}
				// Copied into finals so the posted Runnable can read them.
				idToSelect = id;
				selectedPosition = checkedPosition;
			}
			
			// Swap the new cursor in.  (The framework will take care of closing the
			// old cursor once we return.)
			final boolean newCursor = (getCursorAdapter().swapCursor(data) != null);
			
			// Run in the next iteration
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (getView() == null) {
						return;
					}

					// Try to re-select the previously selected item
					if (idToSelect != null) {
						selectItemById(idToSelect);
					} else if (selectedPosition != AdapterView.INVALID_POSITION && newCursor) {
						selectItemAtPosition(Integer.valueOf(selectedPosition));
					}

					// Invalidate action mode state
					if (actionMode != null) {
						actionMode.invalidate();
					}
				}
			});
		}
	}

	@Override
	public void onLoaderReset(final Loader loader) {
		// Detaches the cursor so the adapter stops reading it once the loader resets.
		getCursorAdapter().swapCursor(null);
	}

	public final class ActionModeCallback implements ActionMode.Callback {
		@Override
		public boolean onCreateActionMode(final ActionMode mode, final com.actionbarsherlock.view.Menu menu) {

			boolean bCreated = false;

			if (listView != null) {
				// Multiple choice lets each tap toggle a row's check for as long as the mode
				// lasts.
				listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

				menu.add(Menu.NONE, R.id.menuid_select_all, 800, R.string.SelectAll)
						.setIcon(R.drawable.ic_action_select_all)
						.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
				menu.add(Menu.NONE, R.id.menuid_delete, 902, R.string.delete)
						.setIcon(R.drawable.ic_action_discard)
						.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
				// Orders 800 and 902 place the two built-in actions; subclasses add their own in
				// this hook.
				onCreateActionMenu(mode, menu);

				bCreated = true;
			}

			// Returning false aborts the action mode when the list is gone.
			return bCreated;
		}

		@Override
		public boolean onPrepareActionMode(final ActionMode mode, final com.actionbarsherlock.view.Menu menu) {
			final MenuItem selectAll = menu.findItem(R.id.menuid_select_all);

			// An empty list leaves bSelectedAll true, so Select all is disabled. With 2 of 3 rows
			// checked, the loop stops at the unchecked row and Select all stays enabled.
			boolean bSelectedAll = true;
			if (listView != null) {
				for (int i = 0; i < listView.getCount(); i++) {
					if (!listView.isItemChecked(i)) {
						bSelectedAll = false;
						break;
					}
				}
			} else {
				bSelectedAll = false;
			}

			selectAll.setEnabled(!bSelectedAll);

			// With 3 rows checked, the title reads 3, a space, then the selected string.
			mode.setTitle(String.valueOf(getCheckedCount()) + " " + getActivity().getString(R.string.selected));

			onPrepareActionMenu(mode, menu);
			
			return true;
		}

		@Override
		public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
			switch (item.getItemId()) {
			case R.id.menuid_delete: {
				final ALSDialogFragmentMessage dlg = new ALSDialogFragmentMessage();
				dlg.putArgs("TitleTextResource", Integer.valueOf(R.string.DeleteSelectedItems_Title), "MessageResource",
						Integer.valueOf(R.string.DeleteSelectedItems_Question));
				dlg.setYesNoButtons();
				// Request code 7 routes the answer to onDialogResult, which performs the deletion.
				dlg.setTargetFragment(TTDListFragment.this, 7);
				dlg.showForTarget();
				break;
			}
			case R.id.menuid_select_all: {
				if (listView != null) {
					for (int i = 0; i < listView.getCount(); i++) {
						listView.setItemChecked(i, true);
					}
				}
				// Invalidation reruns onPrepareActionMode, which updates the count title and
				// disables Select all.
				mode.invalidate();
				break;
			}
			default: {
				return onContextItemSelected(mode, item);
			}
			}

			return true;
		}

		@Override
		public void onDestroyActionMode(final ActionMode mode) {
			// A suspended mode keeps its checks and multiple choice. Otherwise the list returns to
			// single choice, is cleared and is redrawn.
			if (actionModeState != ACTIONMODE_SUSPENDED) {
				actionModeState = ACTIONMODE_INACTIVE;
				if (listView != null) {
					listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
					listView.clearChoices();
					getCursorAdapter().notifyDataSetChanged();
				}
			}
			// Cleared in either case, which lets refreshState and startActionMode start a new mode
			// later.
			actionMode = null;
		}
	}

	protected final void restoreState(final Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// Reads the value written by onSaveInstanceState. actionMode is null after recreation,
			// so refreshState starts or suspends the mode from this state.
			actionModeState = savedInstanceState.getInt("action_mode_state", ACTIONMODE_INACTIVE);
			refreshState();
		}
	}

	@Override
	public final void refreshState() {
	
		// Details mode ends any action mode and notifies a host that implements ListCallbacks.
		if (((ListFragmentHost) getActivity()).isDetailsMode()) {
			// пошёл в режим деталей
			
			finishActionMode();
			
			final FragmentActivity activity = getActivity();
			if (activity instanceof ListCallbacks) {
				((ListCallbacks)activity).onDetailsModeEntered();
			}
			
		} else if (actionModeState != ACTIONMODE_INACTIVE) {
			// An active or suspended mode runs only while the view is on screen and the pane is
			// visible; otherwise it is suspended with its checks kept.
			if (this.getView().isShown() && !this.isPaneHidden()) {
				if (actionMode == null) {
					startActionMode();
				}
			} else {
				suspendActionMode();
			}
		}
	}

	@Override
    public void onSaveInstanceState(final Bundle outState) {
	    super.onSaveInstanceState(outState);

	    // Read back by restoreState.
	    outState.putInt("action_mode_state", actionModeState);
		outState.putInt("orientation", getActivity().getResources().getConfiguration().orientation);
	}
	
	@Override
	public void onSearchIntent(final Intent intent, final String query) {
		searchIntent = intent;
		pendingSearchIntent = intent;
		this.query = query;
		// restartLoader discards loader 0 and creates it again, so the new query takes effect.
		getLoaderManager().restartLoader(0, null, this);
	}

	@Override
	public void refresh() {
		// getLoaderManager needs an attached fragment, so a refresh before attach or after detach
		// does nothing.
		if (isAdded()) {
			getLoaderManager().restartLoader(0, null, this);
		}
	}

	public final String getQuery() {
		return query;
	}
	
}
