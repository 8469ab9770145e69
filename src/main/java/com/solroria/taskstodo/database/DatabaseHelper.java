package com.solroria.taskstodo.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solroria.taskstodo.App;

import java.io.Closeable;

/**
 * Access to the app's one shared database. Instances are cheap and are made per use; closing one
 * leaves the shared database open.
 */
public abstract class DatabaseHelper implements Closeable {

    /** The latest instance, for the static queries. */
    protected static DatabaseHelper dbHelper = null;

    private final Context context;

    protected DatabaseHelper(Context context) {
        this.context = (context == null) ? App.getAppContext() : context.getApplicationContext();
        dbHelper = this;
    }

    public SQLiteDatabase getWritableDatabase() {
        return TaskDatabaseHelper.getInstance(context).getWritableDatabase();
    }

    /** The shared database, also before any instance was made. */
    protected static SQLiteDatabase sharedDatabase() {
        return TaskDatabaseHelper.getInstance(dbHelper != null ? dbHelper.context : App.getAppContext()).getWritableDatabase();
    }

    @Override
    public void close() {
        // the shared database stays open
    }

    /** The category with the given id, or null. */
    public Category findCategory(long id) {
        final CategoryCursor cursor = new CategoryCursor(this,
                getWritableDatabase().rawQuery("SELECT * FROM T_CATEGORY WHERE _id = ?", new String[] {"" + id}));
        try {
            return cursor.readFirst();
        } finally {
            cursor.close();
        }
    }

    /** The first cell of the query's first row as a boolean; false when there is no row. */
    public static boolean queryBoolean(String sql, String... args) {
        final Long value = queryLong(sql, args);
        return value != null && value != 0;
    }

    /** The first cell of the query's first row; null when there is no row or the cell is NULL. */
    public static Long queryLong(String sql, String... args) {
        final Cursor cursor = sharedDatabase().rawQuery(sql, args);
        try {
            return (cursor.moveToFirst() && !cursor.isNull(0)) ? cursor.getLong(0) : null;
        } finally {
            cursor.close();
        }
    }

    public static Integer queryInt(String sql, String... args) {
        final Long value = queryLong(sql, args);
        return value == null ? null : value.intValue();
    }

    public static String queryString(String sql, String... args) {
        final Cursor cursor = sharedDatabase().rawQuery(sql, args);
        try {
            return (cursor.moveToFirst() && !cursor.isNull(0)) ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
