/*
 * Tracks one gesture at a time in fields set on ACTION_DOWN and cleared on ACTION_UP or
 * ACTION_CANCEL. Both touch callbacks feed handleTouch, so the gesture is followed whether or not
 * it has been intercepted yet. A row moves only after the drag becomes clearly horizontal; from
 * then on the listener claims the gesture and stops the parent from intercepting it.
 */
package com.bravazo.mod.customviews;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Swipe to dismiss for the rows of a RecyclerView. A row follows a sideways drag and fades; let
 * go past a third of its width, it slides out and the listener is told the side and the position.
 * A shorter drag puts it back. Rows where canSwipe is false do not move.
 */
public class SwipeableRecyclerViewTouchListener implements RecyclerView.OnItemTouchListener {

    public interface SwipeListener {
        boolean canSwipe(int position);

        void onDismissedBySwipeLeft(RecyclerView recyclerView, int[] reverseSortedPositions);

        void onDismissedBySwipeRight(RecyclerView recyclerView, int[] reverseSortedPositions);
    }

    private final RecyclerView recyclerView;
    private final SwipeListener swipeListener;
    /**
     * Minimum movement in pixels before a drag can count as a swipe.
     */
    private final int touchSlop;
    private View downView;
    /**
     * Adapter position of the touched row, captured at ACTION_DOWN and reported on dismissal.
     */
    private int downPosition;
    private float downX;
    private float downY;
    private boolean swiping;

    public SwipeableRecyclerViewTouchListener(RecyclerView recyclerView, SwipeListener swipeListener) {
        this.recyclerView = recyclerView;
        this.swipeListener = swipeListener;
        touchSlop = ViewConfiguration.get(recyclerView.getContext()).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        return handleTouch(e);
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        handleTouch(e);
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    /**
     * Returns true while a row is being swiped, so the list takes no scroll from that gesture.
     */
    private boolean handleTouch(MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates are used for the deltas, so the row's own translation
                // does not change the measured distance.
                downX = e.getRawX();
                downY = e.getRawY();
                swiping = false;
                // findChildViewUnder takes coordinates within the RecyclerView, hence getX and
                // getY here.
                downView = recyclerView.findChildViewUnder(e.getX(), e.getY());
                downPosition = downView != null ? recyclerView.getChildAdapterPosition(downView) : RecyclerView.NO_POSITION;
                // A row that may not be swiped is treated as no row, so the rest of the gesture is
                // ignored.
                if (downPosition == RecyclerView.NO_POSITION || !swipeListener.canSwipe(downPosition)) {
                    downView = null;
                }
                // Down is never claimed, so taps and long presses still reach the row.
                return false;
            case MotionEvent.ACTION_MOVE:
                if (downView == null) {
                    return false;
                }
                float deltaX = e.getRawX() - downX;
                // A swipe starts when horizontal movement passes the slop and is more than twice
                // the vertical; with a slop of 8, dx 30 and dy 10 start one, dx 30 and dy 20 do
                // not.
                if (!swiping && Math.abs(deltaX) > touchSlop && Math.abs(deltaX) > 2 * Math.abs(e.getRawY() - downY)) {
                    swiping = true;
                    // Keeps the parent, such as a scrolling container, from taking the gesture
                    // once the row follows the finger.
                    recyclerView.getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (swiping) {
                    downView.setTranslationX(deltaX);
                    // Alpha falls linearly with distance: a 300px row dragged 150px is at 0.5, and
                    // it stays at 0 beyond the full width.
                    downView.setAlpha(Math.max(0f, 1f - Math.abs(deltaX) / downView.getWidth()));
                }
                return swiping;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean wasSwiping = swiping;
                if (swiping) {
                    float offset = e.getRawX() - downX;
                    // Only a release dismisses: on a 300px row an offset over 100px slides it out,
                    // to the right when positive; a cancel always puts the row back.
                    if (e.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(offset) > downView.getWidth() / 3f) {
                        dismiss(downView, downPosition, offset > 0);
                    } else {
                        downView.animate().translationX(0).alpha(1f);
                    }
                }
                downView = null;
                swiping = false;
                // Returns the state from before the reset, so the up event that ends a swipe is
                // still claimed.
                return wasSwiping;
            default:
                return swiping;
        }
    }

    private void dismiss(final View view, final int position, final boolean toRight) {
        view.animate().translationX(toRight ? view.getWidth() : -view.getWidth()).alpha(0f)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        if (toRight) {
                            // The listener gets a one-element array holding the position captured
                            // at ACTION_DOWN.
                            swipeListener.onDismissedBySwipeRight(recyclerView, new int[]{position});
                        } else {
                            swipeListener.onDismissedBySwipeLeft(recyclerView, new int[]{position});
                        }
                        // The row view is reused for other items, so it is put back in place.
                        view.setTranslationX(0);
                        view.setAlpha(1f);
                    }
                });
    }
}
