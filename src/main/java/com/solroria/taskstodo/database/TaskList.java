/*
 * Represents a saved task list view, holding filter settings for due-date buckets, task states and
 * categories plus up to three sort criteria, stored as a row of T_TASKLISTVIEW. Instances carry
 * those settings in memory through DbRecord. The static helpers read single columns straight from
 * the table by row id, each passing the id as a string bind argument. parseCategoryIds turns the
 * stored comma-separated category string into a set of ids, and buildOrderClause turns the three
 * stored sort criteria, parsed as SortSpec, into an SQL ORDER BY clause.
 */
package com.solroria.taskstodo.database;

import android.content.Context;
import android.database.Cursor;

import com.solroria.taskstodo.ui.task.SortSpec;
import com.solroria.util.IoUtils;
import com.solroria.util.Joiner;
import com.solroria.util.Logger;
import com.solroria.util.StringUtils;
import com.solroria.util.TimeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This class implements a Task List as a View, permitting filtering, sorting and restricting tasks
 * to specific categories.
 */
public final class TaskList extends DbRecord<TaskList> implements Cloneable {

    /**
     * Passes every value unchanged and in the same order to DbRecord. displayedCategories uses the
     * comma-separated id format that parseCategoryIds reads.
     */
    public TaskList(Long id, Integer predefinedIndex, Integer order, String name,
                    Integer nameResource,	boolean visible, String icon, String background, boolean showAllTasks, boolean dueNone,
                    boolean dueOverdue, boolean dueDue, boolean futureShow, boolean futureAll, long futureCount,
                    int futureUnit, boolean notStarted, boolean started, boolean waiting,
                    boolean done, boolean categoryShowAll, boolean showWithoutCategory, String displayedCategories,
                    String sortCriteria1, String sortCriteria2, String sortCriteria3, Date created, Date changed) {
        super(id, predefinedIndex, order, name, nameResource, visible, icon,
                background, showAllTasks, dueNone,
                dueOverdue, dueDue, futureShow, futureAll, futureCount,
                futureUnit, notStarted, started, waiting,
                done, categoryShowAll, showWithoutCategory, displayedCategories,
                sortCriteria1, sortCriteria2, sortCriteria3, created, changed);
    }

    public TaskList() {
        // Default view: visible, with every due, state and category filter enabled, a future count
        // of 1 and a unit of 0.
        this(null, null, null, "", null, true, null, null, true, true, true,
                true, true, true, 1L, 0, true, true, true, true, true, true,
                null,
                null,
                null,
                null, new Date(), new Date());
    }

    @Override
    public final Object clone() {
        // Delegates to copy, so a failure in the superclass clone surfaces as an unchecked
        // IllegalStateException rather than CloneNotSupportedException.
        return copy();
    }

    public final boolean isPredefined() {
        // A list counts as predefined whenever its predefined index is set, whatever its value.
        return super.getPredefinedIndex() != null;
    }

    public final CharSequence getChangedText(Context context) {
        return TimeUtils.formatDateOrText(context, getChanged(), null);
    }

    public final CharSequence getCreatedText(Context context) {
        return TimeUtils.formatDateOrText(context, getCreated(), null);
    }

    public static void touch() {
    }

    public final TaskList copy() {
        try {
            // Any exception from the superclass clone is logged and rethrown as
            // IllegalStateException, so callers need no try block.
            return (TaskList) super.clone();
        } catch (Exception e) {
            Logger.error(e);
            throw new IllegalStateException(e);
        }
    }

    public static boolean isPredefined(int taskListId) {
        // Makes the same test as the instance method, but in SQL on the stored row for the given
        // id.
        return DatabaseHelper.queryBoolean("Select A_PREDEFINEDINDEX IS NOT NULL from T_TASKLISTVIEW where _id = ?",
                taskListId + "");
    }

    public final void clearNameResource() {
        setNameResource(null);
    }

    public static boolean isShowAllTasks(int taskListId) {
        return DatabaseHelper.queryBoolean("Select A_FILTER_SHOWALLTASKS from T_TASKLISTVIEW where _id = ?",
                taskListId + "");
    }

    public static boolean isDueNone(int taskListId) {
        return DatabaseHelper.queryBoolean("Select A_FILTER_DUEDATE_NONE from T_TASKLISTVIEW where _id = ?",
                taskListId + "");
    }

