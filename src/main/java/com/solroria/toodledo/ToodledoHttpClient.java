/*
 * Sends Toodledo API calls over HTTP and returns the parsed JSON reply. execute swaps the session
 * key into the "__KEY__" placeholder of a relative path such as "2/tasks/get.php?key=__KEY__",
 * uses POST when form parameters are given and GET when they are not, and decompresses gzip
 * replies. checkResponse turns JSON error objects into SyncException and turns replies that are
 * not JSON into JSONException or InvalidResponseException. A connection reset, an empty reply or
 * another I/O failure is retried after a network reachability check. An invalid-key error
 * invalidates the session key and retries, with three attempts in all. One static HttpClient is
 * shared by all instances.
 */
package com.solroria.toodledo;

import android.content.Context;

import com.solroria.util.AppConfig;
import com.solroria.util.IoUtils;
import com.solroria.util.Logger;
import com.solroria.util.Network;
import com.solroria.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import lombok.SneakyThrows;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Implements Toodledo connection via HTTP.
 * 
 */
public final class ToodledoHttpClient implements ApiRequester {

    /**
     * The context is used only for the reachability check after I/O failures.
     */
    private final Context context;
    
    /**
     * When this is null, the "__KEY__" placeholder stays in the URL unchanged and an invalid-key
     * error cannot refresh anything.
     */
    private final SessionKeyProvider keyStore;
    
    /**
     * The client is created lazily on the first request and shared by every instance, so its
     * timeouts are set only once, when it is created.
     */
    private static HttpClient httpClient = null;

    public ToodledoHttpClient(SessionKeyProvider keyStore, Context context) {
        super();
        this.keyStore = keyStore;
        this.context = context;
    }

    /**
     * Executes a remote procedure call on Toodledo.
     * 
     * @param path
     *            Path for procedure.
     * @param pars
     *            Form parameters (name value pairs). Set null for method GET,
     *            not null for method POST.
     * @param encrypted
     *            Ignored; every call is made over HTTPS.
     * @return A Java representation of the response, a {@link JSONArray} or
     *         {@link JSONObject} depending on the input and underlying API of
     *         Toodledo.
     */
    @Override
    @SneakyThrows
    public Object execute(CharSequence path, List<NameValuePair> pars, boolean encrypted) {

        // Three attempts: a retryable failure is rethrown only when this count is 1 or less. So
        // failures with 3 and then 2 remaining are retried, and a failure on the third attempt,
        // with 1 remaining, is thrown.
        int retriesRemaining = 3;
        Exception cause;
        do {
            HttpRequestBase request = null;
            cause = null;
            try {
                String url = getBaseUrl() + path;
                // URL without the session key, used in log messages
                final String loggedUrl = url;
                if (keyStore != null) {
                    // The key is fetched again on every attempt, so a key invalidated by an
                    // earlier failed attempt is replaced on the next one.
                    url = url.replace("__KEY__", keyStore.getKey());
                }

                // A non-null list, even an empty one, selects POST with a UTF-8 form body.
                if (pars != null) {
                    HttpPost httpPost = new HttpPost(url);
                    request = httpPost;
                    httpPost.setEntity(new UrlEncodedFormEntity(pars, HTTP.UTF_8));
                } else {
                    request = new HttpGet(url);
                }

                // gzip is only offered; the reply is unpacked below only when the server says in
                // Content-Encoding that it used it.
                request.addHeader("Accept-Encoding", "gzip");
                if (httpClient == null) {
                    httpClient = new DefaultHttpClient();

                    HttpParams httpParameters = httpClient.getParams();
                    final int millis = 30000;

                    HttpConnectionParams.setConnectionTimeout(httpParameters, millis);
                    HttpConnectionParams.setSoTimeout(httpParameters, millis);
                    // Timeout for getting connections from the pool
                    ConnManagerParams.setTimeout(httpParameters, millis);
                }

                HttpResponse response = httpClient.execute(request);

                final InputStream isBytes = response.getEntity().getContent();
                final InputStream is;
                Header encoding = response.getFirstHeader("Content-Encoding");
                boolean gzip =
                        encoding != null
                                && encoding.getValue().equalsIgnoreCase("gzip");
                if (gzip) {
                    is = new GZIPInputStream(isBytes);
                } else {
                    is = isBytes;
                }
                // The whole body is read into memory as UTF-8 before parsing.
                final String json = IoUtils.readString(is, HTTP.UTF_8);

                if (StringUtils.isEmpty(json)) {
                    // The message starts with the text that the retry branch below looks for, so
                    // an empty reply is retried like a connection reset.
                    throw new SocketException("Received empty answer " + json);
                } else {

                    // nextValue parses only the first JSON value. It can be a JSONObject, a
                    // JSONArray or a plain value such as a string, and checkResponse sorts these
                    // out.
                    Object result = new JSONTokener(json).nextValue();

                    // checkResponse may throw a SyncException here, which the catch below handles.
                    checkResponse(result, json, loggedUrl, pars, encoding == null ? null : encoding.getValue());
                    return result;
                }
                
            } catch (SocketException ex) {
                cause = ex;
                // When Toodledo cannot be reached, NetworkUnavailableException replaces the socket
                // error and ends the loop before any retry.
                ensureReachable(cause);
                
                
                Logger.warn(cause);
                // If the connection gets reset, retry
                String msg = ex.getMessage();
                // Only a connection reset and an empty reply are retried; every other socket error
                // is rethrown at once.
                if (msg != null && (msg.startsWith("Connection reset by peer") || msg.startsWith("Received empty answer"))) {
                    if (retriesRemaining <= 1) {
                        throw cause;
                    }
                } else {
                    throw cause;
                }
            } catch (IOException ex) {
                cause = ex;
                // Every other I/O error is retried, unless the reachability check throws first.
                ensureReachable(cause);
                
                Logger.warn(cause);
                
                if (retriesRemaining <= 1) {
                    throw cause;
                }

            } catch (SyncException ex) {
                
                /*
                 * An invalid key may be caused by rate limiting, so the key is
                 * invalidated and the call is retried.
                 */
                
                cause = ex;
                // Code 2 is the invalid-key error. Every other Toodledo error code is rethrown
                // without a retry.
                if (ex.code == 2) {
                    if (retriesRemaining <= 1) {
                        throw cause;
                    } else {
                        final String msg = "Toodledo reported an invalid key "
                                + "(possibly due to rate limiting). "
                                + "I will invalidate the old key and retry.";
                        
                        Logger.warn(msg, cause);
                        
                        if (keyStore != null) {
                            // Invalidating the key makes the next attempt's getKey call supply a
                            // different one.
                            keyStore.invalidateKey();
                        }
                    }
                    
                } else {
                    throw cause;
                }
            }

            // The count goes down only for failures that will be retried; a successful reply
            // returns from inside the try block.
            retriesRemaining--;
        } while (true);
    }
    

