/*
 * Builds and migrates the SQLite schema for tasks, categories, a full-text search index and saved
 * task-list views, through one shared helper per application context. For a new database,
 * populateNewDatabase inserts the standard categories, marks the default one, rebuilds the fts3
 * index from T_TASK and writes the predefined list views plus one custom view. onUpgrade applies
 * schema changes in version blocks, each guarded by a version range, so one call can cross several
 * versions in order. The custom view is seeded from filter and sort settings held in the default
 * shared preferences, and the index refill shares a category-name cache that lasts for one refill
 * only.
 */
package com.solroria.taskstodo.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.solroria.taskstodo.R;
import com.solroria.taskstodo.ui.SortOrder;
import com.solroria.taskstodo.ui.task.SortSpec;
import com.solroria.util.Logger;
import com.solroria.util.StringUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Helper class for managing the application's database and tables 
 */
final class TaskDatabaseHelper extends BaseDatabaseHelper {

	/**
	 * Shared instance handed out by getInstance and replaced when a different application context
	 * asks for one.
	 */
	private static TaskDatabaseHelper helper = null;
	
	/**
	 * Context as passed to the constructor, used for string resources, the category array and the
	 * default shared preferences.
	 */
	private final Context ctxt;

	/**
	 * Normalized category names keyed by category id, filled by catName while
	 * refillFulltextTablesV1 runs and cleared at its end so a later refill reads names afresh.
	 */
	private final Map<Long,String> catId2catName = new HashMap<Long,String>();
	
	/**
	 * Keeps one helper per application context, so one for the life of the process on a device
	 * (a test host starts a new application per test). Synchronized so two threads cannot each
	 * create one.
	 */
	public static synchronized TaskDatabaseHelper getInstance(Context ctxt) {
		// The context check compares references, so a call with another application context builds
		// a new helper and drops the old one from the field.
		if (helper==null || helper.ctxt != ctxt.getApplicationContext()) {
			helper = new TaskDatabaseHelper(ctxt);
		}
		return helper;
	}
	
	private TaskDatabaseHelper(final Context ctxt) {
		super(ctxt);
		this.ctxt = ctxt;
	}
	
    /**
     * Order matters: categories must exist before setDefaultCategory marks one and before the
     * refill resolves category names, and the fts table must be created before it is filled. The
     * T_CATEGORY, T_TASK and T_TASKLISTVIEW tables must already exist for these inserts.
     */
    @Override
	public final void populateNewDatabase(final SQLiteDatabase db) {

		insertStdCategories(db);
		setDefaultCategory(db);
	    createFulltextTablesV1(db);
	    refillFulltextTablesV1(db);
	    createTaskListViews(db);
	}
    
    /**
     * Dropping first lets this run on a database that already has the index, as the version 14
     * upgrade step does, and always leaves an empty fts3 table with title, note and category text
     * columns.
     */
    private void createFulltextTablesV1(SQLiteDatabase db) {
    
    	Logger.e("Removing table T_FULLTEXT_TASK"); 
		db.execSQL("DROP TABLE IF EXISTS T_FULLTEXT_TASK;");
	
		// refresh index table
    	Logger.e("Creating table T_FULLTEXT_TASK"); 
		db.execSQL("CREATE VIRTUAL TABLE "
				 + "T_FULLTEXT_TASK USING fts3 ("
				 + "title    TEXT,"
				 + "note     TEXT,"
				 + "category TEXT"
				 + ");");
	}
	
    /**
     * Each fts row gets docid equal to the task _id, so a search hit leads straight back to its
     * task row. Title and note go through StringUtils.normalizeForSearch, and the category id is
     * replaced by its normalized name, or null when the task has none.
     */
    private void refillFulltextTablesV1(SQLiteDatabase db) {
    	
		// fill the fulltext table from the task table
    	final Cursor theCursor = db.rawQuery ("SELECT * FROM T_TASK order by _id", null);
    	// Column positions are looked up once and reused for every row of the cursor.
    	final int indexId         = theCursor.getColumnIndex("_id");
    	final int indexATitle     = theCursor.getColumnIndex("A_TITLE");
    	final int indexANote      = theCursor.getColumnIndex("A_NOTE");
    	final int indexACategory  = theCursor.getColumnIndex("A_CATEGORY");
    	try {
    		while (theCursor.moveToNext()) {
	    		// Values are passed as bind arguments, so quotes inside titles or notes need no
	    		// escaping.
	    		db.execSQL("INSERT INTO T_FULLTEXT_TASK"
	    				 + " (docid, title,note,category)"
	    				 + "  VALUES (?, ?, ?, ?)"
	    				 , new Object[] {Long.valueOf(theCursor.getLong(indexId))
	    				               , StringUtils.normalizeForSearch(theCursor.getString(indexATitle))
	    				               , StringUtils.normalizeForSearch(theCursor.getString(indexANote))
	    				               , catName(db, theCursor.isNull(indexACategory) ? null : Long.valueOf(theCursor.getLong(indexACategory)))
	    				 });
    			
    		}
    	} finally {
    		// Runs even when an insert throws, so the cursor is closed and the cache never carries
    		// names into the next refill.
    		theCursor.close();
    		catId2catName.clear();
    	}
	}
    
