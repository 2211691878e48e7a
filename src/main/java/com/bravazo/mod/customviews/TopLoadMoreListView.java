package com.bravazo.mod.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * A chat list that asks its listener for older rows when the user scrolls to the first row. It
 * asks once until onLoadMoreComplete is called, and never while setCanLoadMore(false) is in force.
 */
public class TopLoadMoreListView extends ListView implements AbsListView.OnScrollListener {

    public interface OnTopLoadMoreListener {
        void onLoadMore();
    }

    private OnTopLoadMoreListener onTopLoadMoreListener;
    private boolean canLoadMore = true;
    private boolean loading;
    private int scrollState = SCROLL_STATE_IDLE;

    public TopLoadMoreListView(Context context) {
        super(context);
        setOnScrollListener(this);
    }

    public TopLoadMoreListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnScrollListener(this);
    }

    public void setOnTopLoadMoreListener(OnTopLoadMoreListener listener) {
        onTopLoadMoreListener = listener;
    }

    public void setCanLoadMore(boolean canLoadMore) {
        this.canLoadMore = canLoadMore;
    }

    public void onLoadMoreComplete() {
        loading = false;
    }

    /**
     * Only a scroll by the user counts, so laying out the list asks for nothing. A drag that
     * starts where the list already shows the first row asks too.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        this.scrollState = scrollState;
        onScroll(view, getFirstVisiblePosition(), getChildCount(), getCount());
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (onTopLoadMoreListener != null && canLoadMore && !loading && scrollState != SCROLL_STATE_IDLE
                && totalItemCount > 0 && firstVisibleItem == 0) {
            loading = true;
            onTopLoadMoreListener.onLoadMore();
        }
    }
}