    /** The API base URL: the cfg.properties key ToodledoBaseUrl, by default the Toodledo host. */
    public static String getBaseUrl() {
        final String url = AppConfig.getProperty("ToodledoBaseUrl");
        return StringUtils.isEmpty(url) ? "https://api.toodledo.com/" : url;
    }

    /** The URL probed to tell whether Toodledo can be reached: the configured base URL, else the web site. */
    public static String getReachabilityUrl() {
        final String url = AppConfig.getProperty("ToodledoBaseUrl");
        return StringUtils.isEmpty(url) ? "http://www.toodledo.com" : url;
    }

    private void ensureReachable(Throwable t) throws NetworkUnavailableException {

        // When a base URL is configured, the probe goes to that URL rather than to the public web
        // site.
        if (!Network.isReachable(context, getReachabilityUrl())) {
            throw new NetworkUnavailableException(t);
        }
    }

    @SneakyThrows
    private static void checkResponse(Object result, String orig,
            final String path, List<NameValuePair> pars, String encoding)
            {
        // Only a JSONObject can carry an error here. A JSONArray or null passes unchanged, and a
        // JSONArray's per-item errors are left to the caller.
        if (result == null || result instanceof JSONObject || result instanceof JSONArray) {

            // Even though result is JSON, it could still be an error message from Toodledo
            if (result instanceof JSONObject) {
                JSONObject json = (JSONObject) result;
                if (json.has("errorCode")) {

                    final SyncException exc =
                            new SyncException(json.getInt("errorCode"), json.getString("errorDesc"));
                    Logger.warn("Toodledo reported an error: " + exc.getMessage()
                            + " for path " + path
                            + (pars == null ? "" : " pars " + pars),
                            exc);
                    throw exc;
                }
            }
        } else {
            // Any reply that is neither JSONObject nor JSONArray, such as a bare string or number,
            // ends up here.
            final JSONException originalExc = new JSONException("Did not recognize Toodledo"
                    + " answer as JSONArray or JSONObject (encoding is " + encoding + "): "
                    + orig);

            if (orig != null) {
                // The reply is lowercased with the English locale so the keyword match is
                // case-insensitive. For example, an HTML page containing "<HTML>" matches "html"
                // and becomes an InvalidResponseException that wraps this JSONException.
                String lc = orig.toLowerCase(Locale.ENGLISH);
                for (String keyword : errorKeywords) {
                    if (lc.contains(keyword)) {
                        throw new InvalidResponseException(originalExc);
                    }
                }
            }
            throw originalExc;
        }
    }

    /**
     * If the given String contains any of these keywords, the response is
     * an error.
     */
    private static String[] errorKeywords = new String[] {
            "access",
            "policy",
            "login",
            "password",
            "form ",
            "wifi",
            "wlan",
            "public",
            "gateway",
            "router",
            "not found",
            "server",
            "refresh",
            "orange",
            "mobil",
            "error",
            "interrupt",
            "host",
            "redirect",
            "401",
            "unauthorized",
            "authorization",
            "browser",
            "html",
            "sign",
            "javascript"
    };

}
