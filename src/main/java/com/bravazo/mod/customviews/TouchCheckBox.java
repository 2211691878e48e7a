/*
 * Draws a round check box that a tap toggles. The click listener flips `checked`, redraws, then
 * reports the new state, while `setChecked` sets the state and redraws without calling the
 * listener. `onDraw` sizes everything from the smaller side of the view: a filled circle with a
 * white tick when checked, otherwise a grey ring.
 */
package com.bravazo.mod.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round check box. A tap toggles it and tells the listener; setChecked only changes what it
 * shows.
 */
public class TouchCheckBox extends View {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(View buttonView, boolean isChecked);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path tick = new Path();
    /**
     * Read by `onDraw`. It is changed only by a tap or by `setChecked`.
     */
    private boolean checked;
    private OnCheckedChangeListener listener;

    public TouchCheckBox(Context context) {
        this(context, null);
    }

    public TouchCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flip comes before the redraw and the callback, so both see the new state.
                checked = !checked;
                invalidate();
                if (listener != null) {
                    listener.onCheckedChanged(TouchCheckBox.this, checked);
                }
            }
        });
    }

    /**
     * Calls no listener, so a caller that restores a saved state gets no callback.
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
        invalidate();
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Example: a 120x80 view gives size 80, stroke 80/12 ≈ 6.67 and radius 40 − 6.67 ≈ 33.3,
        // centred at (60, 40).
        float size = Math.min(getWidth(), getHeight());
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        paint.setStrokeWidth(size / 12f);
        paint.setStyle(checked ? Paint.Style.FILL : Paint.Style.STROKE);
        paint.setColor(checked ? 0xFF43A047 : Color.GRAY);
        // Subtracting the whole stroke width keeps the ring inside the view, because a stroke
        // spreads half its width outside the radius.
        canvas.drawCircle(cx, cy, size / 2f - paint.getStrokeWidth(), paint);
        if (checked) {
            // The Path is reused across draws, so without this reset the tick segments would pile
            // up.
            tick.reset();
            tick.moveTo(cx - size * 0.22f, cy);
            tick.lineTo(cx - size * 0.05f, cy + size * 0.17f);
            tick.lineTo(cx + size * 0.24f, cy - size * 0.15f);
            // The paint is shared, so the tick switches it back to stroke and white. The next draw
            // sets style and colour again before the circle.
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.WHITE);
            canvas.drawPath(tick, paint);
        }
    }
}
