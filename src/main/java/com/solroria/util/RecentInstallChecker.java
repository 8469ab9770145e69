/*
 * Reports true when the app's installed APK file was modified less than 36 hours ago; any lookup
 * failure is logged and gives false.
 */
package com.solroria.util;

import android.content.Context;
import android.util.Log;

import java.io.File;

public final class RecentInstallChecker {

    public static boolean isRecentlyInstalled(final Context context) {
        final boolean res = false;
        try {
            final String s = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), 0).sourceDir;
            final long lastModified = new File(s).lastModified();
            // 36 * 60 * 60 * 1000 = 129,600,000 ms, which fits in an int.
            if (System.currentTimeMillis() - lastModified < 36 * 60 * 60 * 1000 * 1) {
                return true;
            }
        } catch (Exception e) {
            Log.i("Check ", e.getMessage());
        }
        return res;
    }
}
