/*
 * Callback from ChipView with the Chip whose chip was tapped.
 */
package com.bravazo.mod.customviews.tags;

public interface OnChipClickListener {

    void onChipClick(Chip chip);
}
