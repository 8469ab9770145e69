package com.solroria.taskstodo.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.solroria.taskstodo.ui.SortOrder;
import com.solroria.util.AppConfig;
import com.solroria.util.StringUtils;

/**
 * Content provider to manage the database of Tasks.
 */
public class TasksContentProvider extends ContentProvider
{
	private static final int TASKS_ALL = 1;
	private static final int TASKS_SINGLE = 2;
	private static final int CATEGORIES_ALL = 3;
	private static final int CATEGORIES_SINGLE = 4;
	private static final int TASKLISTVIEWS_ALL = 5;
	private static final int TASKLISTVIEWS_SINGLE = 6;

	/**
	 * Must be initialised before the static block below, which registers every pattern under this
	 * authority.
	 */
	public static final String AUTHORITY = getAuthority();
	public static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY);
	public static final Uri TASKS_URI = Uri.withAppendedPath(BASE_URI, "tasks");
	public static final Uri CATEGORIES_URI = Uri.withAppendedPath(BASE_URI, "categories");
	public static final Uri TASKLISTVIEWS_URI = Uri.withAppendedPath(BASE_URI, "tasklistviews");

    /**
     * URIs under this prefix match the same codes as the plain ones; they differ only in
     * syncToNet, which turns off the network sync flag when observers are notified.
     */
    private static final String NO_SYNC_TO_NET = "nosynctonet";
	public static final Uri NO_SYNC_TASKS_URI = Uri.withAppendedPath(BASE_URI, NO_SYNC_TO_NET + "/tasks");
    public static final Uri NO_SYNC_CATEGORIES_URI = Uri.withAppendedPath(BASE_URI, NO_SYNC_TO_NET + "/categories");
    public static final Uri NO_SYNC_TASKLISTVIEWS_URI = Uri.withAppendedPath(BASE_URI, NO_SYNC_TO_NET + "/tasklistviews");

	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static
	{
		uriMatcher.addURI(AUTHORITY, "tasks", TASKS_ALL); // get all tasks
		uriMatcher.addURI(AUTHORITY, "tasks/#", TASKS_SINGLE); // get one task by ID
		uriMatcher.addURI(AUTHORITY, "categories", CATEGORIES_ALL);
		uriMatcher.addURI(AUTHORITY, "categories/#", CATEGORIES_SINGLE);
		uriMatcher.addURI(AUTHORITY, "tasklistviews", TASKLISTVIEWS_ALL);
		uriMatcher.addURI(AUTHORITY, "tasklistviews/#", TASKLISTVIEWS_SINGLE);

        uriMatcher.addURI(AUTHORITY, NO_SYNC_TO_NET + "/tasks", TASKS_ALL);
        uriMatcher.addURI(AUTHORITY, NO_SYNC_TO_NET + "/tasks/#", TASKS_SINGLE);
        uriMatcher.addURI(AUTHORITY, NO_SYNC_TO_NET + "/categories", CATEGORIES_ALL);
        uriMatcher.addURI(AUTHORITY, NO_SYNC_TO_NET + "/categories/#", CATEGORIES_SINGLE);
        uriMatcher.addURI(AUTHORITY, NO_SYNC_TO_NET + "/tasklistviews", TASKLISTVIEWS_ALL);
        uriMatcher.addURI(AUTHORITY, NO_SYNC_TO_NET + "/tasklistviews/#", TASKLISTVIEWS_SINGLE);
	}

    private static boolean syncToNet(Uri uri)
    {
        // Any URI containing the prefix string counts as no-sync.
        return !uri.toString().contains(NO_SYNC_TO_NET);
    }

    private static String getAuthority()
    {
        return AppConfig.isProBuild() ? "com.solroria.taskstodo.tasksprovider" 
                : "com.solroria.taskstodo.tasksprovider.free";
    }
    
	private TaskDatabaseHelper helper = null;
	
    /**
     * Implementation of the method from ContentProvider.
     * Create the ContentProvider.
     */
	@Override
	public boolean onCreate()
	{
		// The application context keeps the helper from holding on to a shorter-lived context.
		helper = TaskDatabaseHelper.getInstance(getContext().getApplicationContext());
		return true;
	}

	/**
	 * Implementation of the method from ContentProvider.
	 * Provide mime-type of given item.
	 * @param uri Content URI to the requested item.
	 * @return String with mime type of the given item.
	 */
	@Override
	public String getType(Uri uri)
	{
		String mimeType;
		switch (uriMatcher.match(uri))
		{
			case TASKS_ALL:
				mimeType = "vnd.android.cursor.dir/vnd.als.taskstodo.tasks";
				break;
			case TASKS_SINGLE:
				mimeType = "vnd.android.cursor.item/vnd.als.taskstodo.tasks";
				break;
			case CATEGORIES_ALL:
				mimeType = "vnd.android.cursor.dir/vnd.als.taskstodo.categories";
				break;
			case CATEGORIES_SINGLE:
				mimeType = "vnd.android.cursor.item/vnd.als.taskstodo.categories";
				break;
			case TASKLISTVIEWS_ALL:
				mimeType = "vnd.android.cursor.dir/vnd.als.taskstodo.tasklistviews";
				break;
			case TASKLISTVIEWS_SINGLE:
				mimeType = "vnd.android.cursor.item/vnd.als.taskstodo.tasklistviews";
				break;

			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return mimeType;
	}

	/**
	 * Implementation of the method from ContentProvider.
	 * Query the database.
	 * 
	 * @param uri specify table only or item record
	 * @param projection select only the required fields
	 * @param selection WHERE conditions
	 * @param selectionArgs WHERE conditions argument values
	 * @param sortOrder form of ORDER BY statement; for a single task requested by ID
	 *                  an empty value is replaced by the default order.
	 * @return cursor over the query result.
	 */
	@Override
	public Cursor query(Uri uri,
			String[] projection,
			String selection,
			String[] selectionArgs,
			String sortOrder
	)
	{
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

		boolean singleItemRequested = false;
		switch (uriMatcher.match(uri))
		{
			case TASKS_ALL:
				queryBuilder.setTables("T_TASK");
				break;
			case TASKS_SINGLE:
				queryBuilder.setTables("T_TASK");
				// adding the ID to the original query
				queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
				singleItemRequested = true;
				break;
			case CATEGORIES_ALL:
				queryBuilder.setTables("T_CATEGORY");
				break;
			case CATEGORIES_SINGLE:
				queryBuilder.setTables("T_CATEGORY");
				// adding the ID to the original query
				queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
				break;
			case TASKLISTVIEWS_ALL:
				queryBuilder.setTables("T_TASKLISTVIEW");
				break;
			case TASKLISTVIEWS_SINGLE:
				queryBuilder.setTables("T_TASKLISTVIEW");
				// adding the ID to the original query
				queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// The default order is applied only to single-task requests with no sort order given.
		if (singleItemRequested && StringUtils.isEmpty(sortOrder))
			sortOrder = SortOrder.getDefaultSqlOrder();

		SQLiteDatabase db = helper.getWritableDatabase();
		Cursor cursor = queryBuilder.query( //
				db, // database to query
				projection, // columns to return from the query
				selection, // columns for the where clause
				selectionArgs, // values for the where clause
				null, // don't group the rows
				null, // don't filter by row groups
				sortOrder // sort order condition
		);
		// make sure that the potential listeners
		// getting notified if data in the database changes
		cursor.setNotificationUri(getContext().getContentResolver(), uri);

		return cursor;
	}

	/**
	 * Implementation of the method from ContentProvider.
	 * Insert a new record into the database.
	 * @param uri with reference to the table to insert.
	 * @param initialValues values of the new record
	 * @return newly inserted item URI.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues initialValues)
	{
		Uri rowUri;
		String table = null;

		// default values
		Long dateTime = Long.valueOf(System.currentTimeMillis()); // all date/time in GMT

		// ensure mandatory fields are inserted
		ContentValues values;
		// The caller's values are copied, so the defaults added below never change them; null
		// input is allowed.
		if (initialValues == null)
		{
			values = new ContentValues();
		}
		else
		{
			values = new ContentValues(initialValues);
		}
		// Missing timestamps default to the same current time in ms, so a new row has A_CREATED
		// equal to A_CHANGED; values passed in are kept.
		if (!values.containsKey("A_CREATED"))
		{
			values.put("A_CREATED", dateTime);
		}
		if (!values.containsKey("A_CHANGED"))
		{
			values.put("A_CHANGED", dateTime);
		}

		// Single-item URIs insert into the same table; their id segment is ignored and the
		// returned URI is built from the plain table URI.
		switch (uriMatcher.match(uri))
		{
			case TASKS_ALL:
			case TASKS_SINGLE:
				table = "T_TASK";
				rowUri = TasksContentProvider.TASKS_URI;
				break;
			case CATEGORIES_ALL:
			case CATEGORIES_SINGLE:
				table = "T_CATEGORY";
				rowUri = CATEGORIES_URI;
				break;
			case TASKLISTVIEWS_ALL:
			case TASKLISTVIEWS_SINGLE:
				table = "T_TASKLISTVIEW";
				rowUri = TASKLISTVIEWS_URI;
				break;

			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Notification uses the new row URI but the sync flag of the request URI.
		SQLiteDatabase db = helper.getWritableDatabase();

		// insert the values into a new database row
		long newID = db.insert(table, "A_CHANGED", values);

		// if new row has been successfully inserted...
		if (newID > 0)
		{
			// creates a URI with the new row ID
			rowUri = ContentUris.withAppendedId(rowUri, newID);

			// notifies observers registered against this provider (components-listeners will refresh UI)
			getContext().getContentResolver().notifyChange(rowUri, null, syncToNet(uri));
		}
		else
		{
			// A failed insert returns -1 from SQLiteDatabase, which ends up here as an exception
			// rather than a null result.
			throw new SQLException("Failed to insert row into " + uri);
		}

		return rowUri;
	}

	/**
	 * Implementation of the method from ContentProvider.
	 * Delete records from the database.
     *
     * @param uri specify table to delete
     * @param where filter to delete records
     * @param whereArgs arguments
     * @return rows deleted.
	 */
	@Override
	public int delete(Uri uri, String where, String[] whereArgs)
	{
		int deletedRows;
		
        SQLiteDatabase db = helper.getWritableDatabase();

		switch (uriMatcher.match(uri))
		{
            case TASKS_ALL:
                // A null where clause deletes every row of the table.
                deletedRows = db.delete("T_TASK", where, whereArgs);
                break;
            case TASKS_SINGLE:
            {
                String id = uri.getLastPathSegment();
                // The caller's condition is wrapped in parentheses and ANDed, so an OR inside it
                // cannot widen the delete beyond this id; whereArgs bind only to the caller's
                // placeholders.
                deletedRows = db.delete("T_TASK"
                                , "_id=" + id
                                        + (StringUtils.isEmpty(where) ? "" : " AND (" + where + ")")
                                , whereArgs);
                break;
            }
            case CATEGORIES_ALL:
                deletedRows = db.delete("T_CATEGORY", where, whereArgs);
                break;
            case CATEGORIES_SINGLE:
            {
                String id = uri.getLastPathSegment();
                deletedRows = db.delete("T_CATEGORY"
                                , "_id=" + id
                                        + (StringUtils.isEmpty(where) ? "" : " AND (" + where + ")")
                                , whereArgs);
                break;
            }
            case TASKLISTVIEWS_ALL:
                deletedRows = db.delete("T_TASKLISTVIEW", where, whereArgs);
                break;
            case TASKLISTVIEWS_SINGLE:
            {
                String id = uri.getLastPathSegment();
                deletedRows = db.delete("T_TASKLISTVIEW"
                                , "_id=" + id
                                        + (StringUtils.isEmpty(where) ? "" : " AND (" + where + ")")
                                , whereArgs);
                break;
            }
				
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// if one or more deletes have been performed...
		if (deletedRows != 0)
		{
			// notify all listeners (UI components) of the change 
			// and they can perform refresh UI in response to the change
			getContext().getContentResolver().notifyChange(uri, null, syncToNet(uri));
		}

		// Observers are notified only when at least one row was removed.
		return deletedRows;
	}
    
	/**
	 * Implementation of the method from ContentProvider.
	 * Update the database.
	 * @param uri specify table to update.
	 * @param values set of fields to update.
	 * @param where form of WHERE statement.
	 * @param whereArgs arguments
	 * @return number of updated records.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs)
	{
		int updatedRows;
		
        SQLiteDatabase db = helper.getWritableDatabase();

		switch (uriMatcher.match(uri))
		{
            case TASKS_ALL:
                updatedRows = db.update("T_TASK", values, where, whereArgs);
        		break;
			case TASKS_SINGLE:
            {
                String id = uri.getLastPathSegment();
        		// updating a row with the id specified,
        		// all other optional selections provided will be used
        		// in addition to the update by id
                updatedRows = db.update("T_TASK"
                                , values
                                , "_id=" + id
                                        + (StringUtils.isEmpty(where) ? "" : " AND (" + where + ")")
                                , whereArgs);
                break;
            }
            case CATEGORIES_ALL:
                updatedRows = db.update("T_CATEGORY", values, where, whereArgs);
        		break;
            case CATEGORIES_SINGLE:
            {
                String id = uri.getLastPathSegment();
                updatedRows = db.update("T_CATEGORY"
                                , values
                                , "_id=" + id
                                        + (StringUtils.isEmpty(where) ? "" : " AND (" + where + ")")
                                , whereArgs);
                break;
            }
            case TASKLISTVIEWS_ALL:
                updatedRows = db.update("T_TASKLISTVIEW", values, where, whereArgs);
        		break;
            case TASKLISTVIEWS_SINGLE:
            {
                String id = uri.getLastPathSegment();
                updatedRows = db.update("T_TASKLISTVIEW"
                                , values
                                , "_id=" + id
                                        + (StringUtils.isEmpty(where) ? "" : " AND (" + where + ")")
                                , whereArgs);
                break;
            }

			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// if one or more updates have performed...
		if (updatedRows != 0)
		{
			// notify all listeners (UI components) of the change 
			// and they can perform refresh UI in response to the change
			getContext().getContentResolver().notifyChange(uri, null, syncToNet(uri));
		}

		return updatedRows;
	}

}
