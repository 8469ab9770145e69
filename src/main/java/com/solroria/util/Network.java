package com.solroria.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/** Tells whether a server can be reached. Does network I/O: call it off the main thread. */
public final class Network {

    private static final int TIMEOUT_MS = 10000;

    private Network() {
    }

    /** True when the device is connected and the server at url answers an HTTP request. */
    public static boolean isReachable(Context context, String url) {
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            Logger.info("No network connection");
            return false;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("HEAD");
            connection.setInstanceFollowRedirects(false);
            connection.getResponseCode();
            return true;
        } catch (IOException e) {
            Logger.info("Not reachable: " + url + " " + e);
            return false;
        } catch (RuntimeException e) {
            Logger.info("Not reachable: " + url + " " + e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
