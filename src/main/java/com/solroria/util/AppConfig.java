/*
 * Reads app settings from the "cfg.properties" asset and from package metadata through one static
 * Context, and picks ad and license implementations by build flavor. setContext must be called
 * before any other method, because every lookup goes through that shared context. The properties
 * are loaded lazily on first use and then reused. The flavor test in isProBuild, whether the app
 * name ends with "Free", drives pro links, ad enabling and the license suffix. Ad and license
 * classes are loaded by name via reflection, with no-op classes used when loading fails.
 */
package com.solroria.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.solroria.lic.LicenseChecker;
import com.solroria.lic.NoOpLicenseManager;
import com.solroria.util.app.App;
import com.solroria.utils.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class AppConfig {

    /**
     * Filled once by loadProperties and never reloaded, even when the asset could not be read and
     * the object stayed empty.
     */
    private static Properties properties = null;
    public static Context context = null;
    
    /**
     * Holds only a reflectively loaded provider; when ads are disabled or loading fails,
     * getAdManager builds a new AdMgrNOP on each call.
     */
    private static volatile AdProvider adManager = null;

    public static void setContext(Context context){
        AppConfig.context = context;
    }
    
    /**
     * Synchronized so that concurrent first calls share one load. An IOException from open or load
     * is swallowed, leaving an empty Properties, so lookups return null or their supplied default.
     */
    private static synchronized Properties loadProperties() {
        if (properties == null) {
            properties = new Properties();
            InputStream cfgConfig = null;
            try {
                cfgConfig = context.getAssets().open("cfg.properties");
                if (cfgConfig == null){
                    System.out.println("No asset");
                }
                if (cfgConfig != null) {
                    properties.load(cfgConfig);
                }
            } catch (IOException ignored) {
            } finally {
                // closeQuietly returns at once on null, which covers the case where open threw
                // before assigning the stream.
                IoUtils.closeQuietly(cfgConfig);
            }
        }
        return properties;
    }

    public static String getProperty(final String key) {
        return loadProperties().getProperty(key);
    }

    /**
     * With the key absent the default "true" applies, so links show on free builds only; "false"
     * hides them on every build.
     */
    public static boolean shouldShowProLinks() {
        return Boolean
                .parseBoolean(loadProperties().getProperty("ShowProLinksInFree", "true"))
                && !isProBuild();
    }

    /**
     * Returns -1 when the package lookup fails, and getVersionName returns "Unknown" in the same
     * case.
     */
    public static int getVersionCode() {
        int version = -1;
        try {
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            version = packageInfo.versionCode;
        } catch (final PackageManager.NameNotFoundException ex) {
            Logger.error(ex);
        }
        return version;
    }

    public static String getVersionName() {
        String version = "Unknown";
        try {
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (final PackageManager.NameNotFoundException ex) {
            Logger.error(ex);
        }
        return version;
    }

    /**
     * Example: "com.x.notesfree" becomes "com.x.notespro", and "com.x.notes" becomes
     * "com.x.notes.pro"; an empty string is returned if the lookup fails.
     */
    public static String getProPackageName() {
        String proPackageName = "";
        try {
            final String packName = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).packageName;
            if (packName.endsWith("free")) {
                proPackageName = packName.replaceAll("free", "pro");
            } else {
                proPackageName = packName + ".pro";
            }
        } catch (final PackageManager.NameNotFoundException ex) {
            Logger.error(ex);
        }
        return proPackageName;
    }

    /**
     * A labelRes of 0 means there is no label resource id, so "Unknown" is kept; otherwise the
     * label is rewritten, for example "Notes Free" to "Notes Pro".
     */
    public static String getAppLabel() {
        String label = "Unknown";
        try {
            final int labelRes = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).applicationInfo.labelRes;
            if (labelRes == 0) {
                label = "Unknown";
            } else {
                label = context.getString(labelRes);
                label = label.replaceAll("Free", "Pro");
            }
        } catch (final PackageManager.NameNotFoundException ex) {
            Logger.error(ex);
        } catch (RuntimeException e) {
            if (e.getMessage().contains("Package manager has died")) {
                Logger.error(e);
                label = "Unknown";
            } else {
                throw e;
            }
        }
        return label;
    }

    /**
     * The reflectively built provider is cached on success; any exception while loading it is
     * logged, and a no-op provider is returned instead.
     */
    public static AdProvider getAdManager() {
        if (adManager != null) {
            return adManager;
        }
        final boolean adEnabled = isAdEnabled();
        AdProvider mgr = null;
        if (!adEnabled) {
            mgr = new AdMgrNOP();
        } else {
            try {
                final String cls = "com.solroria.util.AdMgrAdMop";
                Logger.info("Ads " + cls);
                final Class<?> adManagerClass = Class.forName(cls);
                if (adManagerClass != null) {
                    mgr = (AdProvider) adManagerClass.newInstance();
                    adManager = mgr;
                    return mgr;
                }
            } catch (Exception ex) {
                Logger.error(ex);
            }
            mgr = new AdMgrNOP();
        }
        return mgr;
    }

    /**
     * Always true on free builds, whatever the property says; pro builds show ads only when
     * AdEnabled is "true".
     */
    public static boolean isAdEnabled() {
        return Boolean.parseBoolean(loadProperties().getProperty("AdEnabled", "false")) || !isProBuild();
    }

    /**
     * Pro builds load LicMgrAndroid and free builds load LicMgrNOP, each through a constructor
     * taking a Context; any reflective failure yields a NoOpLicenseManager.
     */
    public static LicenseChecker getLicenseManager(Context context) {
        try {
            String cls = isProBuild() ? "com.solroria.lic.LicMgrAndroid" : "com.solroria.lic.LicMgrNOP";
            final Class<?> lic = Class.forName(cls);
            if (lic != null) {
                return (LicenseChecker) lic.getConstructor(Context.class).newInstance(context);
            }
        } catch (Exception ex) {
            Logger.error(ex);
        }
        return new NoOpLicenseManager();
    }

    /**
     * Free builds get an empty suffix; pro builds get the licensed string in parentheses for OK
     * and the unknown string for every other state.
     */
    public static String getLicenseSuffix () {
        if (!isProBuild()) return "";
        final LicenseChecker.LicenseState res = getLicenseManager(context).getLicenseState();
        Logger.info("License: " + res.toString());
        switch (res) {
            case OK:
                return " (" + context.getString(R.string.license_state_licensed) + ")";
            default:
                return " (" + context.getString(R.string.license_state_unknown) + ")";
        }
    }

    public static boolean isProBuild() {
        return !App.getAppName().endsWith("Free");
    }

    public static boolean isFreeBuild() {
        return !isProBuild();
    }

    public static boolean isProVersion() {
        return isProBuild();
    }

}
