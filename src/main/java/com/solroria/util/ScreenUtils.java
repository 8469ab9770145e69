package com.solroria.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.util.Arrays;

/**
 * Useful utilities to work with screen parameters.
 * <dl>
 * <dt>min240</dt>
 * <dd>Detect whether device belongs to min240 class of devices. This is small devices. Example:
 * 240x320</dd>
 * </dl>
 */
public final class ScreenUtils {

    /**
     * Returns pixels from the default display. Without a window manager it falls back to
     * screenHeightDp, which is in dp and needs API 13.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public static final int getScreenHeight(Context context) {
        final WindowManager windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            final Display display = windowManager.getDefaultDisplay();
            return display.getHeight(); // deprecated
        } else {
            return context.getResources().getConfiguration().screenHeightDp;
        }
    }

    /**
     * @return The Logical density of the display. This is a scaling factor for the Density
     *         Independent Pixel unit, where one DIP is one pixel on an approximately 160 dpi
     *         screen (for example a 240x320, 1.5"x2" screen), providing the baseline of the
     *         system's display. Thus on a 160dpi screen this density value will be 1; on a 120 dpi
     *         screen it would be .75; etc.
     */
    public static final float getDensity(Context context) {
        final WindowManager windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            final Display display = windowManager.getDefaultDisplay();
            final DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            return metrics.density;
        } else {
            // Without a window manager the baseline density 1 is assumed.
            return 1;
        }
    }

    /**
     * @return The Logical scaled density of the display. This is the density that should be used
     *         for scaling text sizes.
     */
    public static final float getScaledDensity(Context context) {
        final WindowManager windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            final Display display = windowManager.getDefaultDisplay();
            final DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            return metrics.scaledDensity;
        } else {
            // Same baseline fallback as getDensity.
            return 1;
        }
    }

    /**
     * @return The font scale from the system settings, or 1 if it cannot be read.
     */
    public static final float getFontScale(Context context) {
        // Stays 1 when the setting is missing or the lookup throws NullPointerException.
        float scale = 1;
        try {
            scale = Settings.System.getFloat(context.getContentResolver(), Settings.System.FONT_SCALE);
        } catch (NullPointerException e) {
        } catch (Settings.SettingNotFoundException e) {
        }
        return scale;
    }

    /**
     * @return If true then such device belongs to class of devices with 240x320 resolution.
     */
    public static final boolean isScreenMin240(Context context) {
        // Uses the shorter side, so orientation does not matter: 320x240 and 240x320 both match.
        // The fallback path compares dp, not pixels.
        final WindowManager windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        int[] sizesArr;
        if (windowManager != null) {
            final Display display = windowManager.getDefaultDisplay();
            int displayHeight, displayWidth;
            displayWidth = display.getWidth(); // deprecated
            displayHeight = display.getHeight(); // deprecated
            sizesArr = new int[] {
                    displayWidth, displayHeight
            };
        } else {
            final Configuration configuration = context.getResources().getConfiguration();
            sizesArr = new int[] {
                    configuration.screenWidthDp, configuration.screenHeightDp
            };
        }
        // After sorting, index 0 is the smaller dimension.
        Arrays.sort(sizesArr);
        return sizesArr[0] == 240;
    }

    /**
     * @return If true then the screen is narrower than 300.
     */
    public static final boolean isNarrowScreen(Context context) {
        // Width follows the current orientation: pixels from the display, or screenWidthDp without
        // a window manager.
        final WindowManager windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        int displayWidth;
        if (windowManager != null) {
            final Display display = windowManager.getDefaultDisplay();
            displayWidth = display.getWidth(); // deprecated
        } else {
            final Configuration configuration = context.getResources().getConfiguration();
            displayWidth = configuration.screenWidthDp;
        }
        return displayWidth < 300;
    }

    /**
     * @return True if the device is in landscape orientation.
     */
    public static final boolean isLandscape(final Context context) {
        // Undefined or square orientation makes both isLandscape and isPortrait false.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * @return True if the device is in portrait orientation.
     */
    public static final boolean isPortrait(final Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * @return True if the screen size is small.
     */
    public static final boolean isSmallLayout(final Context context) {
        // screenLayout also packs other flags, so only the size bits are compared.
        int screenLayout = context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK;
        return screenLayout == Configuration.SCREENLAYOUT_SIZE_SMALL;
    }

    /**
     * @return True if the screen size is normal.
     */
    public static final boolean isNormalLayout(final Context context) {
        int screenLayout = context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK;
        return screenLayout == Configuration.SCREENLAYOUT_SIZE_NORMAL;
    }

    /**
     * @return True if the screen size is large.
     */
    public static final boolean isLargeLayout(final Context context) {
        int screenLayout = context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK;
        return screenLayout == Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * @return True if the screen size is extra large.
     */
    public static final boolean isXLargeLayout(final Context context) {
        int screenLayout = context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK;
        return screenLayout == Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

}
