/*
 * Dialog for choosing which categories a task list shows. A "show all" checkbox overrides a
 * multi-choice category list that has select-all and deselect-all buttons. createContentView wires
 * the listeners and, on a fresh start, seeds the checks from the arguments showAllCategories,
 * displayedCategories and showTasksWithoutCategory; every later change ends in
 * updateSelectButtons. The caller reads the result through the three public getters. Row 0 of the
 * list stands for tasks without a category, and the checked row ids are joined into a
 * comma-separated string.
 */
package com.solroria.taskstodo.ui.task;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.solroria.dialog.ALSDialogFragment;
import com.solroria.taskstodo.R;
import com.solroria.taskstodo.database.Category;
import com.solroria.taskstodo.database.TaskList;
import com.solroria.taskstodo.ui.CategoryAdapter;
import com.solroria.util.ScreenUtils;
import com.solroria.util.VersionUtils;
import com.solroria.widget.CheckBoxNoPersistentText;

import java.util.Set;

public class DialogFragmentTaskListSelectCategories extends ALSDialogFragment
{
    protected CheckBox showAllCheckBox;
	protected ListView listView;
	protected CategoryAdapter adapter;
	protected ViewGroup deSelectButtonsGroup;
	protected Button selectButton;
	protected Button deselectButton;
	
	public DialogFragmentTaskListSelectCategories()
	{
		// The dialog title comes from the TitleTextResource argument.
		putArgs( new Object[] {
				"TitleTextResource", R.string.TaskList_SelectCategories
		});
		setOkCancelButtons();
		if (VersionUtils.isHoneycombOrLater())
		{
			// The Holo dialog theme is only requested on Honeycomb or later, where it exists.
			putArg( "ThemeResource", android.R.style.Theme_Holo_Light_Dialog_MinWidth );
		}
	}
	
	@Override
	protected final View createContentView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
		final View view = inflater.inflate( R.layout.task_list_select_category, container, false );
        showAllCheckBox = (CheckBoxNoPersistentText)view.findViewById( R.id.showAllCategories );
        // The listener uses listView and adapter, which are assigned further down. It first fires
        // when the checkbox is seeded, after both exist.
        showAllCheckBox.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() 
        {
            @Override
            public void onCheckedChanged( CompoundButton buttonView, boolean isChecked )
            {
            	// While "show all" is checked, the single choices are disabled.
            	// updateSelectButtons refreshes the select/deselect buttons.
            	listView.setEnabled( !isChecked );
            	adapter.setItemsEnabled( !isChecked );
            	updateSelectButtons();
            }
        } );
		listView = (ListView)view.findViewById( android.R.id.list );
		adapter = new CategoryAdapter( getActivity() );
		listView.setAdapter( adapter );
		// Multiple-choice mode makes the list track a check per row, which setItemChecked,
		// isItemChecked and getCheckedItemIds rely on.
		listView.setChoiceMode( ListView.CHOICE_MODE_MULTIPLE );
		listView.setOnItemClickListener( new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick( AdapterView<?> parent, View view, int position, long id )
			{
				updateSelectButtons();
			}
		} );
		deSelectButtonsGroup = (ViewGroup)view.findViewById( R.id.DeSelectButtons );
		selectButton = (Button)view.findViewById( R.id.SelectButton );
		selectButton.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View buttonView )
			{
				// Checks every row, including row 0 for tasks without category.
				for ( int i=0; i<listView.getCount(); i++ )
				{
					listView.setItemChecked( i, true );
				}
				updateSelectButtons();
			}
		} );
		deselectButton = (Button)view.findViewById( R.id.DeselectButton );
		deselectButton.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View buttonView )
			{
				for ( int i=0; i<listView.getCount(); i++ )
				{
					listView.setItemChecked( i, false );
				}
				updateSelectButtons();
			}
		} );
		
		// On restore the seeding is skipped, so the arguments do not overwrite the user's earlier
		// choices.
		if ( savedInstanceState == null )
		{
	        showAllCheckBox.setChecked( getArguments().getBoolean( "showAllCategories", true ) );
			// Each row is checked when its Category id is in the parsed set.
			Set<Long> checkedCategoryIds = TaskList.parseCategoryIds( getActivity(), getArguments().getString( "displayedCategories" ) );
			for ( int i=0; i<listView.getCount(); i++ )
			{
				Long categoryId = ((Category)adapter.getItem( i )).getId();
				listView.setItemChecked( i, checkedCategoryIds.contains( categoryId ) );
			}
			// the first entry stands for tasks without category
			listView.setItemChecked( 0, getArguments().getBoolean( "showTasksWithoutCategory", true ) );
			// Runs after all checks are seeded so the button states match them.
			updateSelectButtons();
		}
		return view;
    }
	
	@Override
	public final void onViewsBound() 
	{
		super.onViewsBound();
		// Hides the select/deselect buttons in landscape on small or normal screens and shows them
		// otherwise.
		deSelectButtonsGroup.setVisibility( ScreenUtils.isLandscape( getActivity() ) 
				&& ( ScreenUtils.isSmallLayout( getActivity() ) || ScreenUtils.isNormalLayout( getActivity() ) ) ? View.GONE : View.VISIBLE );
	}
	
	/**
	 * Enables the select/deselect buttons depending on the current selection.
	 */
	protected final void updateSelectButtons()
	{
		if ( showAllCheckBox.isChecked() )
		{
			selectButton.setEnabled( false );
			deselectButton.setEnabled( false );
		} else
		{
			final int itemCount = listView.getCount();
			final int checkedItemCount;
			// getCheckedItemCount exists from Honeycomb on; older versions count the checks row by
			// row.
			if (VersionUtils.isHoneycombOrLater())
			{
				checkedItemCount = listView.getCheckedItemCount();
			} else
			{
				int count = 0;
				for ( int i=0; i<listView.getCount(); i++ )
				{
					count += ( listView.isItemChecked( i ) ? 1 : 0 );
				}
				checkedItemCount = count;
			}
			
			// With 5 rows all checked, select is disabled and deselect is enabled; with none
			// checked it is the other way round.
			selectButton.setEnabled( checkedItemCount < itemCount );
			deselectButton.setEnabled( checkedItemCount > 0 );
		}
	}
	
	public final boolean isShowAllCategories()
	{
		return showAllCheckBox.isChecked();
	}
	
	public final boolean isShowTasksWithoutCategory()
	{
		return listView.isItemChecked( 0 );
	}
	
    public final String getDisplayedCategories()
    {
    	// Collects the adapter ids of the checked rows, including row 0's id when it is checked.
    	// Ids 3 and 7 give "3,7", and no checks give an empty string.
    	long[] ids = listView.getCheckedItemIds();
    	StringBuilder sb = new StringBuilder( "" );
    	for ( long id : ids )
    	{
    		if ( sb.length() > 0 )
    		{
    			sb.append( "," );
    		}
    		sb.append( id );
    	}
		return sb.toString();
    }
}
