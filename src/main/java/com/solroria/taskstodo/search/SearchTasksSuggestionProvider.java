/*
 * Serves search suggestions for tasks by running a full-text match on T_FULLTEXT_TASK and joining
 * the hits with T_TASK and T_CATEGORY into the column names that Android's search suggestion
 * framework reads. query accepts only this provider's authority. It takes the search text from the
 * first selection argument and the row cap from the uri's limit parameter, then hands both to
 * buildSuggestionCursor, which other code can also call directly. toPrefixQuery rewrites plain
 * input into lowercase prefix terms before the text is pasted into the SQL.
 */
package com.solroria.taskstodo.search;

import android.content.Context;
import android.content.SearchRecentSuggestionsProvider;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

import com.solroria.taskstodo.R;
import com.solroria.taskstodo.database.TaskDatabase;
import com.solroria.taskstodo.database.TaskState;
import com.solroria.taskstodo.database.TasksContentProvider;
import com.solroria.util.AppConfig;
import com.solroria.util.IntentUtils;
import com.solroria.util.Joiner;
import com.solroria.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Provides search suggestions on tasks, found via the full text table T_FULLTEXT_TASK.
 */
public class SearchTasksSuggestionProvider extends SearchRecentSuggestionsProvider {
	/**
	 * Chosen from the build flavor when the class loads. The constructor registers it with the
	 * base class, and query rejects any uri whose authority differs.
	 */
	public static final String AUTHORITY = AppConfig.isProBuild() ? "com.solroria.taskstodo.search.pro" : "com.solroria.taskstodo.search.free";

	private static final int MODE = DATABASE_MODE_QUERIES;

	private TaskDatabase database;

	public SearchTasksSuggestionProvider() {
		// The base class needs the authority and mode set before it serves any request.
		setupSuggestions(AUTHORITY, MODE);
	}

	@Override
	public void attachInfo(final Context context, final ProviderInfo info) {
		super.attachInfo(context, info);

		// Runs after super.attachInfo, because getContext() returns a context only once that call
		// has stored it.
		database = TaskDatabase.getInstance(getContext());
	}

	/**
	 * Uses the first selection argument as query and the uri's limit parameter.
	 */
	@Override
	public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs,
			final String sortOrder) {

		if (AUTHORITY.equals(uri.getAuthority())) {
			Logger.debug("Suggest query " + uri + ", selection " + selection + ", args "
					+ Arrays.deepToString(selectionArgs));

			// Missing or empty selection arguments give an empty query, which toPrefixQuery turns
			// into the single match term "*".
			final String query = selectionArgs != null && selectionArgs.length > 0 ? selectionArgs[0] : "";

			// Passed on boxed, so buildSuggestionCursor never receives null from here and uses
			// this value as the full-text LIMIT.
			final int limit = IntentUtils.parseInt(uri.getQueryParameter("limit"));

			return SearchTasksSuggestionProvider.buildSuggestionCursor(getContext(), query, limit, false);
		}

		throw new IllegalArgumentException("Unknown Uri " + uri);
	}

	/**
	 * Return cursor that builds a query on T_TASK and gives details back that is used by the search suggestion
	 * interface.
	 */
	public static Cursor buildSuggestionCursor(final Context context, final String query, final Integer limit,
			final boolean omitIdForSearchDialog) {
		// Doubles single quotes so the term stays inside the quoted SQL literals it is inlined
		// into; for example, it's becomes it''s.
		final String bindSearchTerm = query.replaceAll("'", "''");
		// A null limit leaves the full-text subquery effectively uncapped.
		final int maxResults = limit != null ? limit : Integer.MAX_VALUE;

		// The subquery yields, for each full-text hit, the docid (joined to the task _id) and the
		// category column, capped at maxResults rows.
		final String ftsSql = "SELECT docid, category " + " FROM T_FULLTEXT_TASK " + " WHERE T_FULLTEXT_TASK match '"
				+ SearchTasksSuggestionProvider.toPrefixQuery(bindSearchTerm) + "' LIMIT " + maxResults
				+ " OFFSET 0";

		// Unless omitIdForSearchDialog is set, an _id column comes first, computed as a fresh
		// object's hashCode plus the task id. suggest_text_2 is the category with its first letter
		// capitalised, then " / ", then the note or empty text. suggest_icon_1 maps each task
		// state to a drawable and uses the help icon for any other state. The left join keeps
		// tasks without a category, and rows are sorted by title.
		String sql = "SELECT " + (omitIdForSearchDialog ? "" : new Object().hashCode() + " + t._id as _id, ")

		// output columns
		+ "t._id, t.A_TITLE, t.A_PRIO, t.A_TASKSTATE, t.A_NOTE, t.A_DUE, t.A_DUEWHOLEDAY, t.A_REPETITION, t.A_ALARM, "
				+ "cat.A_NAME, cat.A_DELETED"

				+ ", A_TITLE AS suggest_text_1, "
				+ "upper(substr(category, 1, 1)) || substr(category, 2) "
				+ " || ' / ' || coalesce(A_NOTE,'') AS suggest_text_2, case A_TASKSTATE when "
				+ TaskState.TODO.ordinal()
				+ " then "
				+ R.drawable.search_result_stop
				+ " when "
				+ TaskState.STARTED.ordinal()
				+ " then "
				+ R.drawable.search_result_play
				+ " when "
				+ TaskState.WAITING.ordinal()
				+ " then "
				+ R.drawable.search_result_pause
				+ " when "
				+ TaskState.DONE.ordinal()
				+ " then "
				+ R.drawable.search_result_check
				+ " else "
				+ R.drawable.ic_action_help
				+ " end  AS suggest_icon_1, "
				+ (new Object().hashCode() + " + t._id AS suggest_intent_data, ")
				+ " 'data id' AS suggest_intent_data_id, t._id AS suggest_intent_extra_data, '"
				+ bindSearchTerm
				+ "' AS suggest_intent_query, '_-1' AS suggest_shortcut_id "

				+ " FROM T_TASK AS t "
				+ " JOIN (   "
				+ ftsSql
				+ ") as f ON t._id = f.docid "
				+ "LEFT JOIN T_CATEGORY AS cat ON A_CATEGORY = cat._id "
				+ "ORDER BY A_TITLE";

		// Every value is inlined into the SQL, so no bind arguments are passed.
		final Cursor cursor = TaskDatabase.rawQuery(sql, new String[0]);

		// Lets observers of the returned cursor hear about changes notified on
		// TasksContentProvider.BASE_URI.
		cursor.setNotificationUri(context.getContentResolver(), TasksContentProvider.BASE_URI);

		return cursor;
	}

	/**
	 * Input containing NEAR, OR, AND, NOT or " -", or starting with "-", passes through unchanged
	 * as a full-text expression. The check is a case-sensitive substring test, so "ORDER" also
	 * passes through. Any other input is split on whitespace and double quotes, and each term is
	 * lowercased and given a trailing "*" unless it already ends with one: Buy Milk becomes buy*
	 * milk*.
	 */
	private static String toPrefixQuery(final String query) {
		// pass "NEAR" or very complicated searches through
		if (query == null || query.contains("NEAR") || query.contains("OR") || query.contains("AND")
				|| query.contains("NOT") || query.contains(" -") || query.startsWith("-"))
			return query;

		// make every term a lowercase prefix term and join them with spaces
		final String[] terms = query.split("\\s+|\"");
		final List<String> newTerms = new ArrayList<String>();
		for (final String term : terms) {
			newTerms.add(term.endsWith("*") ? term.toLowerCase() : term.toLowerCase() + "*");
		}

		return Joiner.join(newTerms, " ");
	}
}