    /**
     * Returns null for a null id; otherwise the cached name, or the name read from T_CATEGORY by
     * _id, normalized and cached. When no category row has that id, null is returned and nothing
     * is cached, so the next lookup queries again. Example: tasks with categories 3, 3 and 5 cause
     * two queries, the second task reusing the cached name for 3.
     */
    private String catName(SQLiteDatabase db, Long categoryId) {
		String categoryName;
		if (categoryId==null) {
			categoryName = null;
		} else {
			categoryName = catId2catName.get(categoryId);
			if (categoryName==null) {
				// The id is bound as a string argument, as rawQuery only takes String arguments.
				final Cursor cursor = db.rawQuery("SELECT A_NAME FROM T_CATEGORY WHERE _id=?", new String[] {""+categoryId});
				try {
					if (cursor.moveToNext()) {
						categoryName = StringUtils.normalizeForSearch(cursor.getString(0));
						catId2catName.put(categoryId, categoryName);
					}
				} finally {
					cursor.close();
				}
			}
		}
		return categoryName;
	}

    /**
     * Category ids are the array positions, 0 to length minus 1, and both timestamps use the same
     * instant. Example: three names in the array give rows with ids 0, 1 and 2.
     */
    final private void insertStdCategories(SQLiteDatabase db) {
		final Date now = new Date();
		
		final String[] stdCategories = ctxt.getResources().getStringArray(R.array.DB_StdCategories);
		for (int nr = 0; nr < stdCategories.length; nr++) {
			db.execSQL("INSERT INTO T_CATEGORY (_id, A_NAME, A_CREATED, A_CHANGED) values (?, ?, ?, ?)"
					 , new Object[] {Integer.valueOf(nr)
								 , stdCategories[nr]
								 , Long.valueOf(now.getTime())
								 , Long.valueOf(now.getTime()) 
					 });
			// Called once after each inserted category row.
			TaskList.touchAgain();
		}
    }
    
    /**
     * Marks every category whose name equals the localized default category string; if no name
     * matches, no category is marked. The A_DEFAULTCATEGORY column must exist first, which is why
     * the version 15 step adds it before calling this.
     */
    private void setDefaultCategory(SQLiteDatabase db) {
    	Logger.e("Setting default category");
		db.execSQL("UPDATE T_CATEGORY" 
					+ " SET A_DEFAULTCATEGORY = 1"
					+ " WHERE A_NAME == ?"
					, new Object[] { ctxt.getString(R.string.Category_Default)}
					);
    }

