package com.solroria.taskstodo.database;

import android.content.Context;

import com.solroria.util.Logger;
import com.solroria.util.TimeUtils;

import java.util.Date;

/**
 * Internal class for handling Task data.
 * See {@link CategoryEntity}. 
 *
 */
public class Category extends CategoryEntity<Category> implements Cloneable
{
	@Override
	public Object clone()
	{
		// Delegates to copy, so failures surface as IllegalStateException instead of
		// CloneNotSupportedException.
		return copy();
	}

	public Category(Long id
			, String name
			, Date due
			, boolean isDone
			, Long categoryId
			, Date completionTime
			, String guid
			, Date timeRelativeToDue
			, Date created
			, Date changed
	)
	{
		super(id, name, due, isDone, categoryId, completionTime, guid, timeRelativeToDue, created, changed);
	}

	private Category(Long id, String name, Date created, Date changed)
	{
		super(id, name, null, false, null, null, null, null, created, changed);
	}

	public Category()
	{
		// A new task has no id, an empty name, and created equal to changed at construction time.
		this(null, "", new Date(), new Date());
	}

	/**
	 * @param name for the future Task
	 */
	public Category(String name)
	{
		this(null, name, new Date(), new Date());
	}

    public Category(String name, Long categoryId)
    {
        this(null, name, null, false, categoryId, null, null, null, new Date(), new Date());
    }

	/**
	 * @param name for the future Task
	 * @param guid of the future Task
	 */
	public Category(String name, String guid)
	{
        this(null, name, null, false, null, null, guid, null, new Date(), new Date());
    }

	public final CharSequence getCreatedText(Context context)
	{
		return TimeUtils.formatDateOrText(context, getCreated(), null);
	}

	public final CharSequence getChangedText(Context context)
	{
		return TimeUtils.formatDateOrText(context, getChanged(), null);
	}

	public final boolean isDeleted()
	{
		// A non-null deletion timestamp marks the task as deleted.
		return this.deleted != null;
	}

	/**
	 * Afterwards the task has no id, category or guid.
	 */
	public final void clearIds()
	{
        setId((Long)null);
        setCategoryId((Long)null);
        setGuid((String)null);
    }

	public final void clearDates()
	{
        setDue((Date)null);
        setCompletionTime((Date)null);
        setTimeRelativeToDue((Date)null);
    }

	public final Category copy()
	{
		try
		{
			return (Category) super.clone();
		}
		catch (Exception e)
		{
			Logger.error(e);
			// Wrapped as unchecked so callers of copy and clone need not handle it.
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString()
	{
		// An unsaved task prints as "null / name".
		return getId() + " / " + this.name;
	}
}
