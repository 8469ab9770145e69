/*
 * Shows the configuration screen for the icons-only task widget. It loads the orientation, theme,
 * line option and four icon toggles from the default shared preferences under per-widget keys. On
 * confirm it writes them back, updates TaskWidgetIconsOnly and returns RESULT_OK, and the static
 * getters let widget code read the same keys with the same defaults. The save button is enabled
 * only while at least one of the four icons is checked. A lockscreen widget shows the screen over
 * the lock screen, hides the orientation choice, and closes the screen when the display turns off,
 * with the receiver registered in onCreate and unregistered in onDestroy.
 */
package com.solroria.taskstodo.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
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
import com.solroria.util.AppConfig;
import com.solroria.util.Logger;
import com.solroria.util.VersionUtils;

/**
 * The configuration screen for the {@link TaskWidgetIconsOnly} AppWidget.
 */
public class TaskWidgetIconsOnlyConfiguratorActivity extends Activity
{
	//
	// Members
	//
	
	private static String orientationKey = "add_task_widget_orientation";
	/**
	 * Keys are prefixes that get the widget id appended, so each widget instance keeps its own
	 * values.
	 */
	private static String themeKey = "add_task_widget_theme";
	private static String holoLinesKey = "add_task_widget_holoLines";
	private static String settingsShownKey = "add_task_widget_settingsShown";
	private static String syncShownKey = "add_task_widget_syncShown";
	private static String newTaskSpeechShownKey = "add_task_widget_newTaskSpeechShown";
	private static String newTaskTextShownKey = "add_task_widget_newTaskTextShown";
	
	/**
	 * Set from the launching intent in onCreate, and used by every key, the receiver cleanup and
	 * the result intent.
	 */
	protected int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

	private WebView buyProVersionView = null;
	private Spinner orientationSpinner = null;
	private Spinner themeSpinner = null;
	private CheckedTextView holoLinesCheckBox = null;
	protected CheckedTextView settingsCheckBox= null;
	protected CheckedTextView syncCheckBox = null;
	protected CheckedTextView newTaskSpeechCheckBox = null;
	protected CheckedTextView newTaskTextCheckBox = null;
	private Button neutralButton = null;
	protected Button positiveButton = null;
	
	/**
	 * Unregisters only under the same lockscreen condition that registered the receiver in
	 * onCreate.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if (WidgetTaskQuery.isLockscreenWidget(this, widgetId))
		{
			unregisterReceiver(screenOffReceiver);
		}
	}
	
	@Override
	protected void onCreate(Bundle icicle)
	{
		/* Get widget id */ 
		Bundle extras = getIntent().getExtras();
		// With no extras the id stays invalid and the screen closes right away.
		if (extras != null)
		{
			widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		
		/* Check widget */
		if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
		{
			Logger.error("Invalid app widget id");
			// super.onCreate is still required before finishing, otherwise the Activity fails with
			// a SuperNotCalledException.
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

		// Leaving by back or by the neutral button therefore reports a cancel to the widget host.
		setResult(RESULT_CANCELED);

		setContentView(R.layout.task_widget_icons_only_configuration);
		
		//
		// Get views
		//
		
		buyProVersionView = (WebView)findViewById(R.id.BuyProVersionText);
		
		orientationSpinner = (Spinner)findViewById(R.id.Orientation);
		orientationSpinner.setSelection(getOrientation(this, widgetId));

		themeSpinner = (Spinner)findViewById(R.id.Theme);
		if (!VersionUtils.isLegacyVersion())
		{
			ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, 
					android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.Widget_Theme_Entries));
			
			arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			themeSpinner.setAdapter(arrayAdapter);
		}
		// The stored value is the spinner position, which isClassicTheme, isLightTheme and
		// isAdvancedTheme interpret.
		themeSpinner.setSelection(getThemeValue(this, widgetId));
		
		holoLinesCheckBox = (CheckedTextView)findViewById(R.id.Widget_Show_HoloLines);
		holoLinesCheckBox.setChecked(isHoloLinesShown(this, widgetId));

		settingsCheckBox = (CheckedTextView)findViewById(R.id.Widget_Show_Settings);
		settingsCheckBox.setChecked(isSettingsShown(this, widgetId));
		
		syncCheckBox = (CheckedTextView)findViewById(R.id.Widget_Show_Sync);
		syncCheckBox.setChecked(isSyncShown(this, widgetId));
		
		newTaskSpeechCheckBox = (CheckedTextView)findViewById(R.id.Widget_Show_New_Speech);
		newTaskSpeechCheckBox.setChecked(isNewTaskSpeechShown(this, widgetId));
		
		newTaskTextCheckBox = (CheckedTextView)findViewById(R.id.Widget_Show_New_Text);
		newTaskTextCheckBox.setChecked(isNewTaskTextShown(this, widgetId));
		