    @Override
	public final void onUpgrade(final SQLiteDatabase db, final int oldVersion,
            final int newVersion) {

    	// A block runs when oldVersion is at or below its lower bound and newVersion reaches its
    	// upper bound, and blocks run top to bottom. Example: 8 to 15 runs the blocks for 9, 10,
    	// 11, 14 and 15 in that order.
    	Logger.e("Upgrading database from version " + oldVersion + " to " + newVersion);

    	// Only a version 1 database gets A_COMPLETED here; later databases already have it.
    	if ((oldVersion == 1) && (newVersion >= 2)) {
        	Logger.e("Adding column T_TASK.A_COMPLETED");
        	db.execSQL("ALTER TABLE T_TASK ADD COLUMN A_COMPLETED INTEGER; ");
        }
    	if ((oldVersion <= 2) && (newVersion >= 3)) {
        	Logger.e("Adding column T_TASK.A_REPETITION");
        	db.execSQL("ALTER TABLE T_TASK ADD COLUMN A_REPETITION TEXT    COLLATE LOCALIZED; ");
        }
    	if ((oldVersion <= 3) && (newVersion >= 4)) {
        	Logger.e("Adding column T_TASK.A_ALARM");
        	db.execSQL("ALTER TABLE T_TASK ADD COLUMN A_ALARM TEXT    COLLATE LOCALIZED; ");
        }
	//Removing the alarm and tag tables
    	if ((oldVersion <= 4) && (newVersion >= 5)) {
    		Logger.e("Removing table T_ALARM"); 
	        db.execSQL("DROP TABLE IF EXISTS T_ALARM;"); 
    		
    		Logger.e("Removing table T_TAG2TASK"); 
	        db.execSQL("DROP TABLE IF EXISTS T_TAG2TASK;"); 
	        
    		Logger.e("Removing table T_TAG"); 
	        db.execSQL("DROP TABLE IF EXISTS T_TAG;"); 
    	}
    	
 	//Recreating the tables with the version 6 layout and copying the categories and tasks over
    	if ((oldVersion <= 5) && (newVersion >= 6)) {
			// Clears leftovers under the _OLD names so the renames below cannot collide with an
			// existing table.
			db.execSQL("DROP TABLE IF EXISTS T_TASK_OLD");
			db.execSQL("DROP TABLE IF EXISTS T_CATEGORY_OLD");
	
			// Renaming frees the T_CATEGORY and T_TASK names, so the CREATE TABLE IF NOT EXISTS
			// statements in onCreateV6 really create the version 6 layout.
			db.execSQL("ALTER TABLE T_CATEGORY RENAME TO T_CATEGORY_OLD");
			db.execSQL("ALTER TABLE T_TASK RENAME TO T_TASK_OLD");
			// Also inserts the standard categories with ids 0 upward. Example: standard ids 0 to 4
			// and old ids 0, 1 and 7 end up as old rows 0 and 1, standard rows 2 to 4, and old row
			// 7.
			onCreateV6(db);
			// Category rows keep their _id values and replace the standard ones onCreateV6 gave
			// the same ids, so the tasks keep pointing at them.
			db.execSQL("INSERT OR REPLACE INTO T_CATEGORY (_id, A_NAME, A_CREATED, A_CHANGED)"
					 + " SELECT _id, A_NAME, A_CREATED, A_CHANGED FROM T_CATEGORY_OLD");
			// Task ids and category references are copied unchanged. The column list needs
			// A_COMPLETED, A_REPETITION and A_ALARM in the old table, which the blocks for
			// versions 2 to 4 above add when starting from an earlier version.
			db.execSQL("INSERT INTO T_TASK (_id"
							 + ", A_TITLE"
							 + ", A_CATEGORY"
							 + ", A_PRIO"
							 + ", A_TASKSTATE"
							 + ", A_NOTE"
							 + ", A_DUE"
							 + ", A_DUEWHOLEDAY"
							 + ", A_REPETITION"
							 + ", A_ALARM"
							 + ", A_COMPLETED"
							 + ", A_CREATED"
							 + ", A_CHANGED"
							 + ")"
							 + " SELECT "
							 + "_id"
							 + ", A_TITLE"
							 + ", A_CATEGORY"
							 + ", A_PRIO"
							 + ", A_TASKSTATE"
							 + ", A_NOTE"
							 + ", A_DUE"
							 + ", A_DUEWHOLEDAY"
							 + ", A_REPETITION"
							 + ", A_ALARM"
							 + ", A_COMPLETED"
							 + ", A_CREATED"
							 + ", A_CHANGED"
							 + " FROM "
							 + "T_TASK_OLD"
				);
    	}
        // Adds deletion flags and sync-id columns to both tables; the index on A_TOODLEDOID
        // created later depends on this column.
        if ((oldVersion <= 6) && (newVersion >= 7)) {
        	Logger.e("Adding column T_TASK.A_DELETED");
        	db.execSQL("ALTER TABLE T_TASK ADD COLUMN A_DELETED INTEGER; ");
        	
        	Logger.e("Adding column T_TASK.A_TOODLEDOID");
        	db.execSQL("ALTER TABLE T_TASK ADD COLUMN A_TOODLEDOID INTEGER; ");

        	Logger.e("Adding column T_CATEGORY.A_DELETED");
        	db.execSQL("ALTER TABLE T_CATEGORY ADD COLUMN A_DELETED INTEGER; ");

        	Logger.e("Adding column T_CATEGORY.A_TOODLEDOID");
        	db.execSQL("ALTER TABLE T_CATEGORY ADD COLUMN A_TOODLEDOID INTEGER; ");
        }
        if ((oldVersion <= 7) && (newVersion >= 8)) {
        	Logger.e("Adding column T_TASK.A_ALARMNOTIFICATIONID");
        	db.execSQL("ALTER TABLE T_TASK ADD COLUMN A_ALARMNOTIFICATIONID INTEGER; ");
        	
        	Logger.e("Adding column T_TASK.A_TOODLEDOSYNCED");
        	db.execSQL("ALTER TABLE T_TASK ADD COLUMN A_TOODLEDOSYNCED INTEGER; ");
        }
        if ((oldVersion <= 8) && (newVersion >= 9)) {
        	// Run here, after the version 7 step has added A_TOODLEDOID, since an index can only
        	// be built on an existing column.
        	createIndexes(db);
        	Logger.e("Enforcing recreation of A_ALARMNOTIFICATIONID");
        	db.execSQL("UPDATE T_TASK SET A_ALARMNOTIFICATIONID = NULL");
        }
        // Adds the two parent-reference columns to T_TASK.
        if ((oldVersion <= 9) && (newVersion >= 10)) {
        	Logger.e("Adding column T_TASK.A_TOODLEDOPARENT");
        	db.execSQL("ALTER TABLE T_TASK ADD COLUMN A_TOODLEDOPARENT INTEGER; ");
        	
        	Logger.e("Adding column T_TASK.A_PARENT");
        	db.execSQL("ALTER TABLE T_TASK ADD COLUMN A_PARENT INTEGER; ");
        }
        // The three indexes at the end of this block come after the ALTER TABLE statements because
        // each covers a column added here.
        if ((oldVersion <= 10) && (newVersion >= 11)) {
        	Logger.e("Adding column T_TASK.A_TOODLEDODELETED");
        	db.execSQL("ALTER TABLE T_TASK ADD COLUMN A_TOODLEDODELETED INTEGER; ");
        	
            Logger.e("Adding column T_TASK.A_GTASKSID");
            db.execSQL("ALTER TABLE T_TASK ADD COLUMN A_GTASKSID TEXT    COLLATE LOCALIZED; ");

            Logger.e("Adding column T_TASK.A_GTASKSPARENT");
            db.execSQL("ALTER TABLE T_TASK ADD COLUMN A_GTASKSPARENT TEXT    COLLATE LOCALIZED; ");

            Logger.e("Adding column T_TASK.A_GTASKSPOSITION");
            db.execSQL("ALTER TABLE T_TASK ADD COLUMN A_GTASKSPOSITION TEXT    COLLATE LOCALIZED; ");

            Logger.e("Adding column T_TASK.A_GTASKSHIDDEN");
            db.execSQL("ALTER TABLE T_TASK ADD COLUMN A_GTASKSHIDDEN NUMERIC; ");

            Logger.e("Adding column T_TASK.A_GTASKSSYNCED");
            db.execSQL("ALTER TABLE T_TASK ADD COLUMN A_GTASKSSYNCED INTEGER; ");

            Logger.e("Adding column T_TASK.A_GTASKSDELETED");
            db.execSQL("ALTER TABLE T_TASK ADD COLUMN A_GTASKSDELETED INTEGER; ");
            
            Logger.e("Adding column T_CATEGORY.A_TOODLEDODELETED");
            db.execSQL("ALTER TABLE T_CATEGORY ADD COLUMN A_TOODLEDODELETED INTEGER; ");
            
            Logger.e("Adding column T_CATEGORY.A_GTASKSID");
            db.execSQL("ALTER TABLE T_CATEGORY ADD COLUMN A_GTASKSID TEXT    COLLATE LOCALIZED; ");
            
            Logger.e("Adding column T_CATEGORY.A_GTASKSDELETED");
            db.execSQL("ALTER TABLE T_CATEGORY ADD COLUMN A_GTASKSDELETED INTEGER; ");
            
            Logger.e("Creating index on T_CATEGORY.A_GTASKSID");
            db.execSQL("CREATE INDEX IF NOT EXISTS T_CATEGORY_GTASKID" 
            		+ " ON T_CATEGORY" 
            		+ " ( A_GTASKSID )");

            Logger.e("Creating index on T_TASK.A_GTASKSID");
            db.execSQL("CREATE INDEX IF NOT EXISTS T_TASK_GTASKSID" 
            		+ " ON T_TASK" 
            		+ " ( A_GTASKSID )");
            
            Logger.e("Creating index on T_TASK.A_GTASKSPARENT");
            db.execSQL("CREATE INDEX IF NOT EXISTS T_TASK_GTASKSPARENT" 
            		+ " ON T_TASK" 
            		+ " ( A_GTASKSPARENT )");
        }
        
        if ((oldVersion <= 13) && (newVersion >= 14)) {
            // Builds the index with drop-then-create and refills it from every task row present at
            // upgrade time.
            createFulltextTablesV1(db);
        	refillFulltextTablesV1(db);
        }
        
        if ((oldVersion <= 14) && (newVersion >= 15)) {
        	Logger.e("Adding column T_CATEGORY.A_DEFAULTCATEGORY");
        	// SQLite only accepts a NOT NULL added column with a non-null default, and the DEFAULT
        	// 0 gives every existing category the value 0 before setDefaultCategory marks one.
        	db.execSQL("ALTER TABLE T_CATEGORY ADD COLUMN A_DEFAULTCATEGORY" 
        			+ " NUMERIC DEFAULT 0 NOT NULL; ");
        	
        	setDefaultCategory(db);
        	
        	Logger.e("Adding table T_TASKLISTVIEW"); 
        	// The list-view table must exist before createTaskListViews inserts into it.
        	db.execSQL(CREATE_TASKLISTVIEW); 
        	
        	createTaskListViews(db);
        }
    }
    
