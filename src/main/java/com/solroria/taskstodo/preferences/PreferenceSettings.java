/*
 * Reads the app's display and behaviour settings from the default SharedPreferences on every call,
 * keeping no state of its own. List-style settings are stored as strings and parsed into ints. A
 * missing or unparsable value falls back to a default taken from a string resource or to a fixed
 * value in the code. getFontScale and isSplitPaneFullscreen turn the stored codes into a scale
 * factor and a boolean. getSplitPaneMode is the only method that writes, saving the default back
 * when the stored value is missing or bad.
 */
package com.solroria.taskstodo.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.solroria.taskstodo.R;
import com.solroria.util.ScreenUtils;

import java.util.Calendar;

public final class PreferenceSettings {

    //get the setting fontSize
    static int getFontSizeSetting(final Context c) {
    	final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
    	int fontSize = 0;

    	// The contains check means the getString fallback argument is never the value parsed. A
    	// stored non-numeric string goes to the catch and uses the resource default, and that
    	// resource string must itself parse as an int or the exception propagates.
    	if(sp.contains("fontSize")) {
			try {
				fontSize = Integer.parseInt(sp.getString("fontSize", "throw exception"));
			}
			catch(NumberFormatException e) {
				fontSize = Integer.parseInt(c.getString(R.string.FontSize_Default));
			}
    	}
    	else {
    		fontSize = Integer.parseInt(c.getString(R.string.FontSize_Default));
    	}

    	return fontSize;
    }

    //get the font scale for the fontSize setting
    public static float getFontScale(final Context c) {
    	float scale;
		// Maps the stored code to a multiplier. For example, a stored "2" gives 1.15f, and an
		// out-of-range code such as 7 gives 1.0f.
		switch(getFontSizeSetting(c)) {
		case 0:
			//small
			scale = 0.85f;
			break;
		case 1:
			//normal
			scale = 1.0f;
			break;
		case 2:
			//large
			scale = 1.15f;
			break;
		case 3:
			//extra large
			scale = 1.3f;
			break;
		default:
			scale = 1.0f;
			break;
		}

    	return scale;
    }

    //get setting for first day of week
    public static int getFirstDayOfWeek(final Context c) {
    	//returns 1=Sunday, 2=Monday, 3=Tuesday, 4=Wednesday, 5=Thursday, 6=Friday, 7=Saturday
    	
    	final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
    	int firstDay = 0;

    	try {
    		// The stored codes follow the setting's own order rather than Calendar's numbering.
    		// For example, a stored "2" yields Calendar.SATURDAY (7) and "3" yields
    		// Calendar.SUNDAY (1). An unset key gives "0", and that, like any unparsable value,
    		// falls to the locale default.
    		firstDay = Integer.parseInt(sp.getString("firstDayOfWeek", "0"));
    	}
    	catch(NumberFormatException e) {
    		firstDay = 0;
    	}

		switch (firstDay) {
		case 1:
			// Monday
			firstDay = Calendar.MONDAY;
			break;
		case 2:
			// Saturday
			firstDay = Calendar.SATURDAY;
			break;
		case 3:
			// Sunday
			firstDay = Calendar.SUNDAY;
			break;
		case 4:
			// Tuesday
			firstDay = Calendar.TUESDAY;
			break;
		case 5:
			// Wednesday
			firstDay = Calendar.WEDNESDAY;
			break;
		case 6:
			// Thursday
			firstDay = Calendar.THURSDAY;
			break;
		case 7:
			// Friday
			firstDay = Calendar.FRIDAY;
			break;
		default:
			// depends on locale - Calendar.SUNDAY, SATURDAY, MONDAY etc.
			// [1-7] 1=Sunday ... 7=Saturday
			firstDay = Calendar.getInstance().getFirstDayOfWeek();
		}

    	return firstDay;
    }

	//get the setting enable voice recognition
	public static boolean isVoiceRecognitionEnabled(final Context c) {
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
		// Treated as enabled until the user turns it off.
		return sp.getBoolean("voiceRecognition", true);
	}

