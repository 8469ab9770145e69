package com.solroria.taskstodo.database;

import android.content.Context;

import com.solroria.util.Logger;
import com.solroria.util.TimeUtils;

import java.util.Date;

/**
 * Internal class for handling Category data.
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
			, Date deleted
			, boolean defaultCategory
			, Long toodledoId
			, Date toodledoDeleted
			, String gTasksId
			, Date gTasksDeleted
			, Date created
			, Date changed
	)
	{
		super(id, name, deleted, defaultCategory, toodledoId, toodledoDeleted, gTasksId, gTasksDeleted, created, changed);
	}

	private Category(Long id, String name, Date created, Date changed)
	{
		super(id, name, null, false, null, null, null, null, created, changed);
	}

	public Category()
	{
		// A new category has no id, an empty name, and created equal to changed at construction time.
		this(null, "", new Date(), new Date());
	}

	/**
	 * @param name for the future Category
	 */
	public Category(String name)
	{
		this(null, name, new Date(), new Date());
	}

    public Category(String name, Long toodledoId)
    {
        this(null, name, null, false, toodledoId, null, null, null, new Date(), new Date());
    }

	/**
	 * @param name for the future Category
	 * @param gTasksId of the future Category
	 */
	public Category(String name, String gTasksId)
	{
        this(null, name, null, false, null, null, gTasksId, null, new Date(), new Date());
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
		// A non-null deletion timestamp marks the category as deleted.
		return this.deleted != null;
	}

	/**
	 * Afterwards the category has no id, Toodledo id or Google Tasks id.
	 */
	public final void clearIds()
	{
        setId(null);
        setToodledoId(null);
        setGTasksId(null);
    }

	public final void clearDates()
	{
        setDeleted(null);
        setToodledoDeleted(null);
        setGTasksDeleted(null);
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
		// An unsaved category prints as "null / name".
		return getId() + " / " + this.name;
	}
}