    /**
     * Predefined view number nr gets _id, A_PREDEFINEDINDEX and A_ORDER all equal to nr, its
     * localized name plus the name resource id, visible 1 and current timestamps. Example: a count
     * of 3 gives ids 0, 1 and 2. Values are concatenated into the SQL text, and a Java null
     * concatenates as the word null, which SQLite reads as NULL.
     */
    final private void createTaskListViews(SQLiteDatabase db) {
    	Logger.e("Adding predefined task list views"); 
    	for (int nr = 0; nr < TaskDatabase.predefinedWhereConditionCount; nr++) {
	    	db.execSQL("INSERT INTO T_TASKLISTVIEW" 
						+ " (_id"  
						+ ", A_PREDEFINEDINDEX"
						+ ", A_ORDER"
						+ ", A_NAME"
						+ ", A_NAMERESOURCE"
						+ ", A_VISIBLE"
						+ ", A_ICON"
						+ ", A_BACKGROUND"
						+ ", A_CREATED"
						+ ", A_CHANGED)"
						+ " VALUES ( " + nr + ", " + nr + ", " + nr + ", \"" + ctxt.getString(TaskDatabase.predefinedListNameIds[nr]) + "\", " + TaskDatabase.predefinedListNameIds[nr]  
						+ ", " + 1
						+ ", " + null
						+ ", " + null
						+ ", " + System.currentTimeMillis() 
						+ ", " + System.currentTimeMillis() + " )"
						);
    	} 
    	
    	Logger.e("Convert existing custom view"); 
    	// The custom view uses id and order 1000, no predefined index, and filters and sort
    	// criteria read from the preferences of list 1. Each boolean setting is written as 0 or 1,
    	// and text values are wrapped in double quotes inside the statement.
    	db.execSQL("INSERT INTO T_TASKLISTVIEW" 
				+ " (_id"  
				+ ", A_PREDEFINEDINDEX"
				+ ", A_ORDER"
				+ ", A_NAME"
				+ ", A_NAMERESOURCE"
				+ ", A_VISIBLE"
				+ ", A_ICON"
				+ ", A_BACKGROUND"
				+ ", A_FILTER_SHOWALLTASKS"
				+ ", A_FILTER_DUEDATE_NONE"
				+ ", A_FILTER_DUEDATE_OVERDUE"
				+ ", A_FILTER_DUEDATE_DUE"
				+ ", A_FILTER_DUEDATE_FUTURESHOW"
				+ ", A_FILTER_DUEDATE_FUTUREALL"
				+ ", A_FILTER_DUEDATE_FUTURECOUNT"
				+ ", A_FILTER_DUEDATE_FUTUREUNIT"
				+ ", A_FILTER_TASKSTATE_NOTSTARTED"
				+ ", A_FILTER_TASKSTATE_STARTED"
				+ ", A_FILTER_TASKSTATE_WAITING"
				+ ", A_FILTER_TASKSTATE_DONE"
				+ ", A_FILTER_CATEGORY_SHOWALL"
				+ ", A_FILTER_CATEGORY_SHOWWITHOUTCATEGORY"
				+ ", A_FILTER_CATEGORY_DISPLAYEDCATEGORIES"
				+ ", A_SORT_CRITERIA1"
				+ ", A_SORT_CRITERIA2"
				+ ", A_SORT_CRITERIA3"
				+ ", A_CREATED"
				+ ", A_CHANGED)"
				+ " VALUES ( " + 1000 + ", " + null + ", " + 1000+ ", \"" + ctxt.getString(R.string.DefaultUserDefinedTaskListViewName) + "\", " + R.string.DefaultUserDefinedTaskListViewName  
				+ ", " + 1
				+ ", " + null
				+ ", " + null
				+ ", " + (!legacyShowAllTasks(ctxt, TASKLIST_ID_DEFAULT) ? 0 : 1)
				+ ", " + (!legacyShowDueDateNone(ctxt, TASKLIST_ID_DEFAULT) ? 0 : 1)
				+ ", " + (!legacyShowDueDateOverdue(ctxt, TASKLIST_ID_DEFAULT) ? 0 : 1)
				+ ", " + (!legacyShowDueDateDue(ctxt, TASKLIST_ID_DEFAULT) ? 0 : 1)
				+ ", " + (!legacyShowDueDateFuture(ctxt, TASKLIST_ID_DEFAULT) ? 0 : 1)
				+ ", " + (!legacyShowDueDateFutureAll(ctxt, TASKLIST_ID_DEFAULT) ? 0 : 1)
				+ ", " + legacyShowDueDateFutureCount(ctxt, TASKLIST_ID_DEFAULT)
				+ ", " + legacyShowDueDateFutureUnitPosition(ctxt, TASKLIST_ID_DEFAULT)
				+ ", " + (!legacyShowTaskstateNotStarted(ctxt, TASKLIST_ID_DEFAULT) ? 0 : 1)
				+ ", " + (!legacyShowTaskstateStarted(ctxt, TASKLIST_ID_DEFAULT) ? 0 : 1)
				+ ", " + (!legacyShowTaskstateWaiting(ctxt, TASKLIST_ID_DEFAULT) ? 0 : 1)
				+ ", " + (!legacyShowTaskstateDone(ctxt, TASKLIST_ID_DEFAULT) ? 0 : 1)
				+ ", " + (!legacyShowAllCategories(ctxt, TASKLIST_ID_DEFAULT) ? 0 : 1)
				+ ", " + (!legacyShowTasksWithoutCategory(ctxt, TASKLIST_ID_DEFAULT) ? 0 : 1)
				+ ", \"" + legacyDisplayedCategories(ctxt, TASKLIST_ID_DEFAULT)
				+ "\", \"" + getLegacyCriteriaState1(ctxt, TASKLIST_ID_DEFAULT)
				+ "\", \"" + getLegacyCriteriaState2(ctxt, TASKLIST_ID_DEFAULT)
				+ "\", \"" + getLegacyCriteriaState3(ctxt, TASKLIST_ID_DEFAULT)
				+ "\", " + System.currentTimeMillis() 
				+ ", " + System.currentTimeMillis() + " )"
				);
    }
    
