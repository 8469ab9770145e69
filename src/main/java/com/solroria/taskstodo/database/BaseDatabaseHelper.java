/*
 * Builds a fresh database in one pass. SQLiteOpenHelper calls onCreate only when the stored
 * version is 0, as for a new file, and wraps it in a transaction, so a failure anywhere leaves no
 * half-built tables. The three tables and the three Google Tasks id indexes come first. Then the
 * subclass hooks createIndexes and populateNewDatabase run, in that order, so both can rely on
 * every table existing.
 */
package com.solroria.taskstodo.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app's database. A new database gets the current schema (version 15) at once, then its
 * indexes and its first data.
 */
abstract class BaseDatabaseHelper extends SQLiteOpenHelper {
    /** The task-list view table, as the version 15 upgrade step and onCreate make it. */
    static final String CREATE_TASKLISTVIEW = "CREATE TABLE T_TASKLISTVIEW ("
            + "_id                       INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "A_PREDEFINEDINDEX         INTEGER,"
            + "A_ORDER                   INTEGER,"
            + "A_NAME                    TEXT    COLLATE LOCALIZED,"
            + "A_NAMERESOURCE            INTEGER,"
            + "A_VISIBLE                 NUMERIC DEFAULT 1 NOT NULL,"
            + "A_ICON                    TEXT    COLLATE LOCALIZED,"
            + "A_BACKGROUND              TEXT    COLLATE LOCALIZED,"
            + "A_FILTER_SHOWALLTASKS     NUMERIC DEFAULT 1 NOT NULL,"
            + "A_FILTER_DUEDATE_NONE     NUMERIC DEFAULT 1 NOT NULL,"
            + "A_FILTER_DUEDATE_OVERDUE  NUMERIC DEFAULT 1 NOT NULL,"
            + "A_FILTER_DUEDATE_DUE      NUMERIC DEFAULT 1 NOT NULL,"
            + "A_FILTER_DUEDATE_FUTURESHOW NUMERIC DEFAULT 1 NOT NULL,"
            + "A_FILTER_DUEDATE_FUTUREALL NUMERIC DEFAULT 1 NOT NULL,"
            + "A_FILTER_DUEDATE_FUTURECOUNT INTEGER DEFAULT 1 NOT NULL,"
            + "A_FILTER_DUEDATE_FUTUREUNIT INTEGER DEFAULT 0 NOT NULL,"
            + "A_FILTER_TASKSTATE_NOTSTARTED NUMERIC DEFAULT 1 NOT NULL,"
            + "A_FILTER_TASKSTATE_STARTED NUMERIC DEFAULT 1 NOT NULL,"
            + "A_FILTER_TASKSTATE_WAITING NUMERIC DEFAULT 1 NOT NULL,"
            + "A_FILTER_TASKSTATE_DONE   NUMERIC DEFAULT 1 NOT NULL,"
            + "A_FILTER_CATEGORY_SHOWALL NUMERIC DEFAULT 1 NOT NULL,"
            + "A_FILTER_CATEGORY_SHOWWITHOUTCATEGORY NUMERIC DEFAULT 1 NOT NULL,"
            + "A_FILTER_CATEGORY_DISPLAYEDCATEGORIES TEXT    COLLATE LOCALIZED,"
            + "A_SORT_CRITERIA1          TEXT    COLLATE LOCALIZED,"
            + "A_SORT_CRITERIA2          TEXT    COLLATE LOCALIZED,"
            + "A_SORT_CRITERIA3          TEXT    COLLATE LOCALIZED,"
            + "A_CREATED                 INTEGER NOT NULL,"
            + "A_CHANGED                 INTEGER NOT NULL"
            + ");";

    /**
     * SQLiteOpenHelper opens the file by this name, so a different name makes the app start with
     * an empty database while the old file stays untouched.
     */
    static final String DATABASE_NAME = "taskstodo.db";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file and calls onUpgrade when
     * the stored one is lower, so onCreate must build exactly the schema that upgrading reaches at
     * this number.
     */
    static final int DATABASE_VERSION = 15;

    /**
     * Opening is deferred: SQLiteOpenHelper touches the file only on the first getWritableDatabase
     * or getReadableDatabase call. The null factory gives the default cursors.
     */
    protected BaseDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs last in onCreate, inside the same transaction, so seed rows can rely on every table and
     * index. An exception here also rolls back the tables.
     */
    public abstract void populateNewDatabase(SQLiteDatabase db);

    /**
     * Runs after the three built-in indexes. The index names chosen here must differ from those,
     * since the statements use plain CREATE INDEX and a name clash throws.
     */
    protected abstract void createIndexes(SQLiteDatabase db);

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Categories come first because T_TASK.A_CATEGORY references T_CATEGORY. A_DEFAULTCATEGORY
        // defaults to 0 so inserts may omit it, while A_CREATED and A_CHANGED must be supplied.
        db.execSQL("CREATE TABLE T_CATEGORY ("
                + "_id                  INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "A_NAME               TEXT    COLLATE LOCALIZED,"
                + "A_CREATED            INTEGER NOT NULL,"
                + "A_CHANGED            INTEGER NOT NULL,"
                + "A_DELETED            INTEGER,"
                + "A_TOODLEDOID         INTEGER,"
                + "A_TOODLEDODELETED    INTEGER,"
                + "A_GTASKSID           TEXT    COLLATE LOCALIZED,"
                + "A_GTASKSDELETED      INTEGER,"
                + "A_DEFAULTCATEGORY    NUMERIC DEFAULT 0 NOT NULL"
                + ");");
        // With ON DELETE SET NULL, removing a category row leaves its tasks without a category
        // rather than deleting them, when SQLite enforces foreign keys. COLLATE LOCALIZED sorts
        // the text columns by the device locale.
        db.execSQL("CREATE TABLE T_TASK ("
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
                + "A_ALARMNOTIFICATIONID INTEGER,"
                + "A_COMPLETED          INTEGER,"
                + "A_DELETED            INTEGER,"
                + "A_PARENT             INTEGER,"
                + "A_TOODLEDOID         INTEGER,"
                + "A_TOODLEDOPARENT     INTEGER,"
                + "A_TOODLEDOSYNCED     INTEGER,"
                + "A_TOODLEDODELETED    INTEGER,"
                + "A_GTASKSID           TEXT    COLLATE LOCALIZED,"
                + "A_GTASKSPARENT       TEXT    COLLATE LOCALIZED,"
                + "A_GTASKSPOSITION     TEXT    COLLATE LOCALIZED,"
                + "A_GTASKSHIDDEN       NUMERIC,"
                + "A_GTASKSSYNCED       INTEGER,"
                + "A_GTASKSDELETED      INTEGER,"
                + "A_CREATED            INTEGER NOT NULL,"
                + "A_CHANGED            INTEGER NOT NULL"
                + ");");
        // Uses the shared field so a created table matches the one the upgrade step makes;
        // changing that string affects both paths.
        db.execSQL(CREATE_TASKLISTVIEW);
        db.execSQL("CREATE INDEX T_CATEGORY_GTASKID ON T_CATEGORY ( A_GTASKSID )");
        db.execSQL("CREATE INDEX T_TASK_GTASKSID ON T_TASK ( A_GTASKSID )");
        db.execSQL("CREATE INDEX T_TASK_GTASKSPARENT ON T_TASK ( A_GTASKSPARENT )");
        createIndexes(db);
        populateNewDatabase(db);
    }
}
