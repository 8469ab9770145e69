/*
 * Base activity that, on each resume, may check the license and show a deny dialog or a
 * rate-limited nag dialog, then runs any pending search carried by the current intent once. A
 * search reaches the activity as its intent, either at launch or through onNewIntent, which only
 * swaps the intent. onResume then saves the query as a recent suggestion and passes it to the
 * onSearchIntent hook. The options menu adds a search entry, sync in pro builds, settings and
 * info; the search entry is an expandable SearchView when the activity was started by a search.
 * onOptionsItemSelected routes those ids to their screens and dialogs.
 */
package com.solroria.taskstodo.ui.common;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SearchRecentSuggestionsProvider;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.SearchRecentSuggestions;
import android.view.WindowManager;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.solroria.dialog.ALSDialogFragmentHTML;
import com.solroria.dialog.DenyDialog;
import com.solroria.dialog.NagDialog;
import com.solroria.errorreport.CrashReporter;
import com.solroria.lic.LicenseChecker;
import com.solroria.taskstodo.R;
import com.solroria.taskstodo.preferences.PreferencesMainPreHoneycombActivity;
import com.solroria.taskstodo.preferences.PreferencesMainSinceHoneycombActivity;
import com.solroria.taskstodo.search.SearchTasksActivity;
import com.solroria.taskstodo.search.SearchTasksSuggestionProvider;
import com.solroria.taskstodo.sync.SyncAccountType;
import com.solroria.taskstodo.sync.SyncProvider;
import com.solroria.util.AppConfig;
import com.solroria.util.Logger;
import com.solroria.util.VersionUtils;

public abstract class TTDFragmentActivity extends TTDBaseFragmentActivity {
	/**
	 * Shared by all instances of this class. It is created lazily in onResume, then released and
	 * nulled in onDestroy, so the next resume builds a fresh one.
	 */
	private static LicenseChecker licenseChecker;
	protected MenuItem searchItem;

	@Override
	protected void onCreate(final Bundle state) {
		super.onCreate(state);

		// Key presses the activity does not handle start a local search, as
		// DEFAULT_KEYS_SEARCH_LOCAL defines.
		setDefaultKeyMode(Activity.DEFAULT_KEYS_SEARCH_LOCAL);
	}
	
	@Override
	protected void onNewIntent(final Intent intent) {
		// Only replaces the intent that getIntent returns. A search it carries is handled in the
		// next onResume, because a new intent lacks the SearchIntentHandled extra.
		setIntent(intent);
	}

	/**
	 * Проверяет лицензию. Если активити запущена поиском - добавляет запрос
	 * в набор поисковых фраз и вызывает поиск.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// The license is checked when pro links are off or in pro builds; other builds go straight
		// to search handling.
		if (!AppConfig.shouldShowProLinks() || AppConfig.isProBuild()) {
			if (licenseChecker == null) {
				licenseChecker = AppConfig.getLicenseManager(this);
			}
			final LicenseChecker.LicenseState licenseState = licenseChecker.checkLicense();
			Logger.debug("License: "+licenseState.toString());

			switch (licenseState) {
			case Deny: {
				DenyDialog.showDialog(getSupportFragmentManager());
				break;
			}
			case Nag: {
				final long now = System.currentTimeMillis();
				final long nagTimestamp = PreferenceManager.getDefaultSharedPreferences(this).getLong("nagTimestamp", 0);
				// The nag shows at most once per five minutes (1000*60*5 = 300000 ms). With no
				// stored timestamp the default 0 lets the first nag show; a nag shown at time T
				// blocks further nags until after T+300000.
				if (now > nagTimestamp + 1000 * 60 * 5) {
					final long nagTimestampNew = System.currentTimeMillis();
					final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
					editor.putLong("nagTimestamp", nagTimestampNew);
					editor.commit();

					NagDialog.showDialog(getSupportFragmentManager());
				}
				break;
			}
			}
		}

		final Intent intent = getIntent();
		// The SearchIntentHandled flag is written into the same intent after handling. Later
		// resumes with that intent, for example on returning from another screen, neither save the
		// query again nor rerun the search.
		if (isSearchIntent() && intent.getBooleanExtra("SearchIntentHandled", false) == false) {
			final SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
					SearchTasksSuggestionProvider.AUTHORITY, SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
			final String query = intent.getStringExtra(SearchManager.QUERY);
			// Stores the query in the recent-suggestions database under the
			// SearchTasksSuggestionProvider authority, which feeds the search UI's suggestion
			// list.
			suggestions.saveRecentQuery(query, null);

			Logger.info("Searching for "+query);
			onSearchIntent(intent, query);
			intent.putExtra("SearchIntentHandled", true);
		}
	}

	private boolean isSearchIntent() {
		final String action = getIntent().getAction();
		return Intent.ACTION_SEARCH.equals(action);
	}

	/**
	 * Hook for subclasses. It receives the ACTION_SEARCH intent and its query, which is null if
	 * the intent has no query extra.
	 */
	protected void onSearchIntent(final Intent intent, final String query) {
		// Ignore
	}

