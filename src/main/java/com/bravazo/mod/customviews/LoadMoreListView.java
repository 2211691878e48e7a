package com.bravazo.mod.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * A list that asks its listener for more rows when the user scrolls to the last row. It asks once
 * until onLoadMoreComplete is called, and never while setCanLoadMore(false) is in force.
 */
public class LoadMoreListView extends ListView implements AbsListView.OnScrollListener {

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    private OnLoadMoreListener onLoadMoreListener;
    private boolean canLoadMore = true;
    private boolean loading;
    private int scrollState = SCROLL_STATE_IDLE;

    public LoadMoreListView(Context context) {
        super(context);
        setOnScrollListener(this);
    }

    public LoadMoreListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnScrollListener(this);
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        onLoadMoreListener = listener;
    }

    public void setCanLoadMore(boolean canLoadMore) {
        this.canLoadMore = canLoadMore;
    }

    public void onLoadMoreComplete() {
        loading = false;
    }

    /**
     * Only a scroll by the user counts, so laying out a short list asks for nothing. A drag that
     * starts where the list already shows the last row asks too.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        this.scrollState = scrollState;
        onScroll(view, getFirstVisiblePosition(), getChildCount(), getCount());
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (onLoadMoreListener != null && canLoadMore && !loading && scrollState != SCROLL_STATE_IDLE
                && totalItemCount > 0 && reachedEnd(firstVisibleItem, visibleItemCount, totalItemCount)) {
            loading = true;
            onLoadMoreListener.onLoadMore();
        }
    }

    /**
     * The end where more rows load: here the last row.
     */
    protected boolean reachedEnd(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        return firstVisibleItem + visibleItemCount >= totalItemCount;
    }
}
