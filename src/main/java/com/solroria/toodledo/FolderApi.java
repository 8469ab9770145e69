/*
 * Builds the folder edit request as a GET path with the name URL-encoded and both flags sent as 1
 * or 0, and returns whatever the requester parses.
 */
package com.solroria.toodledo;

import com.solroria.util.StringUtils;

import org.json.JSONException;

/**
 * The folder related API calls that are not made inline.
 */
public final class FolderApi {
    private FolderApi() {
    }

    public static Object editFolder(ApiRequester conn, boolean encrypted, long id, String name, boolean isPrivate,
            boolean archived) throws JSONException {
        return conn.execute(String.format("2/folders/edit.php?key=__KEY__;id=%d;name=%s;private=%d;archived=%d", id,
                StringUtils.urlEncode(name), isPrivate ? 1 : 0, archived ? 1 : 0), null, encrypted);
    }
}
