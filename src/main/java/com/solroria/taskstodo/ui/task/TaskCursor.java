/*
 * Wraps a task query cursor and builds the SQL query that produces it. The constructor looks up
 * each column index by name once, and the getters read the row the wrapped cursor currently sits
 * on, turning SQL NULL into null, -1 or a caller default. The static queryTasks either fills a
 * stored where clause with today's time bounds or ANDs together filters for deletion, due ranges,
 * task states and categories taken from the list settings. Where a filter can match nothing, it
 * returns an empty MatrixCursor with the same projection and skips the database. Otherwise it
 * returns a raw query result registered for change notification on the provider URI.
 */
package com.solroria.taskstodo.ui.task;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.BaseColumns;
import android.text.format.Time;

import com.solroria.taskstodo.database.TaskDatabase;
import com.solroria.taskstodo.database.TaskList;
import com.solroria.taskstodo.database.TaskState;
import com.solroria.taskstodo.database.TasksContentProvider;
import com.solroria.util.Joiner;
import com.solroria.util.StringUtils;
import com.solroria.util.TimeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

public final class TaskCursor {

    /**
     * The wrapped cursor is not moved here, so the caller must position it before calling any
     * getter.
     */
    private final Cursor cursor;

    /**
     * Each index is resolved once so the getters skip a name lookup per row; getColumnIndex gives
     * -1 for a column the cursor lacks.
     */
    private final int idColumn;
    private final int titleColumn;
    private final int prioColumn;
    private final int stateColumn;
    private final int noteColumn;
    private final int dueColumn;
    private final int dueWholeDayColumn;
    private final int repetitionColumn;
    private final int alarmColumn;
    private final int nameColumn;
    private final int deletedColumn;

    public TaskCursor(Cursor cursor) {
        if (cursor == null) {
            throw new IllegalStateException("cursor was null");
        }

        this.cursor = cursor;

        this.idColumn = cursor.getColumnIndex(BaseColumns._ID);
        this.titleColumn = cursor.getColumnIndex("A_TITLE");
        this.prioColumn = cursor.getColumnIndex("A_PRIO");
        this.stateColumn = cursor.getColumnIndex("A_TASKSTATE");
        this.noteColumn = cursor.getColumnIndex("A_NOTE");
        this.dueColumn = cursor.getColumnIndex("A_DUE");
        this.dueWholeDayColumn = cursor.getColumnIndex("A_DUEWHOLEDAY");
        this.repetitionColumn = cursor.getColumnIndex("A_REPETITION");
        this.alarmColumn = cursor.getColumnIndex("A_ALARM");
        this.nameColumn = cursor.getColumnIndex("A_NAME");
        this.deletedColumn = cursor.getColumnIndex("A_DELETED");
    }

    public Long getId() {
        return cursor.isNull(idColumn) ? null : cursor.getLong(idColumn);
    }

    /**
     * A NULL priority becomes -1 rather than 0, so callers can tell it apart from a stored value.
     */
    public int getPriority() {
        return cursor.isNull(prioColumn) ? -1 : cursor.getInt(prioColumn);
    }

    /**
     * The caller supplies the state for rows whose state column is NULL; the list adapter passes
     * its preferred default task state.
     */
    public int getStateOrDefault(int defaultState) {
        return cursor.isNull(stateColumn) ? defaultState : cursor.getInt(stateColumn);
    }

    public String getTitle() {
        return cursor.isNull(titleColumn) ? null : cursor.getString(titleColumn);
    }

    /**
     * Because the category is left-joined, a task without a category has NULL name and NULL
     * deleted, and gets null. A category with a deletion timestamp gives an empty string, so its
     * name is hidden.
     */
    public String getCategoryName() {
        final Date categoryDeleted = cursor.isNull(deletedColumn) ? null : new
                Date(cursor.getLong(deletedColumn));
        return categoryDeleted != null ? "" : cursor.isNull(nameColumn) ? null : cursor.getString(nameColumn);
    }

