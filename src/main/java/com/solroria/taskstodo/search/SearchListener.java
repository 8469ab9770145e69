package com.solroria.taskstodo.search;

import android.content.Intent;

/**
 * A fragment that filters its content by a search query.
 */
public interface SearchListener {

    void onSearchIntent(Intent intent, String query);
}
