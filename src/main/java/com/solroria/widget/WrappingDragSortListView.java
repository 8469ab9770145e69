package com.solroria.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.mobeta.android.dslv.DragSortListView;

/**
 * A DragSortListView that is as high as all its rows, so it can sit inside a scrolling dialog.
 * Rows dropped elsewhere are handed to the adapter when it is a DropListener.
 */
public class WrappingDragSortListView extends DragSortListView {

    public WrappingDragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST));
    }
}