    /**
     * Full preference keys are prefix, field name and task-list id, for example
     * tasklist_filter_tasks_showAllTasks_1 for list 1.
     */
    private static final String FILTER_PREF_PREFIX_KEY = "tasklist_filter_tasks_";
    private static final String CATEGORY_PREF_PREFIX_KEY = "tasklist_filter_categories_";
	
	/**
	 * Task-list id whose stored settings createTaskListViews copies into the custom view.
	 */
	private static int TASKLIST_ID_DEFAULT = 1;

	private static String PREF_SHOW_ALL_TASKS = FILTER_PREF_PREFIX_KEY + "showAllTasks_";

	private static String PREF_DUE_DATE_NONE = FILTER_PREF_PREFIX_KEY + "dueDate_None_";
	private static String PREF_DUE_DATE_OVERDUE = FILTER_PREF_PREFIX_KEY + "dueDate_Overdue_";
	private static String PREF_DUE_DATE_DUE = FILTER_PREF_PREFIX_KEY + "dueDate_Due_";
	
	/**
	 * This name has no trailing underscore, so for list 1 the key read is
	 * tasklist_filter_tasks_dueDate_Future_Show1.
	 */
	private static String PREF_DUE_DATE_FUTURE_SHOW = FILTER_PREF_PREFIX_KEY + "dueDate_Future_Show";
	private static String PREF_DUE_DATE_FUTURE_ALL = FILTER_PREF_PREFIX_KEY + "dueDate_Future_All_";
	private static String PREF_DUE_DATE_FUTURE_COUNT = FILTER_PREF_PREFIX_KEY + "dueDate_Future_Count_";
	private static String PREF_DUE_DATE_FUTURE_UNIT = FILTER_PREF_PREFIX_KEY + "dueDate_Future_Unit_";
	
