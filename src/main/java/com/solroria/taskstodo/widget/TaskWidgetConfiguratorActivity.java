/*
 * Shows the configuration screen for a task widget. It loads each per-widget option from the
 * default shared preferences into spinners and checked text views, and on confirm writes them back
 * before refreshing the widget and returning RESULT_OK. The public static getters read the same
 * keys with the same defaults, so widget code can read the options without this activity. The
 * layout depends on whether the widget's provider is TaskWidgetHC and whether it is a lockscreen
 * widget, and because some controls exist only in some layouts, those controls are null-checked
 * everywhere. A lockscreen widget also gets a screen-off receiver, which is registered in onCreate
 * and unregistered in onDestroy under the same condition.
 */
package com.solroria.taskstodo.widget;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.Spinner;

import com.solroria.html.TemplateWebViewClient;
import com.solroria.taskstodo.R;
import com.solroria.taskstodo.database.TasksContentProvider;
import com.solroria.util.AppConfig;
import com.solroria.util.Logger;
import com.solroria.util.VersionUtils;

/**
 * The configuration screen for the {@link TaskWidget} AppWidget.
 */
public class TaskWidgetConfiguratorActivity extends FragmentActivity
{
	//
	// Members
	//
	
	private static String taskListKey = "widget_hc_taskListView";
	/**
	 * Each key is only a prefix, and the widget id is appended to it, so "widget_hc_theme" for
	 * widget 17 becomes "widget_hc_theme17" and every widget instance keeps its own settings.
	 */
	private static String themeKey = "widget_hc_theme";
	private static String fontSizeKey = "widget_hc_fontSize";
	private static String settingsShownKey = "widget_hc_settingsShown";
	private static String syncShownKey = "widget_hc_syncShown";
	private static String newTaskSpeechShownKey = "widget_hc_newTaskSpeechShown";
	private static String newTaskTextShownKey = "widget_hc_newTaskTextShown";
	private static String priorityShownKey = "widget_hc_priorityShown";
	private static String statusShownKey = "widget_hc_statusShown";
	private static String categoryShownKey = "widget_hc_categoryShown";
	private static String dateShownKey = "widget_hc_dateShown";
	private static String alertShownKey = "widget_hc_alertShown";
	private static String repetitionShownKey = "widget_hc_repetitionShown";
	private static String touchActionBackgroundKey = "widget_hc_touchActionBackground";
	private static String touchActionTaskEntryKey = "widget_hc_touchActionTaskEntry";
	private static String touchActionTaskStateKey = "widget_hc_touchActionTaskState";
	
	/**
	 * Stays invalid until onCreate reads it from the launching intent, and the preference keys,
	 * the receiver cleanup and the result intent all depend on it.
	 */
	protected int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

	private WebView buyProVersionView = null;
	private Spinner taskListSpinner = null;
	private Spinner themeSpinner = null;
	private Spinner fontSizeSpinner = null;
	private CheckedTextView settingsCheckBox = null;
	private CheckedTextView syncCheckBox = null;
	private CheckedTextView newTaskSpeechCheckBox = null;
	private CheckedTextView newTaskTextCheckBox = null;
	private CheckedTextView priorityCheckBox = null;
	private CheckedTextView statusCheckBox = null;
	private CheckedTextView categoryCheckBox = null;
	private CheckedTextView dateCheckBox = null;
	private CheckedTextView alertCheckBox = null;
	private CheckedTextView repetitionCheckBox = null;
	private Spinner backgroundActionSpinner = null;
	private Spinner entryActionSpinner = null;
	private Spinner statusActionSpinner = null;
	private Button neutralButton = null;
	private Button positiveButton = null;
	
	/**
	 * The lockscreen check repeats the one in onCreate, so the receiver is only unregistered when
	 * it was registered. The cursor is closed only if the spinner was set up, which does not
	 * happen when onCreate exits early on an invalid id.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The spinner's adapter is not managed, so its cursor is closed here.
		if (taskListSpinner != null)
		{
			((SimpleCursorAdapter)taskListSpinner.getAdapter()).getCursor().close();
		}

		if (WidgetTaskQuery.isLockscreenWidget(this, widgetId))
		{
			unregisterReceiver(screenOffReceiver);
		}
	}
	
	/**
	 * Tells the two widget kinds apart by comparing the provider class name of the bound widget
	 * with TaskWidgetHC, and returns false when the manager has no info for the id.
	 */
	public static boolean isHcWidget(Context context, int widgetId)
	{
		AppWidgetProviderInfo widgetInfo =
			AppWidgetManager.getInstance(context).getAppWidgetInfo(widgetId);
		
		return (widgetInfo == null) ? false : 
			TaskWidgetHC.class.getName().equals(widgetInfo.provider.getClassName());
	}
	
