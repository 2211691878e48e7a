package com.bravazo.mod.customviews.tags;

/**
 * An item that a ChipView shows as one chip.
 */
public interface Chip {

    String getText();
}
