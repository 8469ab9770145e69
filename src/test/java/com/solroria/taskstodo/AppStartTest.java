/*
 * Checks that the first start under Robolectric creates taskstodo.db, seeds its categories and
 * list views, and stores the version code in the default preferences. Calling onCreate again must
 * leave the seed data exactly as it was and must not add it a second time.
 */
package com.solroria.taskstodo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.solroria.taskstodo.database.DatabaseHelper;
import com.solroria.util.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void firstStartCreatesAndSeedsTheDatabaseOnce() {
        // Robolectric has run App.onCreate on an empty data directory: the first run
        final App app = (App) RuntimeEnvironment.getApplication();
        assertTrue(Arrays.asList(app.databaseList()).contains("taskstodo.db"));
        assertSeeded();
        // The default of -1 makes a missing preference fail the comparison.
        assertEquals(AppConfig.getVersionCode(), PreferenceManager.getDefaultSharedPreferences(app).getInt("versionCode", -1));

        // Runs start-up again on the now filled database; the exact counts in assertSeeded catch
        // any rows that get added twice.
        app.onCreate(); // a second start

        assertSeeded();
    }

    private static void assertSeeded() {
        assertEquals(Integer.valueOf(4), DatabaseHelper.queryInt("SELECT count(*) FROM T_CATEGORY"));
        // group_concat gives "Personal" only when exactly one category is the default and has that
        // name; two defaults would give a comma-joined string.
        assertEquals("Personal", DatabaseHelper.queryString("SELECT group_concat(A_NAME) FROM T_CATEGORY WHERE A_DEFAULTCATEGORY = 1"));
        // the 12 predefined views and the user-defined one
        assertEquals(Integer.valueOf(12), DatabaseHelper.queryInt("SELECT count(*) FROM T_TASKLISTVIEW WHERE A_PREDEFINEDINDEX IS NOT NULL"));
        // The user-defined view must have _id 1000 and the name "My tasks".
        assertEquals("My tasks", DatabaseHelper.queryString("SELECT A_NAME FROM T_TASKLISTVIEW WHERE _id = 1000"));
    }
}