		// The orientation spinner is only hidden, so saveSettings still writes its loaded or
		// default selection.
		if (WidgetTaskQuery.isLockscreenWidget(this, widgetId))
		{
			orientationSpinner.setVisibility(View.GONE);
		}

		// Unlike the task list widget, only the sync toggle is disabled here. isSyncShown returns
		// false for the non-pro version, so the toggle starts unchecked.
		if (!AppConfig.isProVersion())
		{
			Logger.debug("Deactivating configuration");

			syncCheckBox.setEnabled(false);

			buyProVersionView.setVisibility(View.VISIBLE);
			
			TemplateWebViewClient.install(this, buyProVersionView, R.raw.limited_buy_pro_version, null);
		}
		
		//
		// Set buttons
		//
		
		findViewById(R.id.NegativeButton).setVisibility(View.GONE);
		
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
			@Override
			public void onClick(View v)
			{
				// commit is synchronous, so the update below reads the new values.
				saveSettings();

				// Push widget update with the new settings
				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(TaskWidgetIconsOnlyConfiguratorActivity.this);

				TaskWidgetIconsOnly.updateWidget(TaskWidgetIconsOnlyConfiguratorActivity.this, 
						appWidgetManager, widgetId);

				// Make sure we pass back the original appWidgetId
				Intent resultValue = new Intent();
				resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
				setResult(RESULT_OK, resultValue);
				finish();
			}
		});
		
		// Allow saving only while at least one icon is shown
		OnClickListener onClickListener = new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The line option does not count. With all four icon toggles unchecked the button
				// is disabled, and checking any one of them enables it again.
				positiveButton.setEnabled(settingsCheckBox.isChecked() || syncCheckBox.isChecked() ||
						newTaskSpeechCheckBox.isChecked() ||  newTaskTextCheckBox.isChecked());
			}
		};
		
		settingsCheckBox.setOnClickListener(onClickListener);
		syncCheckBox.setOnClickListener(onClickListener);
		newTaskSpeechCheckBox.setOnClickListener(onClickListener);
		newTaskTextCheckBox.setOnClickListener(onClickListener);
		
		// Runs once with a null view, which the listener never reads, so the button's first state
		// matches the loaded values.
		onClickListener.onClick(null);
	}

	/**
	 * Every control exists in this layout, so every key is written on each save.
	 */
	protected final void saveSettings()
	{
		SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(this).edit();

		prefs.putInt(orientationKey + widgetId, orientationSpinner.getSelectedItemPosition());
		prefs.putInt(themeKey + widgetId, themeSpinner.getSelectedItemPosition());
		prefs.putBoolean(holoLinesKey + widgetId, holoLinesCheckBox.isChecked());
		prefs.putBoolean(settingsShownKey + widgetId, settingsCheckBox.isChecked());
		prefs.putBoolean(syncShownKey + widgetId, syncCheckBox.isChecked());
		prefs.putBoolean(newTaskSpeechShownKey + widgetId, newTaskSpeechCheckBox.isChecked());
		prefs.putBoolean(newTaskTextShownKey + widgetId, newTaskTextCheckBox.isChecked());
		prefs.commit();
	}
	
	//
	// Widget
	//

	private static int getOrientation(Context context, int appWidgetId)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).
				getInt(orientationKey + appWidgetId, 0);
	}

	public static boolean isPortrait(Context context, int appWidgetId)
	{
		// Position 0 is portrait, and any other stored value returns false.
		return getOrientation(context, appWidgetId) == 0; 
	}
	
	private static int getThemeValue(Context context, int appWidgetId)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).
				getInt(themeKey + appWidgetId, 0);
	}
	

	public static boolean isClassicTheme(Context context, int appWidgetId)
	{
		return getThemeValue(context, appWidgetId) == 0; 
	}
	
	public static boolean isLightTheme(Context context, int appWidgetId)
	{
		// Positions 0 and 2 are light. For example, theme 2 is light and advanced, and theme 1 is
		// neither light nor classic nor advanced.
		int theme = getThemeValue(context, appWidgetId);	
		
		return (theme == 0) || (theme == 2); 
	}
	
	public static boolean isAdvancedTheme(Context context, int appWidgetId)
	{
		return getThemeValue(context, appWidgetId) >= 2; 
	}

	public static boolean isHoloLinesShown(Context context, int appWidgetId)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).
				getBoolean(holoLinesKey + appWidgetId, true);
	}

	public static boolean isSettingsShown(Context context, int appWidgetId)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).
				getBoolean(settingsShownKey + appWidgetId, true);
	}

	public static boolean isSyncShown(Context context, int appWidgetId)
	{
		// The non-pro version always gets false, whatever is stored.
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


    //
    // Close the screen when the display is turned off
    //
    
    private final BroadcastReceiver screenOffReceiver = new BroadcastReceiver()
    {
        // Closes the screen once the display turns off, so it does not linger over the lock
        // screen.
        public void onReceive(Context context, Intent intent)
        {
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) 
            {
            	finish();
            }
        }
    };
}
