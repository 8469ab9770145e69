package com.solroria.util;

import android.os.Build;

/** Checks of the platform version the app runs on. */
public final class VersionUtils {

    private VersionUtils() {
    }

    public static boolean isApi8OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    }

    public static boolean isHoneycombOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /** True before Honeycomb. */
    public static boolean isLegacyVersion() {
        return !isHoneycombOrLater();
    }

    /** True where the list view keeps its checked item over a cursor swap (Honeycomb and later). */
    public static boolean restoresListSelection() {
        return isHoneycombOrLater();
    }
}
