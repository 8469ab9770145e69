package com.solroria.util.app;

import android.app.Application;

import com.solroria.utils.R;

/**
 * Base Application of the app. The app name and package are available statically as soon as the
 * base context is attached, which is before content providers and Application.onCreate run.
 */
public class App extends Application {

    private static App instance;
    private static String appName;

    public App() {
        instance = this;
    }

    /** The app's name (app_name); it ends with "Free" only in the free build. */
    public static String getAppName() {
        if (appName == null) {
            if (instance == null || instance.getBaseContext() == null) {
                return "";
            }
            appName = instance.getString(R.string.app_name);
        }
        return appName;
    }

    public static String getAppPackageName() {
        return instance == null || instance.getBaseContext() == null ? "" : instance.getPackageName();
    }
}