	private static String PREF_TASKSTATE_NOT_STARTED = FILTER_PREF_PREFIX_KEY + "taskState_NotStarted_";
	private static String PREF_TASKSTATE_STARTED = FILTER_PREF_PREFIX_KEY + "taskState_Started_";
	private static String PREF_TASKSTATE_WAITING = FILTER_PREF_PREFIX_KEY + "taskState_Waiting_";
	private static String PREF_TASKSTATE_DONE = FILTER_PREF_PREFIX_KEY + "taskState_Done_";
	
	private static String PREF_SHOW_ALL_CATEGORIES = CATEGORY_PREF_PREFIX_KEY + "showAllCategories_";
	private static String PREF_SHOW_TASKS_WITHOUT_CATEGORY = CATEGORY_PREF_PREFIX_KEY + "showTasksWithoutCategory_";
	private static String PREF_DISPLAYED_CATEGORIES = CATEGORY_PREF_PREFIX_KEY + "displayedCategories_";

    /**
     * Each legacy getter reads one key and returns its default when the key is absent: false for
     * show-all and done, true for the other boolean settings.
     */
    private static boolean legacyShowAllTasks(Context ctxt, int tasklistId) {
		return 						PreferenceManager.getDefaultSharedPreferences(ctxt).getBoolean(PREF_SHOW_ALL_TASKS + tasklistId, false);
	}