    public Date getDue() {
        return cursor.isNull(dueColumn) ? null : new Date(cursor.getLong(dueColumn));
    }

    /**
     * A NULL flag counts as whole-day; otherwise any value above zero counts as true.
     */
    public boolean isDueWholeDay() {
        return cursor.isNull(dueWholeDayColumn) || cursor.getShort(dueWholeDayColumn) > 0;
    }

    public String getNote() {
        return cursor.isNull(noteColumn) ? null : cursor.getString(noteColumn);
    }

    public String getAlarmSpec() {
        return cursor.isNull(alarmColumn) ? null : cursor.getString(alarmColumn);
    }

    public String getRepetition() {
        return cursor.isNull(repetitionColumn) ? null : cursor.getString(repetitionColumn);
    }

    /**
     * Column names for the empty MatrixCursor results, so that an empty result exposes the same
     * columns as a real query and the constructor's lookups still resolve.
     */
    public final static String[] projection = new String[] {
            BaseColumns._ID,
            "A_PRIO",
            "A_TASKSTATE",
            "A_TITLE",
            "A_DUE",
            "A_DUEWHOLEDAY",
            "A_NOTE",
            "A_ALARM",
            "A_REPETITION",
            "A_NAME",
            "A_DELETED"
    };

    /**
     * Builds and runs the task query for one list; an id of -1 is handled like a list set to show
     * all tasks.
     */
    public static Cursor queryTasks(Context context, int taskListId) {
        final String whereClause;
        // Predefined lists keep their where clause as text with placeholders, which are replaced
        // here by epoch-millisecond bounds.
        if (TaskList.isPredefined(taskListId)) {
            final long endOfToday = TimeUtils.getEndOfToday();
            final long endOfYesterday = TimeUtils.getLastMillisOfYesterday();

            whereClause = TaskDatabase.getWhereClause(taskListId)
                    .replace("_END_OF_TODAY_", "" + endOfToday)
                    .replace("_END_OF_YESTERDAY_", "" + endOfYesterday);
        } else {
            final List<String> clauses = new ArrayList<String>();

            // only tasks that are not deleted
            clauses.add("T_TASK.A_DELETED IS NULL");

            // Show-all skips the due and state filters, but the deletion and category filters
            // below still apply.
            final boolean showAllTasks = taskListId == -1 || TaskList.isShowAllTasks(taskListId);

            if (showAllTasks == false) {
                final long endOfYesterday = TimeUtils.getLastMillisOfYesterday();
                final long endOfToday = TimeUtils.getEndOfToday();

                ////////////////////////////////////////
                // DUE
                final Long futureDueCount = TaskList.getFutureDueCount(taskListId);
                // The unit picks which single delta receives the count: 0 days, 1 weeks, 2 months,
                // 3 years. Any other unit leaves all four at zero, so the future bound becomes the
                // end of today.
                final int futureDueUnit = TaskList.getFutureDueUnit(taskListId);
                final long futureDayDelta = futureDueUnit == 0 ? futureDueCount : 0;
                final long futureWeekDelta = futureDueUnit == 1 ? futureDueCount : 0;
                final long futureMonthDelta = futureDueUnit == 2 ? futureDueCount : 0;
                final long futureYearDelta = futureDueUnit == 3 ? futureDueCount : 0;

                // Hour 24 of today rolls over to the start of tomorrow on normalizing. The deltas
                // are added to that start, and subtracting 1 ms gives the last millisecond of the
                // target day. For example, unit 1 with count 2 adds 14 days.
                final Time time = new Time();
                time.setToNow();
                time.set(0, 0, 24, time.monthDay, time.month, time.year);
                TimeUtils.normalizeAllDay(time);
                time.monthDay += futureDayDelta;
                time.monthDay += futureWeekDelta * 7;
                time.month += futureMonthDelta;
                time.year += futureYearDelta;

                final Long endOfFuture = TimeUtils.normalizeAllDay(time) - 1; // include that day

                final boolean dueOverdue = TaskList.isDueOverdue(taskListId);
                final boolean dueDue = TaskList.isDueDue(taskListId);
                final boolean dueFutureShow = TaskList.isDueFutureShow(taskListId);
                final boolean dueFutureAll = TaskList.isDueFutureAll(taskListId);

                // Each range is half-open as (from, to]. Overdue is at or before the end of
                // yesterday, due is the rest of today, and future runs after today up to
                // endOfFuture, or without a bound when all future tasks are wanted.
                final DueRangeSet ranges = new DueRangeSet();
                if (dueOverdue) {
                    ranges.add(new DueRange(null, endOfYesterday));
                }

                if (dueDue) {
                    ranges.add(new DueRange(endOfYesterday, endOfToday));
                }

                if (dueFutureShow) {
                    if (dueFutureAll) {
                        ranges.add(new DueRange(endOfToday, null));
                    } else {
                        ranges.add(new DueRange(endOfToday, endOfFuture));
                    }
                }

                final List<String> rangeClauses = new ArrayList<String>();
                for (final DueRange range : ranges) {
                    // A bound that is null drops its half of the clause. A range with no bounds at
                    // all adds nothing.
                    if (range.from != null || range.to != null) {
                        final String rangeClause = (range.from == null ? "" : "( T_TASK.A_DUE > " + range.from + " )")
                                + (range.from == null || range.to == null ? "" : " AND ")
                                + (range.to == null ? "" : "( T_TASK.A_DUE <= " + range.to
                                        + " )");
                        rangeClauses.add(rangeClause);
                    }
                }

                // The range clauses are ORed and wrapped in parentheses. For example, overdue plus
                // due gives "( ( ( T_TASK.A_DUE <= Y ) ) OR ( ( T_TASK.A_DUE > Y ) AND (
                // T_TASK.A_DUE <= T ) ) )".
                final String completeRangesClause = rangeClauses.size() == 0 ? "" : "( ( "
                        + Joiner.join(rangeClauses, " ) OR ( ")
                        + " ) )";
                final boolean ranges_empty = ranges.isEmpty();

                // When tasks without a due date are wanted, and ranges exist but yield no clause,
                // no due filter is needed. With no ranges at all, only tasks without a due date
                // qualify; otherwise a NULL due date is ORed with the ranges.
                if (TaskList.isDueNone(taskListId)) {
                    // tasks without a due date are included as well
                    if (StringUtils.isEmpty(completeRangesClause)) {
                        if (ranges_empty == false) {
                            // do not add any clause
                        } else {
                            clauses.add("(T_TASK.A_DUE IS NULL)");
                        }
                    } else {
                        clauses.add("(T_TASK.A_DUE IS NULL) OR ("
                                + completeRangesClause
                                + " )");
                    }
                } else {
                    // without "due none" we need at least a due entry
                    if (StringUtils.isEmpty(completeRangesClause)) {
                        // No ranges and no "due none" means no task can match, so the database is
                        // not queried. Ranges without a clause only require that a due date
                        // exists.
                        if (ranges_empty) {
                            return new MatrixCursor(projection, 0);
                        } else {
                            clauses.add("(T_TASK.A_DUE IS NOT NULL)");
                        }
                    } else {
                        clauses.add(completeRangesClause);
                    }
                }

                ////////////////////////////////////////
                // STATES
                final boolean notStarted = TaskList.isNotStarted(taskListId);
                final boolean started = TaskList.isStarted(taskListId);
                final boolean waiting = TaskList.isWaiting(taskListId);
                final boolean done = TaskList.isDoneFilter(taskListId);

                // Each of the four states lands in exactly one list, so the two sizes always add
                // up to 4.
                final List<Integer> included = new ArrayList<Integer>();
                final List<Integer> excluded = new ArrayList<Integer>();

                if (notStarted) {
                    included.add(TaskState.TODO.ordinal());
                } else {
                    excluded.add(TaskState.TODO.ordinal());
                }

                if (started) {
                    included.add(TaskState.STARTED.ordinal());
                } else {
                    excluded.add(TaskState.STARTED.ordinal());
                }

                if (waiting) {
                    included.add(TaskState.WAITING.ordinal());
                } else {
                    excluded.add(TaskState.WAITING.ordinal());
                }

                if (done) {
                    included.add(TaskState.DONE.ordinal());
                } else {
                    excluded.add(TaskState.DONE.ordinal());
                }

                // Picks the shortest clause. None included returns an empty cursor and all four
                // adds no clause. One included uses equality, three included exclude the single
                // remaining state, and two use an IN list.
                switch (included.size()) {
                    case 0:
                        return new MatrixCursor(projection, 0);

                    case 4:
                        // nothing to do
                        break;

                    case 1:
                        clauses.add("T_TASK.A_TASKSTATE == " + included.get(0));
                        break;

                    case 3:
                        clauses.add("T_TASK.A_TASKSTATE <> " + excluded.get(0));
                        break;

                    default:
                        clauses.add("T_TASK.A_TASKSTATE IN ( " + Joiner.join(included, ", ") + " )");
                        break;
                }
            }

            ////////////////////////////////////////
            // CATEGORIES
            final boolean categoryShowAll = TaskList.isCategoryShowAll(taskListId);
            final boolean categoryNone = TaskList.isShowWithoutCategory(taskListId);
            final Set<Long> categoryIds = TaskList.getCategoryIds(context, taskListId);

            // The IN clause is built up front but only added when categoryIds is not empty,
            // because an empty list would give "in (  )".
            if (categoryShowAll == false) {
                final String categoryClause = "T_TASK.A_CATEGORY in ( "
                        + Joiner.join(categoryIds, ", ") + " )";
                // Without the "no category" option, an empty id set can match nothing, so an empty
                // cursor is returned.
                if (categoryNone == false) {
                    if (categoryIds.isEmpty()) {
                        return new MatrixCursor(projection, 0);
                    } else {
                        clauses.add(categoryClause);
                    }
                } else {
                    // Tasks whose category has been deleted count as having no category, matching
                    // the empty name that getCategoryName shows for them.
                    if (categoryIds.isEmpty()) {
                        clauses.add("T_TASK.A_CATEGORY IS NULL OR "
                                + "EXISTS (SELECT 1 FROM T_CATEGORY WHERE _id = T_TASK.A_CATEGORY AND A_DELETED IS NOT NULL )");
                    } else {
                        clauses.add("T_TASK.A_CATEGORY IS NULL OR "
                                + "EXISTS (SELECT 1 FROM T_CATEGORY WHERE _id = T_TASK.A_CATEGORY AND A_DELETED IS NOT NULL ) OR "
                                + categoryClause);
                    }
                }
            }

            // Each clause is wrapped in its own parentheses before the ANDs, so the ORs inside the
            // category and due clauses keep their grouping.
            whereClause = " WHERE " + (clauses.size() == 0 ? "(1 = 1)" : "( ( " + Joiner.join(clauses, " ) AND ( ") + " ) )");
        }

        // The LEFT JOIN keeps tasks that have no category, with cat.A_NAME and cat.A_DELETED as
        // NULL. The list's order clause is appended after the where clause.
        final String sql = "SELECT T_TASK._id, T_TASK.A_TITLE, T_TASK.A_PRIO, T_TASK.A_TASKSTATE, T_TASK.A_NOTE,"
                + " T_TASK.A_DUE, T_TASK.A_DUEWHOLEDAY, T_TASK.A_REPETITION, T_TASK.A_ALARM,"
                + " cat.A_NAME, cat.A_DELETED "
                + " FROM T_TASK LEFT JOIN T_CATEGORY AS cat ON A_CATEGORY = cat._id"
                + whereClause
                + " "
                + TaskList.buildOrderClause(context, taskListId);
        final Cursor cursor = TaskDatabase.rawQuery(sql, new String[0]);
        // Registering on the provider base URI lets a change notified there reach the cursor's
        // content observers.
        cursor.setNotificationUri(context.getContentResolver(), TasksContentProvider.BASE_URI);
        return cursor;
    }

}