	/**
	 * Order matters here: the widget id is read and, for lockscreen widgets, the show-when-locked
	 * flag and the screen-off receiver are set up before super.onCreate and before any content
	 * view is inflated.
	 */
	@Override
	protected void onCreate(Bundle icicle)
	{
		/* Get widget id */ 
		Bundle extras = getIntent().getExtras();
		// Without extras the id stays INVALID_APPWIDGET_ID and the screen closes just below.
		if (extras != null)
		{
			widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		
		/* Check widget */
		if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
		{
			Logger.error("Invalid app widget id");
			// super.onCreate must still run before finishing, since an Activity that skips it
			// fails with a SuperNotCalledException.
			super.onCreate(icicle);
			finish();
			return;
		}
		
		if (WidgetTaskQuery.isLockscreenWidget(this, widgetId))
		{
			Logger.debug("Lockscreen");
			
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

			IntentFilter screenOffFilter = new IntentFilter();
			screenOffFilter.addAction(Intent.ACTION_SCREEN_OFF);
			registerReceiver(screenOffReceiver, screenOffFilter);						
		}
		
		super.onCreate(icicle);
		
		// Cancelled is the default result, so backing out or pressing the neutral button reports a
		// cancel to the widget host, and only the positive button replaces it with RESULT_OK.
		setResult(RESULT_CANCELED);

		Logger.debug(isHcWidget(this, widgetId) ? " HC widget" : " classic widget");
		// A non-HC widget gets the classic layout, an HC lockscreen widget the lockscreen layout,
		// and any other HC widget the normal HC layout. Views absent from the chosen layout come
		// back null from findViewById.
		int layoutId = !isHcWidget(this, widgetId) ? R.layout.task_widget_configuration :
				WidgetTaskQuery.isLockscreenWidget(this, widgetId) ? R.layout.task_widget_hc_configuration_lockscreen : 
					R.layout.task_widget_hc_configuration;
		setContentView(layoutId);
		
		//
		// Get views
		//
		
		buyProVersionView = (WebView)findViewById(R.id.BuyProVersionText);
		taskListSpinner = (Spinner)findViewById(R.id.TaskListView);
		
		// Rows come sorted by A_ORDER, and the spinner shows A_NAME. The adapter's item ids come
		// from the cursor's _id column, which is what saveSettings stores. The cursor is closed in
		// onDestroy.
		SimpleCursorAdapter adapter =
			new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, 
				getContentResolver().query(TasksContentProvider.TASKLISTVIEWS_URI, null, null, null, "A_ORDER"),
				new String[] { "A_NAME" },
				new int[] { android.R.id.text1 });
		
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		taskListSpinner.setAdapter(adapter);
		// Translates the stored list id, or the default 1000 when none is stored, into a cursor
		// position, and gets -1 when no row has that id.
		taskListSpinner.setSelection(
				findRowPosition(adapter.getCursor(), getTaskListId(this, widgetId)));

		themeSpinner = (Spinner)findViewById(R.id.Theme);
		// On non-legacy versions the theme entries are replaced by the Widget_Theme_Entries array.
		// Otherwise the spinner keeps whatever adapter the layout gives it.
		if (!VersionUtils.isLegacyVersion())
		{
			ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, 
					android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.Widget_Theme_Entries));
			
			arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			themeSpinner.setAdapter(arrayAdapter);
		}
		// The stored theme is the spinner position itself, so the order of the entries decides
		// what isClassicTheme, isLightTheme and isAdvancedTheme report.
		themeSpinner.setSelection(getTheme(this, widgetId));
		
		fontSizeSpinner = (Spinner)findViewById(R.id.FontSize);
		// The font size spinner, the four icon toggles and the status action spinner exist only in
		// some layouts, hence the null checks here and in saveSettings.
		if (fontSizeSpinner != null)
		{
			fontSizeSpinner.setSelection(getFontSize(this, widgetId));
		}
		
		settingsCheckBox = (CheckedTextView)findViewById(R.id.Widget_Show_Settings);
		if (settingsCheckBox != null)
		{
			settingsCheckBox.setChecked(isSettingsShown(this, widgetId));
		}
		
		syncCheckBox = (CheckedTextView)findViewById(R.id.Widget_Show_Sync);
		if (syncCheckBox != null)
		{
			syncCheckBox.setChecked(isSyncShown(this, widgetId));
		}
		
		newTaskSpeechCheckBox = (CheckedTextView)findViewById(R.id.Widget_Show_New_Speech);
		if (newTaskSpeechCheckBox != null)
		{
			newTaskSpeechCheckBox.setChecked(isNewTaskSpeechShown(this, widgetId));
		}
		
		newTaskTextCheckBox = (CheckedTextView)findViewById(R.id.Widget_Show_New_Text);
		if (newTaskTextCheckBox != null)
		{
			newTaskTextCheckBox.setChecked(isNewTaskTextShown(this, widgetId));
		}
		
		// From here on the priority to repetition toggles and the background and entry action
		// spinners are dereferenced unchecked, so every layout used must contain them.
		priorityCheckBox = (CheckedTextView)findViewById(R.id.Priority);
		priorityCheckBox.setChecked(isPriorityShown(this, widgetId));

		statusCheckBox = (CheckedTextView)findViewById(R.id.Status);
		statusCheckBox.setChecked(isStatusShown(this, widgetId));
		
		categoryCheckBox = (CheckedTextView)findViewById(R.id.Category);
		categoryCheckBox.setChecked(isCategoryShown(this, widgetId));

		dateCheckBox = (CheckedTextView)findViewById(R.id.Date);
		dateCheckBox.setChecked(isDateShown(this, widgetId));
		
		alertCheckBox = (CheckedTextView)findViewById(R.id.Alert);
		alertCheckBox.setChecked(isAlertShown(this, widgetId));

		repetitionCheckBox = (CheckedTextView)findViewById(R.id.Repetition);
		repetitionCheckBox.setChecked(isRepetitionShown(this, widgetId));

		backgroundActionSpinner = (Spinner)findViewById(R.id.BackgroundAction);
		backgroundActionSpinner.setSelection(getTouchActionBackground(this, widgetId));

		entryActionSpinner = (Spinner)findViewById(R.id.EntryAction);
		entryActionSpinner.setSelection(getTouchActionTaskEntry(this, widgetId));

		statusActionSpinner = (Spinner)findViewById(R.id.StatusAction);
		if (statusActionSpinner != null)
		{
			statusActionSpinner.setSelection(getTouchActionTaskState(this, widgetId));
		}
		
		// In the non-pro version the options still show their stored or default values, and
		// saveSettings still writes those values back. The task list and theme spinners stay
		// enabled.
		if (!AppConfig.isProVersion())
		{
			Logger.debug("Deactivating configuration");

			if (fontSizeSpinner != null)
			{
				fontSizeSpinner.setEnabled(false);
			}
			
			if (settingsCheckBox != null)
			{
				settingsCheckBox.setEnabled(false);
			}
			if (syncCheckBox != null)
			{
				syncCheckBox.setEnabled(false);
			}
			if (newTaskSpeechCheckBox != null)
			{
				newTaskSpeechCheckBox.setEnabled(false);
			}
			if (newTaskTextCheckBox != null)
			{
				newTaskTextCheckBox.setEnabled(false);
			}
			priorityCheckBox.setEnabled(false);
			statusCheckBox.setEnabled(false);
			categoryCheckBox.setEnabled(false);
			dateCheckBox.setEnabled(false);
			alertCheckBox.setEnabled(false);
			repetitionCheckBox.setEnabled(false);
			
			backgroundActionSpinner.setEnabled(false);
			entryActionSpinner.setEnabled(false);
			
			if (statusActionSpinner != null)
			{
				statusActionSpinner.setEnabled(false);
			}

			buyProVersionView.setVisibility(View.VISIBLE);

			// Loads the raw limited_buy_pro_version template into the now visible web view.
			TemplateWebViewClient.install(this, buyProVersionView, R.raw.limited_buy_pro_version, null);
		}
		
		//
		// Set buttons
		//
		
		findViewById(R.id.NegativeButton).setVisibility(View.GONE);
		
		// Closes the screen without saving, so the result stays RESULT_CANCELED.
		neutralButton = (Button)findViewById(R.id.NeutralButton);
		neutralButton.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});
		
		positiveButton = (Button)findViewById(R.id.PositiveButton);
        positiveButton.setOnClickListener(new OnClickListener()
		{
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v)
			{
				// commit writes synchronously, so the preferences already hold the new values when
				// the widget update below runs.
				saveSettings();

				// Push widget update with the new settings
				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(TaskWidgetConfiguratorActivity.this);

				// The HC and classic widgets have separate update entry points with different
				// parameters.
				if (isHcWidget(TaskWidgetConfiguratorActivity.this, widgetId))
				{
					TaskWidgetHC.updateWidget(TaskWidgetConfiguratorActivity.this, appWidgetManager, widgetId);
				}
				else
				{
					TaskWidget.updateWidget(TaskWidgetConfiguratorActivity.this, null, appWidgetManager, widgetId);
				}
				
				// Make sure we pass back the original appWidgetId
				Intent resultValue = new Intent();
				// The host matches the result to the widget by this id.
				resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
				setResult(RESULT_OK, resultValue);
				finish();
			}
		});
	}

	/**
	 * The task list is saved as the selected row's _id, not its position, while themes, font size
	 * and touch actions are saved as spinner positions. A control that is missing from the layout
	 * leaves its key untouched, so the earlier or default value still applies.
	 */
	protected final void saveSettings()
	{
		SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(this).edit();
		
		prefs.putLong(taskListKey + widgetId, taskListSpinner.getAdapter().getItemId(taskListSpinner.getSelectedItemPosition()));
		prefs.putInt(themeKey + widgetId, themeSpinner.getSelectedItemPosition());
		if (fontSizeSpinner != null)
		{
			prefs.putInt(fontSizeKey + widgetId, fontSizeSpinner.getSelectedItemPosition());
		}
		if (settingsCheckBox != null)
		{
			prefs.putBoolean(settingsShownKey + widgetId, settingsCheckBox.isChecked());
		}
		if (syncCheckBox != null)
		{
			prefs.putBoolean(syncShownKey + widgetId, syncCheckBox.isChecked());
		}
		if (newTaskSpeechCheckBox != null)
		{
			prefs.putBoolean(newTaskSpeechShownKey + widgetId, newTaskSpeechCheckBox.isChecked());
		}
		if (newTaskTextCheckBox != null)
		{
			prefs.putBoolean(newTaskTextShownKey + widgetId, newTaskTextCheckBox.isChecked());
		}
		prefs.putBoolean(priorityShownKey + widgetId, priorityCheckBox.isChecked());
		prefs.putBoolean(statusShownKey + widgetId, statusCheckBox.isChecked());
		prefs.putBoolean(categoryShownKey + widgetId, categoryCheckBox.isChecked());
		prefs.putBoolean(dateShownKey + widgetId, dateCheckBox.isChecked());
		prefs.putBoolean(alertShownKey + widgetId, alertCheckBox.isChecked());
		prefs.putBoolean(repetitionShownKey + widgetId, repetitionCheckBox.isChecked());
		
		prefs.putInt(touchActionBackgroundKey + widgetId, backgroundActionSpinner.getSelectedItemPosition());
		prefs.putInt(touchActionTaskEntryKey + widgetId, entryActionSpinner.getSelectedItemPosition());
		if (statusActionSpinner != null)
		{
			prefs.putInt(touchActionTaskStateKey + widgetId, statusActionSpinner.getSelectedItemPosition());
		}
		// The boolean result of commit is not checked.
		prefs.commit();
	}
	
	//
	// Main widget
	//

	public static int getTaskListId(Context context, int appWidgetId)
	{
		// Stored as a long (the adapter item id) but narrowed to int. The default 1000 applies to
		// a widget that has never been saved.
		return (int)PreferenceManager.getDefaultSharedPreferences(context).
				getLong(taskListKey + appWidgetId, 1000L);
	}

	private static int getTheme(Context context, int appWidgetId)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).
				getInt(themeKey + appWidgetId, 0);
	}
	
	public static boolean isClassicTheme(Context context, int appWidgetId)
	{
		// Only position 0 counts as classic.
		return getTheme(context, appWidgetId) == 0; 
	}
	
	public static boolean isLightTheme(Context context, int appWidgetId)
	{
		// Positions 0 and 2 are light. For example, theme 2 is light and advanced but not classic,
		// theme 1 is none of the three, and theme 3 is advanced only.
		int theme = getTheme(context, appWidgetId);	
		
		return (theme == 0) || (theme == 2); 
	}
	
	public static boolean isAdvancedTheme(Context context, int appWidgetId)
	{
		// Every position from 2 up is advanced, so a new entry added after position 3 would also
		// count as advanced.
		return getTheme(context, appWidgetId) >= 2; 
	}

	private static int getFontSize(Context context, int appWidgetId)
	{
		// Default position 1 is the normal size, which maps to scale 1.
		return PreferenceManager.getDefaultSharedPreferences(context).
				getInt(fontSizeKey + appWidgetId, 1);	// Normal
	}
	
	/**
	 * Maps the stored position to a text scale: 0 gives 0.85, 2 gives 1.15 and 3 gives 1.30.
	 * Position 1, or any value outside 0 to 3, falls through to 1.
	 */
	public static float getFontScale(Context context, int appWidgetId)
	{
		int fontSize = getFontSize(context, appWidgetId);
		
        float fontScale = 1;
        
        switch (fontSize)
        {
        case 0:
        	fontScale = 0.85f;	// Small
        	break;
        case 2:
        	fontScale = 1.15f;	// Large
        	break;
        case 3:
        	fontScale = 1.30f;	// Largest
        	break;
        }
		
		return fontScale;
	}
	
	public static boolean isSettingsShown(Context context, int appWidgetId)
	{
		// All the shown-flag getters default to true, so a widget that was never configured shows
		// everything.
		return PreferenceManager.getDefaultSharedPreferences(context).
				getBoolean(settingsShownKey + appWidgetId, true);
	}

	public static boolean isSyncShown(Context context, int appWidgetId)
	{
		// The non-pro version always gets false, whatever is stored, and the same value seeds the
		// disabled checkbox in onCreate.
		return !AppConfig.isProVersion() ? false :
			PreferenceManager.getDefaultSharedPreferences(context).
				getBoolean(syncShownKey + appWidgetId, true);
	}

	public static boolean isNewTaskSpeechShown(Context context, int appWidgetId)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).
				getBoolean(newTaskSpeechShownKey + appWidgetId, true);
	}

	public static boolean isNewTaskTextShown(Context context, int appWidgetId)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).
				getBoolean(newTaskTextShownKey + appWidgetId, true);
	}

	public static boolean isPriorityShown(Context context, int appWidgetId)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).
				getBoolean(priorityShownKey + appWidgetId, true);
	}

	public static boolean isStatusShown(Context context, int appWidgetId)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).
				getBoolean(statusShownKey + appWidgetId, true);
	}

	public static boolean isCategoryShown(Context context, int appWidgetId)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).
				getBoolean(categoryShownKey + appWidgetId, true);
	}

	public static boolean isDateShown(Context context, int appWidgetId)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).
				getBoolean(dateShownKey + appWidgetId, true);
	}

	public static boolean isAlertShown(Context context, int appWidgetId)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).
				getBoolean(alertShownKey + appWidgetId, true);
	}

	public static boolean isRepetitionShown(Context context, int appWidgetId)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).
				getBoolean(repetitionShownKey + appWidgetId, true);
	}

	public static int getTouchActionBackground(Context context, int appWidgetId)
	{
		// The touch-action values are spinner positions. The background action defaults to 0,
		// while the entry action and the task state action default to 1.
		return PreferenceManager.getDefaultSharedPreferences(context).
				getInt(touchActionBackgroundKey + appWidgetId, 0);
	}

	public static int getTouchActionTaskEntry(Context context, int appWidgetId)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).
				getInt(touchActionTaskEntryKey + appWidgetId, 1);
	}

	public static int getTouchActionTaskState(Context context, int appWidgetId)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).
				getInt(touchActionTaskStateKey + appWidgetId, 1);
	}
	
    //
    // Close the screen when the display is turned off
    //
    
    private final BroadcastReceiver screenOffReceiver = new BroadcastReceiver()
    {
        // Closes the screen when the display turns off, so a configuration screen shown over the
        // lock screen does not stay there.
        public void onReceive(Context context, Intent intent)
        {
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) 
            {
            	finish();
            }
        }
    };
    
    /**
     * Scans the rows in a line from the first and returns the cursor position of the first row
     * whose _id equals rowId. For example, with ids 1000, 1001 and 1005, rowId 1005 gives 2. It
     * returns -1 for a null or empty cursor or when nothing matches, and it leaves the cursor
     * moved.
     */
    private static int findRowPosition(Cursor rows, int rowId)
    {
		int position = -1;
    	if (rows != null)
    	{
        	int idColumn = rows.getColumnIndex("_id");
        
           	if (rows.moveToFirst())
           	{
           		do
           		{
           			if (rows.getLong(idColumn) == rowId)
           			{
           				position = rows.getPosition();
           				break;
           			}
           		} while (rows.moveToNext());
           	}
    	}
    	
    	return position;
    }
}
