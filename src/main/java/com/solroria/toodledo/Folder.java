/*
 * Copies a folder's JSON fields; a missing number becomes 0, and a missing name becomes null
 * because null is the given fallback.
 */
package com.solroria.toodledo;

import org.json.JSONObject;

/**
 * A Toodledo folder.
 */
public final class Folder {
    public final long id;
    public final String name;
    public final int isPrivate;
    public final int archived;

    public Folder(JSONObject json) {
        this.id = json.optLong("id");
        this.name = json.optString("name", null);
        this.isPrivate = json.optInt("private");
        this.archived = json.optInt("archived");
    }
}