    public static boolean isDueOverdue(int taskListId) {
        return DatabaseHelper.queryBoolean("Select A_FILTER_DUEDATE_OVERDUE from T_TASKLISTVIEW where _id = ?",
                taskListId + "");
    }

    public static boolean isDueDue(int taskListId) {
        return DatabaseHelper.queryBoolean("Select A_FILTER_DUEDATE_DUE from T_TASKLISTVIEW where _id = ?",
                taskListId + "");
    }

    public static boolean isDueFutureShow(int taskListId) {
        return DatabaseHelper.queryBoolean("Select A_FILTER_DUEDATE_FUTURESHOW from T_TASKLISTVIEW where _id = ?",
                taskListId + "");
    }

    public static boolean isDueFutureAll(int taskListId) {
        return DatabaseHelper.queryBoolean("Select A_FILTER_DUEDATE_FUTUREALL from T_TASKLISTVIEW where _id = ?",
                taskListId + "");
    }

    public static long getFutureDueCount(int taskListId) {
        final Long result = DatabaseHelper.queryLong("Select A_FILTER_DUEDATE_FUTURECOUNT from T_TASKLISTVIEW where _id = ?",
                taskListId + "");
        // A null result falls back to a count of 1, the same value the no-argument constructor
        // uses.
        return result == null ? 1L : result;
    }

    public static int getFutureDueUnit(int taskListId) {
        final Integer result = DatabaseHelper.queryInt("Select A_FILTER_DUEDATE_FUTUREUNIT from T_TASKLISTVIEW where _id = ?",
                taskListId + "");
        // A null result falls back to unit 0, matching the no-argument constructor.
        return result == null ? 0 : result;
    }

    public static boolean isNotStarted(int taskListId) {
        return DatabaseHelper.queryBoolean("Select A_FILTER_TASKSTATE_NOTSTARTED from T_TASKLISTVIEW where _id = ?",
                taskListId + "");
    }

    public static boolean isStarted(int taskListId) {
        return DatabaseHelper.queryBoolean("Select A_FILTER_TASKSTATE_STARTED from T_TASKLISTVIEW where _id = ?",
                taskListId + "");
    }

    public static boolean isWaiting(int taskListId) {
        return DatabaseHelper.queryBoolean("Select A_FILTER_TASKSTATE_WAITING from T_TASKLISTVIEW where _id = ?",
                taskListId + "");
    }

    public static boolean isDoneFilter(int taskListId) {
        return DatabaseHelper.queryBoolean("Select A_FILTER_TASKSTATE_DONE from T_TASKLISTVIEW where _id = ?",
                taskListId + "");
    }

    public static boolean isCategoryShowAll(int taskListId) {
        return DatabaseHelper.queryBoolean("Select A_FILTER_CATEGORY_SHOWALL from T_TASKLISTVIEW where _id = ?",
                taskListId + "");
    }

    public static boolean isShowWithoutCategory(int taskListId) {
        return DatabaseHelper.queryBoolean("Select A_FILTER_CATEGORY_SHOWWITHOUTCATEGORY from T_TASKLISTVIEW where _id = ?",
                taskListId + "");
    }

    public static String getDisplayedCategories(int taskListId) {
        return DatabaseHelper.queryString("Select A_FILTER_CATEGORY_DISPLAYEDCATEGORIES from T_TASKLISTVIEW where _id = ?",
                taskListId + "");
    }

    public static Set<Long> getCategoryIds(Context context, int taskListId) {
        // A null stored value therefore means every category currently in T_CATEGORY.
        final String catIds = getDisplayedCategories(taskListId);

        return parseCategoryIds(context, catIds);
    }

    /**
     * Handles three cases. Null returns the ids of all rows in T_CATEGORY, and a string
     * StringUtils.isEmpty accepts returns an empty set. Any other string is split on commas,
     * skipping literal "null" entries, negative numbers and anything Long.valueOf rejects. For
     * example, "3,null,-1,x, 7" yields {3}, because the leading space makes " 7" unparseable, and
     * duplicate ids collapse in the set.
     */
    public static Set<Long> parseCategoryIds(Context context, String data) {
        Set<Long> result;
        if (data == null) {
            TaskDatabase db = TaskDatabase.getInstance(context);
            Cursor cursor = db.rawQuery("Select _id from T_CATEGORY", new String[]{});
            result = new HashSet<Long>();
            try {
                // A null cursor or a table with no rows leaves the set empty.
                if(cursor!=null && cursor.moveToFirst())
                {
                    do
                    {
                        result.add(cursor.getLong(0));
                    }
                    while (cursor.moveToNext());
                }
            } finally{
                // Closing in finally releases the cursor even if reading a row throws.
                IoUtils.closeQuietly(cursor);
            }
        } else {
            if (!StringUtils.isEmpty(data)) {
                final String[] ids = data.split(",");
                result = new HashSet<Long>();
                for (String id : ids) {
                    if (id != null && !"null".equals(id)) {
                        try {
                            final Long longId = Long.valueOf(id);
                            if (longId >= 0) {
                                result.add(longId);
                            }
                        } catch (NumberFormatException ex) {
                            // ignore
                        }
                    }
                }
            } else {
                result = new HashSet<Long>();
            }
        }
        return result;
    }

