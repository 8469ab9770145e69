/*
 * Fetches the account record as a GET, since no form parameters are passed, and wraps the returned
 * JSON object in AccountInfo.
 */
package com.solroria.toodledo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account related API call.
 */
public final class AccountApi {
    private AccountApi() {
    }

    public static AccountInfo getAccountInfo(ApiRequester conn, boolean encrypted) throws JSONException {
        return new AccountInfo((JSONObject) conn.execute("2/account/get.php?key=__KEY__", null, encrypted));
    }
}