    //get the setting splitPaneMode
    public static int getSplitPaneMode(final Context c) {
    	final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
    	// Unlike the other numeric settings, a missing or unparsable value is replaced in storage
    	// with the default, so later reads and the settings screen see a valid number.
    	int mode = 0;

    	if(sp.contains("splitPaneMode")) {
			try {
				mode = Integer.parseInt(sp.getString("splitPaneMode", "throw exception"));
			}
			catch(NumberFormatException e) {
				mode = Integer.parseInt(c.getString(R.string.SplitPaneMode_Default));
	    		final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(c).edit();
	    		// Written as a string because the value is read back with getString; appending to
	    		// "" turns, for example, 1 into "1". commit writes synchronously before the method
	    		// returns.
	    		editor.putString("splitPaneMode", mode + "");
	    		editor.commit();
			}
    	}
    	else {
    		//initialize default setting
    		mode = Integer.parseInt(c.getString(R.string.SplitPaneMode_Default));
    		final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(c).edit();
    		editor.putString("splitPaneMode", mode + "");
    		editor.commit();
    	}

    	return mode;
    }

    //get the setting split pane mode
    public static boolean isSplitPaneFullscreen(final Context c) {
    	boolean ret;
		// Mode 0 is never fullscreen, 1 defers to ScreenUtils.isLandscape, 2 is always fullscreen,
		// and any other code falls back to false.
		final int splitPaneMode = getSplitPaneMode(c);
    	switch(splitPaneMode) {
		case 0:
			ret = false;
			break;
		case 1:
	    	ret = ScreenUtils.isLandscape(c);
			break;
		case 2:
	    	ret = true;
			break;
		default:
			ret = false;
			break;
		}

    	return ret;
    }

    //get the setting split pane fullscreen if only master visible
    public static boolean isSplitPaneFullscreenIfMasterOnly(final Context c) {
    	final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
		return sp.getBoolean("splitPaneFullscreenIfMasterOnly", false);
    }

	//get the setting showHeader
	public static boolean isHeaderShown(final Context c) {
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
		return sp.getBoolean("showHeader", true);
	}

    //get the setting widthOfPrioLine
    public static int getWidthOfPrioLine(final Context c) {
    	final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
    	int width = 0;

    	// Follows the same pattern as the font size setting: a missing or bad value uses the
    	// resource default, without writing it back.
    	if(sp.contains("widthOfPrioLine")) {
			try {
				width = Integer.parseInt(sp.getString("widthOfPrioLine", "throw exception"));
			}
			catch(NumberFormatException e) {
				width = Integer.parseInt(c.getString(R.string.WidthOfPrioLine_Default));
			}
    	}
    	else {
    		width = Integer.parseInt(c.getString(R.string.WidthOfPrioLine_Default));
    	}

    	return width;
    }

    //get the setting
    public static boolean isStatusIconShown(final Context c) {
    	final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
		return sp.getBoolean("showStatusIcon", true);
    }

    //get the setting
    public static boolean isTitleWrapped(final Context c) {
    	final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
		return sp.getBoolean("wrapTitle", false);
    }

    //get the setting
    public static boolean isDueTodayBold(final Context c) {
    	final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
		return sp.getBoolean("showDueTodayBold", true);
    }

    //get the setting
    public static boolean isOverdueRed(final Context c) {
    	final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
		// Off until the user enables it, unlike most of the display flags here, which default to
		// true.
		return sp.getBoolean("showOverdueRed", false);
    }

    //get the setting
    public static boolean isAlarmSpecShown(final Context c) {
    	final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
		return sp.getBoolean("showAlarmSpec", true);
    }

    //get the setting
    public static boolean isRepetitionSpecShown(final Context c) {
    	final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
		return sp.getBoolean("showRepetitionSpec", true);
    }

    //get the setting
    public static int getNoteLinesInTaskList(final Context c) {
    	//returns Integer.MAX_VALUE for no limit
    	final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
    	int value = Integer.MAX_VALUE;

    	try {
    		// The fallback "No Limit" is not numeric, so an unset key lands in the catch and
    		// yields Integer.MAX_VALUE. A stored "3" returns 3.
    		value = Integer.parseInt(sp.getString("noteLinesInTaskList", "No Limit"));
    	}
    	catch(NumberFormatException e) {
    		value = Integer.MAX_VALUE; // no limit
    	}

    	return value;
    }

    //get the setting
    public static boolean isCollapsedNotesExpandable(final Context c) {
    	final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
		return sp.getBoolean("collapsedNotesExpandable", true);
    }
	
}