	@Override
	public void onDestroy() {
		// Errors during release are saved as crash reports instead of propagating, and
		// super.onDestroy runs in finally so the lifecycle completes either way.
		try {
			if (licenseChecker != null) {
				licenseChecker.release();
				licenseChecker = null;
			}
		} catch (final Exception e) {
			CrashReporter.saveReport(this, e);
		} finally {
			super.onDestroy();
		}
	}
	

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		// Activities started by a search get a live SearchView prefilled with the query; others
		// get a plain search item that opens the search dialog.
		if (isSearchIntent()) {
			final SearchView searchView = new SearchView(this);
			final String query = getIntent().getStringExtra(SearchManager.QUERY);
			if (query != null) {
				searchView.setQuery(query, false);
			}
			// Collapsed to an icon everywhere except SearchTasksActivity, where it stays expanded.
			searchView.setIconifiedByDefault(!(this instanceof SearchTasksActivity));
			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextSubmit(final String query) {
					// Returning true consumes the submit, so the SearchView does not launch a
					// search of its own.
					return true;
				}

				@Override
				public boolean onQueryTextChange(final String newText) {
					// Each text change is wrapped in a new ACTION_SEARCH intent and handed to
					// onNewIntent, which in this class only stores it. The query is then picked up
					// by the search handling in onResume.
					final Intent searchIntent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, newText);
					TTDFragmentActivity.this.onNewIntent(searchIntent);
					return true;
				}
			});
			searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
				@Override
				public boolean onSuggestionSelect(final int position) {
					return false;
				}
				
				@Override
				public boolean onSuggestionClick(final int position) {
					// Collapses the action view, and returns false so the SearchView still
					// performs its default handling of the chosen suggestion.
					collapseSearchView();
					return false;
				}
			});
			searchView.setQueryRefinementEnabled(true);
			
			final SearchManager searchManager = (SearchManager)getSystemService(Context.SEARCH_SERVICE);
			// Uses the searchable configuration registered for this activity's component, which
			// links the view to its suggestions.
			searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
			
			// Keeps the soft keyboard hidden when the window opens with the search view present.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

			// Order 251 places search before sync (501), settings (502) and info (506). The item
			// is kept in searchItem for collapseSearchView.
			searchItem = menu
					.add(Menu.NONE, R.id.menuid_search_pro, 251, android.R.string.search_go)
					.setIcon(R.drawable.ic_action_search)
					.setActionView(searchView);
			// In SearchTasksActivity the view is never collapsed; elsewhere it collapses back to
			// the icon.
			if (this instanceof SearchTasksActivity) {
				searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			} else {
				searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_IF_ROOM);
			}
		} else {
			menu.add(Menu.NONE, R.id.menuid_search_pro, 251, android.R.string.search_go)
					.setIcon(R.drawable.ic_action_search)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}

		if (AppConfig.isProBuild()) {
			menu
				.add(Menu.NONE, R.id.menuid_sync_now, 501, R.string.ToodledoSyncNow_Title)
				.setIcon(R.drawable.ic_action_reload)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		
		menu.add(Menu.NONE, R.id.menuid_settings, 502, R.string.Preferences)
			.setIcon(R.drawable.ic_action_settings);

				menu
						.add(Menu.NONE, R.id.menuid_about, 506, R.string.Info)
						.setIcon(R.drawable.ic_action_info);

		return true;
	}

	protected final void collapseSearchView() {
		// Does nothing in SearchTasksActivity, where the search view stays expanded, and before
		// the search item has been created.
		if (!(this instanceof SearchTasksActivity)) {
			if (searchItem != null) {
				searchItem.collapseActionView();
			}
		}
	}

	
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		final MenuItem menuItemSyncNow = menu.findItem(R.id.menuid_sync_now);
		if (menuItemSyncNow != null) {
			// The item is only added in pro builds, so whenever it is present it is enabled.
			menuItemSyncNow.setEnabled(AppConfig.isProBuild());
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menuid_search_pro: {
			// Opens the platform search dialog.
			onSearchRequested();
			break;
		}
		case R.id.menuid_sync_now: {
			// Asks the sync provider for account setup with no account type chosen and the trial
			// flag on.
			SyncProvider.getInstance().showAccountSetup(this, SyncAccountType.NotSpecified, true /*trialOn*/);
			break;
		}
		case R.id.menuid_settings: {
			// Picks the preferences screen built for the running platform version.
			if (VersionUtils.isHoneycombOrLater()) {
				startActivity(new Intent(this, PreferencesMainSinceHoneycombActivity.class));
			} else {
				startActivity(new Intent(this, PreferencesMainPreHoneycombActivity.class));
			}
			break;
		}
		case R.id.menuid_tips: {
			final ALSDialogFragmentHTML dlg = new ALSDialogFragmentHTML();
			dlg.putArgs("HtmlResource", Integer.valueOf(R.raw.tips));
			dlg.show(getSupportFragmentManager());
			break;
		}
		case R.id.menuid_about: {
			final ALSDialogFragmentHTML dlg = new ALSDialogFragmentHTML();
			dlg.putArgs("HtmlResource", Integer.valueOf(R.raw.about));
			dlg.show(getSupportFragmentManager());
			break;
		}
		default: {
			// Unknown ids go to the superclass; the true returned below marks each listed id as
			// handled.
			return super.onOptionsItemSelected(item);
		}
		}
		return true;
	}
}