    public static String getSortCriteria1(int taskListId) {
        String result = DatabaseHelper.queryString("Select A_SORT_CRITERIA1 from T_TASKLISTVIEW where _id = ?",
                taskListId + "");
        // A null result falls back to the first default criterion, in the same string form as
        // stored values, so SortSpec.parse always gets input.
        if (result == null) result = SortSpec.DEFAULTS[0].toPrefString();
        return result;
    }

    public static String getSortCriteria2(int taskListId) {
        String result = DatabaseHelper.queryString("Select A_SORT_CRITERIA2 from T_TASKLISTVIEW where _id = ?",
                taskListId + "");
        if (result == null) result = SortSpec.DEFAULTS[1].toPrefString();
        return result;
    }

    public static String getSortCriteria3(int taskListId) {
        String result = DatabaseHelper.queryString("Select A_SORT_CRITERIA3 from T_TASKLISTVIEW where _id = ?",
                taskListId + "");
        if (result == null) result = SortSpec.DEFAULTS[2].toPrefString();
        return result;
    }

    private static SortSpec[] getCriteriaState(Context context, int taskListId) {
        // Always returns three entries, one per stored criterion, in priority order.
        return new SortSpec[]{
                SortSpec.parse(getSortCriteria1(taskListId)),
                SortSpec.parse(getSortCriteria2(taskListId)),
                SortSpec.parse(getSortCriteria3(taskListId))
        };
    }

    /**
     * Returns true as soon as one of the three parsed criteria reports isCategory, without
     * examining the later ones.
     */
    public static boolean hasActiveCriteria(Context context, int taskListId) {
        boolean result = false;
        for (SortSpec ss : getCriteriaState(context, taskListId)) {
            if (ss.isCategory()) {
                result = true;
                break;
            }
        }
        return result;
    }

    public static boolean exists(int taskListId) {
        return DatabaseHelper.queryBoolean("Select _id IS NOT NULL from T_TASKLISTVIEW where _id = ?",
                taskListId + "");
    }

    /**
     * Loads the full record, sets its hidden flag and writes the whole record back. An unknown id
     * leaves the database untouched.
     */
    public static void markHidden(Context context, int taskListId) {
        TaskDatabase db = TaskDatabase.getInstance(context);
        TaskList tl = db.findTaskList(Long.valueOf(taskListId));
        if (tl != null) {
            tl.setHidden(true);
            db.updateTaskList(context, tl);
        }

    }

    public static void markDeleted(Context context, int taskListId) {
        TaskDatabase db = TaskDatabase.getInstance(context);
        TaskList tl = db.findTaskList(Long.valueOf(taskListId));
        if (tl != null) {
            tl.setHidden(true);
            db.updateTaskList(context, tl);
        }

    }

    public static void touchAgain() {
    }

    /**
     * Builds the clause from the three criteria in priority order, skipping any whose SQL is
     * empty. T_TASK._id ASC is always appended last, so the clause is never empty and rows with
     * equal sort keys keep a stable order. For example, if only the first criterion yields "X
     * DESC", the result is "ORDER BY X DESC, T_TASK._id ASC".
     */
    public static String buildOrderClause(Context context, int taskListId) {
        final SortSpec[] criteria = getCriteriaState(context, taskListId);
        final List<String> items = new ArrayList<String>();
        for (SortSpec ss : criteria) {
            final String item = ss.toSql();
            if (!StringUtils.isEmpty(item)) {
                items.add(item);
            }
        }
        items.add("T_TASK._id ASC");
        return "ORDER BY " + Joiner.join(items, ", ");
    }

}
