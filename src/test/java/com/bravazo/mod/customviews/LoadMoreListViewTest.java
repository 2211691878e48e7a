/*
 * Calls the scroll callbacks of both load-more lists directly, passing the first visible row, the
 * visible count and the total count, to check when each list asks its listener for more rows.
 * asked counts those requests; JUnit creates a new instance for each test, so it starts at zero in
 * both.
 */
package com.bravazo.mod.customviews;

import static org.junit.Assert.assertEquals;

import android.widget.AbsListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoadMoreListViewTest {

    private int asked;

    @Test
    public void bottomListAsksOnceAtTheEndWhileMoreCanLoad() {
        LoadMoreListView list = new LoadMoreListView(RuntimeEnvironment.getApplication());
        list.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                asked++;
            }
        });

        // First visible row 7 plus 3 visible rows reaches the total of 10, the end, but no touch
        // or fling has started yet, so no request is made.
        list.onScroll(list, 7, 3, 10);   // laid out at the end, not scrolled by the user
        assertEquals(0, asked);

        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        // Rows 4 to 6 of 10 do not reach the end.
        list.onScroll(list, 4, 3, 10);
        assertEquals(0, asked);
        list.onScroll(list, 7, 3, 10);
        // Staying at the end asks only once, until onLoadMoreComplete is called.
        list.onScroll(list, 7, 3, 10);
        assertEquals(1, asked);

        list.onLoadMoreComplete();
        // After completion, 17 + 3 = 20 reaches the new end and asks again.
        list.onScroll(list, 17, 3, 20);
        assertEquals(2, asked);

        list.onLoadMoreComplete();
        list.setCanLoadMore(false);
        list.onScroll(list, 17, 3, 20);
        assertEquals(2, asked);
    }

    @Test
    public void topListAsksOnceAtTheFirstRowWhileMoreCanLoad() {
        TopLoadMoreListView list = new TopLoadMoreListView(RuntimeEnvironment.getApplication());
        list.setOnTopLoadMoreListener(new TopLoadMoreListView.OnTopLoadMoreListener() {
            @Override
            public void onLoadMore() {
                asked++;
            }
        });

        // The top list instead takes first visible row 0 as its trigger.
        list.onScroll(list, 0, 3, 10);   // laid out, not scrolled by the user
        assertEquals(0, asked);

        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
        list.onScroll(list, 5, 3, 10);
        assertEquals(0, asked);
        list.onScroll(list, 0, 3, 10);
        list.onScroll(list, 0, 3, 10);
        assertEquals(1, asked);

        list.onLoadMoreComplete();
        list.setCanLoadMore(false);
        list.onScroll(list, 0, 3, 30);
        assertEquals(1, asked);
    }
}
