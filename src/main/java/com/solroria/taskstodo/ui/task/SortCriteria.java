/*
 * Compound view for editing one sort criterion. A criteria spinner picks the criterion, and
 * updateForCriteria shows or hides the sort order spinner, the "empty at front" checkbox and a
 * draggable list whose adapter holds a permutation of groups. The whole state is packed into a
 * SortSpec by getSortCriteriaState and unpacked by setSortCriteriaState. Their string forms also
 * back instance state, so the child views are kept out of the framework's per-view save and
 * restore. The child references exist only after onFinishInflate.
 */
package com.solroria.taskstodo.ui.task;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.solroria.taskstodo.R;
import com.solroria.taskstodo.ui.ChoiceArrayAdapter;
import com.solroria.taskstodo.ui.TaskStateGroupAdapter;
import com.solroria.util.Logger;
import com.solroria.widget.CheckedTextViewStandalone;
import com.solroria.widget.WrappingDragSortListView;

public class SortCriteria extends LinearLayout
{
	protected Spinner criteriaSpinner;
	protected TextView sortOrderText;
	protected Spinner sortOrderSpinner;
	protected CheckedTextViewStandalone emptyAtFrontCheckBox;
	protected TextView dragListText;
	protected WrappingDragSortListView dragList;
	protected TextView handleText;
	protected ChoiceArrayAdapter<?> dragListAdapter;
	
	/**
	 * Starts at -1 so the first updateForCriteria call always rebuilds. It is also the criterion
	 * index written into SortSpec.
	 */
	private int criteriaIndex = -1;
	
	/**
	 * The ten names are listed in index order, from A_DUE at 0 to A_ALARM at 9.
	 */
	public static final String[] CRITERIA_NAMES =
	{ 
		"A_DUE", 
		"A_PRIO", 
		"A_NAME", 
		"A_TASKSTATE",
		"A_TITLE", 
		"A_NOTE", 
		"A_CREATED", 
		"A_CHANGED", 
		"A_COMPLETED", 
		"A_ALARM",
	};
	
	public SortCriteria(Context context)
	{
		this( context, null );
	}
	
	public SortCriteria(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}	    

