/*
 * Draws a filled background and centred uppercase text on top of whatever the ImageView itself
 * draws. The background colour comes from a fixed palette, picked by the text's hash, and the text
 * size shrinks when there is more than one letter.
 */
package com.bravazo.mod.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Shows letters (e.g. initials) in white on a coloured oval (setOval(true)) or rectangle. The colour follows the
 * letters, so the same initials always get the same colour.
 */
public class LetterImageView extends ImageView {

    private static final int[] COLORS = {0xFF1E88E5, 0xFF43A047, 0xFFE53935, 0xFF8E24AA, 0xFFFB8C00, 0xFF00897B};

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String letter = "";
    private boolean oval;

    public LetterImageView(Context context) {
        super(context);
    }

    public LetterImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLetter(String letter) {
        // Stored in upper case, so "ab" and "AB" get the same colour.
        this.letter = letter != null ? letter.toUpperCase() : "";
        invalidate();
    }

    public void setOval(boolean oval) {
        this.oval = oval;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        // For example "A" hashes to 65, and 65 % 6 = 5 picks the last palette entry.
        backgroundPaint.setColor(COLORS[Math.abs(letter.hashCode()) % COLORS.length]);
        if (oval) {
            canvas.drawOval(new RectF(0, 0, width, height), backgroundPaint);
        } else {
            canvas.drawRect(0, 0, width, height, backgroundPaint);
        }
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // One letter gets half the shorter side, more letters less: in a 100px view that is 50px
        // or about 35.7px.
        textPaint.setTextSize(Math.min(width, height) / (letter.length() > 1 ? 2.8f : 2f));
        // ascent is negative, so subtracting the mean of descent and ascent moves the baseline
        // down until the glyphs sit centred vertically.
        canvas.drawText(letter, width / 2f, height / 2f - (textPaint.descent() + textPaint.ascent()) / 2f, textPaint);
    }
}
