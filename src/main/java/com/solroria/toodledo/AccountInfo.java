/*
 * Copies four fields from the account JSON; optInt and optLong turn a missing or unparsable field
 * into 0, so an absent time reads as zero.
 */
package com.solroria.toodledo;

import org.json.JSONObject;

/**
 * The account data of 2/account/get.php; the times are server seconds.
 */
public final class AccountInfo {
    public final int pro;
    public final long lastEditFolder;
    public final long lastEditTask;
    public final long lastDeleteTask;

    public AccountInfo(JSONObject json) {
        this.pro = json.optInt("pro");
        this.lastEditFolder = json.optLong("lastedit_folder");
        this.lastEditTask = json.optLong("lastedit_task");
        this.lastDeleteTask = json.optLong("lastdelete_task");
    }
}
