package com.bravazo.mod.questions;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * A hint strip (e.g. "pull down to refresh") outside a SwipeRefreshLayout. A drag that starts on
 * the hint is handed to that layout, so pulling the hint down refreshes as pulling the list does.
 */
public class SwipeRefreshHintLayout extends FrameLayout {

    private SwipeRefreshLayout swipeLayoutTarget;
    private final int[] hintOnScreen = new int[2];
    private final int[] targetOnScreen = new int[2];

    public SwipeRefreshHintLayout(Context context) {
        super(context);
    }

    public SwipeRefreshHintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeLayoutTarget(SwipeRefreshLayout swipeLayoutTarget) {
        this.swipeLayoutTarget = swipeLayoutTarget;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (swipeLayoutTarget == null) {
            return super.onTouchEvent(event);
        }
        getLocationOnScreen(hintOnScreen);
        swipeLayoutTarget.getLocationOnScreen(targetOnScreen);
        MotionEvent forwarded = MotionEvent.obtain(event);
        forwarded.offsetLocation(hintOnScreen[0] - targetOnScreen[0], hintOnScreen[1] - targetOnScreen[1]);
        swipeLayoutTarget.dispatchTouchEvent(forwarded);
        forwarded.recycle();
        return true;
    }
}
