package com.bravazo.mod.customviews;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A chat list that asks its listener for older rows when the user scrolls to the first row, with
 * the rules of LoadMoreListView.
 */
public class TopLoadMoreListView extends LoadMoreListView {

    public interface OnTopLoadMoreListener {
        void onLoadMore();
    }

    public TopLoadMoreListView(Context context) {
        super(context);
    }

    public TopLoadMoreListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnTopLoadMoreListener(final OnTopLoadMoreListener listener) {
        setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                listener.onLoadMore();
            }
        });
    }

    @Override
    protected boolean reachedEnd(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        return firstVisibleItem == 0;
    }
}
