/*
 * Shows a horizontal row of text chips, one per Chip in the given list. Tapping a chip stores its
 * view as `selectedChip`, repaints every chip and hands the Chip to the listener. `paintChips` is
 * the one place colours are applied. It runs after the list is built, after each tap and when the
 * selected colour changes, and it compares views by identity. `setChipList` first removes the old
 * chips and the selection.
 */
package com.bravazo.mod.customviews.tags;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * A row of chips, one per item of the list given. A tapped chip becomes the selected one, drawn in
 * the selected colour, and is handed to the listener.
 */
public class ChipView extends LinearLayout {

    private static final int CHIP_COLOR = Color.LTGRAY;

    private OnChipClickListener onChipClickListener;
    private int selectedColor = Color.GRAY;
    /**
     * The view of the selected chip, or null when none is selected. It is cleared whenever the
     * chips are rebuilt.
     */
    private View selectedChip;

    public ChipView(Context context) {
        this(context, null);
    }

    public ChipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setOnChipClickListener(OnChipClickListener listener) {
        onChipClickListener = listener;
    }

    /**
     * `colorRes` is a resource id, resolved here to a colour. The repaint lets an already selected
     * chip take the new colour at once.
     */
    public void setChipBackgroundColorSelectedRes(int colorRes) {
        selectedColor = ContextCompat.getColor(getContext(), colorRes);
        paintChips();
    }

    public void setChipList(List<Chip> chips) {
        // Without this, a new list would be appended to the old chips and a removed view could
        // stay selected.
        setEmptyChipList();
        // The gap is 4dp in pixels. At density 2 it is 8 px, giving padding 16/8/16/8, corner
        // radius 32 and margins 0 left and 8 on the other sides.
        int gap = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        for (final Chip chip : chips) {
            final TextView chipTxt = new TextView(getContext());
            chipTxt.setText(chip.getText());
            chipTxt.setPadding(2 * gap, gap, 2 * gap, gap);
            // Each chip gets its own GradientDrawable, so `paintChips` can colour chips separately
            // and cast the background.
            GradientDrawable background = new GradientDrawable();
            background.setCornerRadius(4 * gap);
            chipTxt.setBackground(background);
            chipTxt.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the selected chip again keeps it selected and calls the listener
                    // again.
                    selectedChip = chipTxt;
                    paintChips();
                    if (onChipClickListener != null) {
                        onChipClickListener.onChipClick(chip);
                    }
                }
            });
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.setMargins(0, gap, gap, gap);
            addView(chipTxt, params);
        }
        // Every chip starts unselected here, since the selection was cleared above.
        paintChips();
    }

    public void setEmptyChipList() {
        removeAllViews();
        selectedChip = null;
    }

    private void paintChips() {
        for (int i = 0; i < getChildCount(); i++) {
            // Requires that every child be a TextView with a GradientDrawable background, as
            // `setChipList` adds them. Other children would fail these casts.
            TextView chipTxt = (TextView) getChildAt(i);
            boolean selected = chipTxt == selectedChip;
            ((GradientDrawable) chipTxt.getBackground()).setColor(selected ? selectedColor : CHIP_COLOR);
            chipTxt.setTextColor(selected ? Color.WHITE : Color.DKGRAY);
        }
    }
}