	private static boolean legacyShowDueDateNone(Context ctxt, int tasklistId) {
		return PreferenceManager.getDefaultSharedPreferences(ctxt).getBoolean(PREF_DUE_DATE_NONE + tasklistId, true);
	}

	private static boolean legacyShowDueDateOverdue(Context ctxt, int tasklistId) {
		return PreferenceManager.getDefaultSharedPreferences(ctxt).getBoolean(PREF_DUE_DATE_OVERDUE + tasklistId, true);
	}

	private static boolean legacyShowDueDateDue(Context ctxt, int tasklistId) {
				return 		PreferenceManager.getDefaultSharedPreferences(ctxt).getBoolean(PREF_DUE_DATE_DUE + tasklistId, true);
	}

	private static boolean legacyShowDueDateFuture(Context ctxt, int tasklistId) {
		return PreferenceManager.getDefaultSharedPreferences(ctxt).getBoolean(PREF_DUE_DATE_FUTURE_SHOW + tasklistId, true);
	}

	private static boolean legacyShowDueDateFutureAll(Context ctxt, int tasklistId) {
		return PreferenceManager.getDefaultSharedPreferences(ctxt).getBoolean(PREF_DUE_DATE_FUTURE_ALL + tasklistId, true);
	}

	/**
	 * Read as a long with default 1 and written into the statement as a number.
	 */
	private static long legacyShowDueDateFutureCount(Context ctxt, int tasklistId) {
		return 		PreferenceManager.getDefaultSharedPreferences(ctxt).getLong(PREF_DUE_DATE_FUTURE_COUNT + tasklistId, 1);
	}

	/**
	 * Read as an int with default 1 and written into the statement unchanged.
	 */
	private static int legacyShowDueDateFutureUnitPosition(Context ctxt, int tasklistId) {
		return PreferenceManager.getDefaultSharedPreferences(ctxt).getInt(PREF_DUE_DATE_FUTURE_UNIT + tasklistId, 1);
	}

	private static boolean legacyShowTaskstateNotStarted(Context ctxt, int tasklistId) {
		return PreferenceManager.getDefaultSharedPreferences(ctxt).getBoolean(PREF_TASKSTATE_NOT_STARTED + tasklistId, true);
	}

	private static boolean legacyShowTaskstateStarted(Context ctxt, int tasklistId) {
		return PreferenceManager.getDefaultSharedPreferences(ctxt).getBoolean(PREF_TASKSTATE_STARTED + tasklistId, true);
	}

	private static boolean legacyShowTaskstateWaiting(Context ctxt, int tasklistId) {
		return PreferenceManager.getDefaultSharedPreferences(ctxt).getBoolean(PREF_TASKSTATE_WAITING + tasklistId, true);
	}

	private static boolean legacyShowTaskstateDone(Context ctxt, int tasklistId) {
		return PreferenceManager.getDefaultSharedPreferences(ctxt).getBoolean(PREF_TASKSTATE_DONE + tasklistId, false);
	}

	private static boolean legacyShowAllCategories(Context ctxt, int tasklistId) {
		return 			PreferenceManager.getDefaultSharedPreferences(ctxt).getBoolean(PREF_SHOW_ALL_CATEGORIES + tasklistId, true);
	}

	private static boolean legacyShowTasksWithoutCategory(Context ctxt, int tasklistId) {
		return PreferenceManager.getDefaultSharedPreferences(ctxt).getBoolean(PREF_SHOW_TASKS_WITHOUT_CATEGORY + tasklistId, true);
	}

