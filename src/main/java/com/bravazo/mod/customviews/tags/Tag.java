package com.bravazo.mod.customviews.tags;

/**
 * A FAQ tag shown as a chip.
 */
public class Tag implements Chip {

    private final String text;

    public Tag(String text) {
        this.text = text;
    }

    @Override
    public String getText() {
        return text;
    }
}