	@Override
	protected void onFinishInflate() 
	{
		super.onFinishInflate();

		criteriaSpinner = (Spinner) findViewById( R.id.criteriaSpinner );
		sortOrderText = (TextView)findViewById( R.id.sortOrderText );
		sortOrderSpinner = (Spinner)findViewById( R.id.sortOrder );
		emptyAtFrontCheckBox = (CheckedTextViewStandalone)findViewById( R.id.emptyAtFront );
		dragListText = (TextView)findViewById( R.id.draglistText );
		dragList = (WrappingDragSortListView)findViewById( R.id.draglist );
		handleText = (TextView)findViewById( R.id.handleText );
		
		// Spinner positions are the criteria indices passed to updateForCriteria.
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>( getContext(), android.R.layout.simple_spinner_item, getCriteriaList() );
		adapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
		criteriaSpinner.setAdapter( adapter );
		criteriaSpinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() 
		{
			@Override
			public void onItemSelected( AdapterView<?> spinner, View view, int position, long id) 
			{
				updateForCriteria( position );
				reset();
			}

			@Override
			public void onNothingSelected( AdapterView<?> spinner ) 
			{
				Logger.e( "Unexpected onNothingSelected" );
			}    
		});
	}
	
	private String[] getCriteriaList()
	{
		// In a layout editor preview, four placeholder entries stand in for the resource array.
		if ( isInEditMode() )
		{
			return new String[]{ "Entry 1", "Entry 2", "Entry 3", "Entry 4" };
		}
		return getContext().getResources().getStringArray( R.array.task_list_sort_criteria );
	}
	
	public static void reset() 
	{
	}
	
	public final void updateForCriteria( int criteriaIndex )
	{
		// Passing the current index does nothing, so the existing drag-list adapter and its
		// permutation are kept.
		if ( this.criteriaIndex != criteriaIndex ) 
		{
			this.criteriaIndex = criteriaIndex;
			
			// default values for some often used controls
			sortOrderText.setText( R.string.SortOrder );
			
			switch ( criteriaIndex )
			{
				case 0:
					sortOrderText.setText( R.string.SortOrder_InGroups );
					// The due-group list shows the entries of getDragListEntries; bindView fills
					// text1 only when the row layout has it.
					dragListAdapter = new ChoiceArrayAdapter<String>( getContext(), R.layout.task_list_sort_criteria_due_list_entry, getDragListEntries() )
					{
						@Override
						protected final View bindView( View view, ViewGroup viewGroup, int position, String item )
						{
							final TextView textView = (TextView)view.findViewById( android.R.id.text1 );
							if ( textView != null )
							{
								textView.setText( item );
							}
							return view;
						}
					};
					dragList.setAdapter( dragListAdapter );
					dragListText.setText( R.string.SortOrder_DueGroups );
					sortOrderText.setVisibility( View.VISIBLE );
					sortOrderSpinner.setVisibility( View.VISIBLE );
					emptyAtFrontCheckBox.setVisibility( View.GONE );
					dragListText.setVisibility( View.VISIBLE );
					dragList.setVisibility( View.VISIBLE );
					break;
				case 3:
					// Task-state groups are ordered only by dragging, so the sort order controls
					// are hidden.
					dragListAdapter = new TaskStateGroupAdapter( getContext(), R.layout.task_list_sort_criteria_taskstate_list_entry );
					dragList.setAdapter( dragListAdapter );
					dragListText.setText( R.string.SortOrder_TaskStateGroups );
					sortOrderText.setVisibility( View.GONE );
					sortOrderSpinner.setVisibility( View.GONE );
					emptyAtFrontCheckBox.setVisibility( View.GONE );
					dragListText.setVisibility( View.VISIBLE );
					dragList.setVisibility( View.VISIBLE );
					break;
				// Cases 2, 8 and 5 differ only in the checkbox label.
				case 2:
					emptyAtFrontCheckBox.setText( R.string.SortNoCategoryAtFront );
					sortOrderText.setVisibility( View.VISIBLE );
					sortOrderSpinner.setVisibility( View.VISIBLE );
					emptyAtFrontCheckBox.setVisibility( View.VISIBLE );
					dragListText.setVisibility( View.GONE );
					dragList.setVisibility( View.GONE );
					break;
				case 8:
					emptyAtFrontCheckBox.setText( R.string.SortNoCompletionDateAtFront );
					sortOrderText.setVisibility( View.VISIBLE );
					sortOrderSpinner.setVisibility( View.VISIBLE );
					emptyAtFrontCheckBox.setVisibility( View.VISIBLE );
					dragListText.setVisibility( View.GONE );
					dragList.setVisibility( View.GONE );
					break;
				case 5:
					emptyAtFrontCheckBox.setText( R.string.SortNoNoteAtFront );
					sortOrderText.setVisibility( View.VISIBLE );
					sortOrderSpinner.setVisibility( View.VISIBLE );
					emptyAtFrontCheckBox.setVisibility( View.VISIBLE );
					dragListText.setVisibility( View.GONE );
					dragList.setVisibility( View.GONE );
					break;
				// dragListAdapter is not cleared here, so an adapter set by an earlier case still
				// supplies the permutation in getSortCriteriaState.
				default:
					sortOrderText.setVisibility( View.VISIBLE );
					sortOrderSpinner.setVisibility( View.VISIBLE );
					emptyAtFrontCheckBox.setVisibility( View.GONE );
					dragListText.setVisibility( View.GONE );
					dragList.setVisibility( View.GONE );
					break;
			}
		}
	}

	/**
	 * @return array of readable entries for dragList
	 */
	public String[] getDragListEntries()
	{
		if ( isInEditMode() )
		{
			return new String[]{ "Entry 1", "Entry 2", "Entry 3", "Entry 4" };
		}
		return getResources().getStringArray( R.array.task_list_due_groups );
	}
	
	/**
	 * @return the sortCriteria
	 */
	public SortSpec getSortCriteriaState()
	{
		// The permutation is null until a criterion with a drag list has been chosen.
		return new SortSpec( criteriaIndex, sortOrderSpinner.getSelectedItemPosition(), emptyAtFrontCheckBox.isChecked(), dragListAdapter != null ? dragListAdapter.getPermutation() : null );
	}
	
	/**
	 * @param sortCriteria the sortCriteria to set
	 */
	public void setSortCriteriaState( SortSpec sortCriteria )
	{
		final int criteriaType = sortCriteria.criteriaType;
		// Runs before the selections are applied so the matching controls and adapter exist when
		// the permutation is set. When the spinner listener later fires for the same index, the
		// guard turns it into a no-op.
		updateForCriteria( criteriaType );
		criteriaSpinner.setSelection( criteriaType );
		sortOrderSpinner.setSelection( sortCriteria.sortOrder );
		emptyAtFrontCheckBox.setChecked( sortCriteria.emptyFirst );
		// The permutation is applied only when some criterion has created an adapter.
		if ( dragListAdapter != null )
		{
			dragListAdapter.setPermutation( sortCriteria.permutation );
		}
	}

	/**
	 * @return the sortCriteria as String
	 */
	public String getSortCriteriaStateString()
	{
		return getSortCriteriaState().toPrefString();
	}
	
	/**
	 * @param sortCriteriaString the sortCriteria as String to set
	 */
	public void setSortCriteriaStateString( String sortCriteriaString )
	{
		setSortCriteriaState( SortSpec.parse( sortCriteriaString ) );
	}
	
	@Override
	public Parcelable onSaveInstanceState() 
	{
		final Bundle bundle = new Bundle();
		// The state is stored as its preference string next to the superclass state, under
		// separate keys.
		bundle.putString( "state", getSortCriteriaState().toPrefString() );
		bundle.putParcelable( "superstate", super.onSaveInstanceState() );
		return bundle;
	}

	@Override
	public void onRestoreInstanceState( Parcelable state )
	{
		// A state that is not a Bundle did not come from onSaveInstanceState here and goes
		// straight to super.
		if ( !(state instanceof Bundle ) ) 
		{
			super.onRestoreInstanceState( state );
		} else
		{
			final Bundle bundle = (Bundle)state;
			super.onRestoreInstanceState( bundle.getParcelable( "superstate" ) );
			// Applied after super so the criterion controls are rebuilt last.
			setSortCriteriaState( SortSpec.parse( bundle.getString( "state" ) ) );
			requestLayout();
		}
	}

	@Override
	protected void dispatchSaveInstanceState( SparseArray<Parcelable> container )
	{
		// Only this view's own state is saved; children are skipped, so on restore the SortSpec
		// string is the single source of their values.
		super.dispatchFreezeSelfOnly( container );
	}

	@Override
	protected void dispatchRestoreInstanceState( SparseArray<Parcelable> container )
	{
		// Matches the save side: children get no state of their own back.
		super.dispatchThawSelfOnly( container );
	}
}