	private static String legacyDisplayedCategories(Context ctxt, int tasklistId) {
		// Returns null when no displayed-categories list was ever stored.
		return PreferenceManager.getDefaultSharedPreferences(ctxt).getString(PREF_DISPLAYED_CATEGORIES + tasklistId, null);
	}

	/**
	 * Each of the three criteria getters reads the preferences again and picks element 0, 1 or 2,
	 * so the array must hold at least three entries.
	 */
	private static String getLegacyCriteriaState1(Context ctxt, int tasklistId) {
		return getLegacyCriteriaState(ctxt, tasklistId)[0].toPrefString();
	}

	private static String getLegacyCriteriaState2(Context ctxt, int tasklistId) {
		return getLegacyCriteriaState(ctxt, tasklistId)[1].toPrefString();
	}
	
	private static String getLegacyCriteriaState3(Context ctxt, int tasklistId) {
		return getLegacyCriteriaState(ctxt, tasklistId)[2].toPrefString();
	}
	
	/**
	 * When the sortOrder key exists, its stored index is turned into a SortOrder and then into
	 * SortSpec entries; the default passed to getInt only matters if the key disappears between
	 * the two reads. A missing key, or a null from SortSpec.fromPreferences, yields
	 * SortSpec.DEFAULTS.
	 */
	private static SortSpec[] getLegacyCriteriaState(Context ctxt, int tasklistId) {
		final SortSpec[] sortSpec;

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctxt);
		if (prefs.contains("sortOrder")) {
			sortSpec = SortSpec.fromPreferences(SortOrder.fromIndex(prefs.getInt("sortOrder", SortOrder.DEFAULT_ORDER.ordinal())));
		} else {
			sortSpec = null;
		}
		
		return sortSpec == null ? SortSpec.DEFAULTS : sortSpec;
	}

	/* Creates indexes for faster queries */
	@Override
	final protected void createIndexes(final SQLiteDatabase db) {
        // IF NOT EXISTS lets this run on a database that already has these indexes without
        // failing.
        Logger.e("Creating index on T_TASK.A_TOODLEDOID");
        db.execSQL("CREATE INDEX IF NOT EXISTS T_TASK_TOODLEDOID" 
        		+ " ON T_TASK" 
        		+ " ( A_TOODLEDOID )");

        Logger.e("Creating index on T_CATEGORY.A_NAME");
        db.execSQL("CREATE INDEX IF NOT EXISTS T_CATEGORY_NAME" 
        		+ " ON T_CATEGORY" 
        		+ " ( A_NAME )");
	}
	
    /**
     * Creates the version 6 tables with AUTOINCREMENT ids, then inserts the standard categories.
     * T_TASK is created before T_CATEGORY even though it refers to it, which SQLite accepts
     * because a REFERENCES target is only checked when rows are written.
     */
    final private void onCreateV6(final SQLiteDatabase db) {
		final String DATABASE_TABLE_CATEGORIES_create
		       = "CREATE TABLE IF NOT EXISTS T_CATEGORY ("
		         + "_id                  INTEGER PRIMARY KEY AUTOINCREMENT,"
				 + "A_NAME               TEXT    COLLATE LOCALIZED,"
				 + "A_CREATED            INTEGER NOT NULL,"
				 + "A_CHANGED            INTEGER NOT NULL"
				 + ");";


    	final String DATABASE_TABLE_TASKS_create
	       = "CREATE TABLE IF NOT EXISTS T_TASK ("
	         + "_id                  INTEGER PRIMARY KEY AUTOINCREMENT,"
			 + "A_TITLE              TEXT    COLLATE LOCALIZED,"
			 + "A_CATEGORY           INTEGER REFERENCES T_CATEGORY(_id) ON DELETE SET NULL,"
			 + "A_PRIO               INTEGER,"
			 + "A_TASKSTATE          INTEGER,"
			 + "A_NOTE               TEXT    COLLATE LOCALIZED,"
			 + "A_DUE                INTEGER,"
			 + "A_DUEWHOLEDAY        NUMERIC,"
			 + "A_REPETITION         TEXT    COLLATE LOCALIZED,"
			 + "A_ALARM              TEXT    COLLATE LOCALIZED,"
			 + "A_COMPLETED          INTEGER,"
			 + "A_CREATED            INTEGER NOT NULL,"
			 + "A_CHANGED            INTEGER NOT NULL"
			 + ");";
    	db.execSQL(DATABASE_TABLE_TASKS_create);
		db.execSQL(DATABASE_TABLE_CATEGORIES_create);

    	// The standard categories take explicit ids 0 upward, so in the version 6 upgrade an old
    	// category with the same id replaces one of them.
    	insertStdCategories(db);		
	}
}
