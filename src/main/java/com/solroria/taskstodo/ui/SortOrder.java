/*
 * Each constant lists task columns in sort priority, and getSqlOrder turns that list into an SQL
 * ORDER BY expression. In every key, rows with a null value sort after rows with a value. Category
 * names are read through the alias cat and all other columns through T_TASK, so the query must use
 * those names. Orders that include the due date rebuild their clause on every call; the others
 * reuse the clause built in the constructor.
 */
package com.solroria.taskstodo.ui;

import android.text.format.DateUtils;

import com.solroria.util.Joiner;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * Sort orders for tasks.
 */
public enum SortOrder {
	/**
	 * Every order ends with _id, which gives a full order even when all other keys tie.
	 */
	DUE_PRIORITY_TASKSTATE_TITLE_CREATIONDATE ("A_DUE", "A_PRIO", "A_TASKSTATE", "A_TITLE", "A_CREATED", "_id"),
	DUE_TITLE_PRIORITY_TASKSTATE_CREATIONDATE ("A_DUE", "A_TITLE", "A_PRIO", "A_TASKSTATE", "A_CREATED", "_id"),
	DUE_CATEGORY_PRIORITY_TITLE_CREATIONDATE  ("A_DUE", "A_NAME", "A_PRIO", "A_TITLE", "A_CREATED", "_id"),
	PRIORITY_DUE_TASKSTATE_TITLE_CREATIONDATE ("A_PRIO", "A_DUE", "A_TASKSTATE", "A_TITLE", "A_CREATED", "_id"),
	PRIORITY_CATEGORY_DUE_TASKSTATE_TITLE_CREATIONDATE  ("A_PRIO", "A_NAME", "A_DUE", "A_TASKSTATE", "A_TITLE", "A_CREATED", "_id"),
	TASKSTATE_DUE_PRIORITY_TITLE_CREATIONDATE ("A_TASKSTATE", "A_DUE", "A_PRIO", "A_TITLE", "A_CREATED", "_id"),
	TITLE_DUE_PRIORITY_CREATIONDATE           ("A_TITLE", "A_DUE", "A_PRIO", "A_CREATED", "_id"),
	CATEGORY_PRIORITY_DUE_TITLE_CREATIONDATE  ("A_NAME", "A_PRIO", "A_DUE", "A_TITLE", "A_CREATED", "_id"),
	CATEGORY_DUE_PRIORITY_TITLE_CREATIONDATE  ("A_NAME", "A_DUE", "A_PRIO", "A_TITLE", "A_CREATED", "_id"),
	CATEGORY_TITLE_DUE_PRIORITY_CREATIONDATE  ("A_NAME", "A_TITLE", "A_DUE", "A_PRIO", "A_CREATED", "_id"),
	CATEGORY_TASKSTATE_DUE_PRIORITY_CREATIONDATE  ("A_NAME", "A_TASKSTATE", "A_DUE", "A_PRIO", "A_CREATED", "_id"),
	CHANGEDATE ("A_CHANGED", "_id"),
	CREATIONDATE ("A_CREATED", "_id");

	public final static SortOrder DEFAULT_ORDER = DUE_PRIORITY_TASKSTATE_TITLE_CREATIONDATE;

	private String[] columns;
	private String orderClause;
	private boolean usesCategory = false;
	/**
	 * Cleared by buildOrderClause when A_DUE appears.
	 */
	private boolean orderClauseCacheable = true;

	/** Offset of the local time zone, used to round due dates to local days. */
	private final long tz = TimeZone.getDefault().getOffset(System.currentTimeMillis());

	private SortOrder(String... columns) {
		this.columns = columns;
		// Field initializers, tz among them, have already run here, so the clause can use the
		// time-zone offset.
		this.orderClause = buildOrderClause(columns);
	}

	private String buildOrderClause(String... columns) {
		List<String> ordercolumns = new ArrayList<String>();
		for (String column : columns) {
			if ("A_NAME".equals(column)) {
				usesCategory = true;
				ordercolumns.add("CASE WHEN cat." + column + " IS NULL THEN 1 ELSE 0 END, cat." + column);
			} else if ("A_DUE".equals(column)) {
				// Forces a rebuild on each request. In the formula, with an offset of 3600000 ms,
				// a due value of -3600000 (local midnight) gives (0 + 86400000) / 86400000 = 1,
				// and 86400000 - 3600001 = 82799999, which is 23:59:59.999 local time that day.
				orderClauseCacheable = false;
				// All-day due dates are sorted as the last millisecond of their local day.
				ordercolumns.add("CASE WHEN T_TASK." + column + " IS NULL THEN 1 ELSE 0 END, " +
						"CASE WHEN T_TASK.A_DUEWHOLEDAY = 1 " +
						" THEN ROUND( (T_TASK." + column + " + " + (tz + DateUtils.DAY_IN_MILLIS) + ") / 86400000) * 86400000 - " + (tz + 1L) +
						" ELSE T_TASK." + column + " END");
			} else {
				ordercolumns.add("CASE WHEN T_TASK." + column + " IS NULL THEN 1 ELSE 0 END, T_TASK." + column);
			}
		}
		// Keys are joined with commas, and each null flag comes before its value.
		return Joiner.join(ordercolumns, ", ");
	}

	public final String[] getColumns() {
		return columns;
	}

	public final String getSqlOrder() {
		return orderClauseCacheable ? orderClause : buildOrderClause(columns);
	}

	public static String getDefaultSqlOrder() {
		return DEFAULT_ORDER.getSqlOrder();
	}

	public static SortOrder fromIndex(int orderIndex) {
		// The index follows declaration order, so reordering or inserting constants changes which
		// order a stored index selects. An index out of range throws
		// ArrayIndexOutOfBoundsException.
		return SortOrder.values()[orderIndex];
	}
}
