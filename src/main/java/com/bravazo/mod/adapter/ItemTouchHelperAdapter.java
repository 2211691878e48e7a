/*
 * Callbacks an adapter implements to apply item moves and dismissals by position.
 */
package com.bravazo.mod.adapter;

public interface ItemTouchHelperAdapter {

    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}
