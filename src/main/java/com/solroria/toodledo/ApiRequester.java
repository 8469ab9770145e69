package com.solroria.toodledo;

import org.apache.http.NameValuePair;
import org.json.JSONException;

import java.util.List;

/**
 * Sends one request to the Toodledo API and returns the parsed answer.
 */
public interface ApiRequester {
    /**
     * @param path the path relative to the API base URL, parameters separated by ';'; "__KEY__" stands for the
     *            session key
     * @param pars form parameters for a POST, or null for a GET
     * @param encrypted whether https is wanted
     * @return a JSONObject or a JSONArray
     */
    Object execute(CharSequence path, List<NameValuePair> pars, boolean encrypted) throws JSONException;
}
