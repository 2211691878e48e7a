package com.bravazo.mod.customviews;

/**
 * A row that shows when it is picked up for dragging and when it is put down.
 */
public interface ItemTouchHelperViewHolder {

    void onItemSelected();

    void onItemClear();
}
