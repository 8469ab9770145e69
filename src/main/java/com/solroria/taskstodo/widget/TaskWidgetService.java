package com.solroria.taskstodo.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * Hands the collection widget (TaskWidgetHC) its row factory.
 */
public class TaskWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new TaskWidgetFactory(getApplicationContext(), intent);
    }
}
