/*
 * Shows a rounded status view on top of an activity's content view while work runs, then a result
 * mark. Each public method posts its view changes through runOnUiThread, so they are applied on
 * the UI thread in call order. show() attaches the view and fades it in. success() or error() go
 * through finish(), which swaps the spinner for a tinted mark, fades out after HIDE_DELAY and
 * detaches the view, so show() can attach it again later. The views are built once in the
 * constructor and reused by every show.
 */
package com.bravazo.android.loadinglibrary;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A small toast over the activity's content: a spinner and a text while work runs, then a green
 * check (success) or a red cross (error) before it fades out. It needs an Activity to show in;
 * with another context it stays hidden. Calls may come from any thread.
 */
public class LoadToast {

    /**
     * Milliseconds the result mark stays fully visible before the fade-out starts.
     */
    private static final long HIDE_DELAY = 1000;

    /**
     * Null when the constructor got a non-Activity context; runOnUiThread then drops every action,
     * so the toast is never attached.
     */
    private final Activity activity;
    private final LinearLayout toastView;
    private final ProgressBar spinner;
    private final ImageView resultImg;
    private final TextView textView;

    public LoadToast(Context context) {
        activity = context instanceof Activity ? (Activity) context : null;
        // Base unit of 8dp in pixels, from which padding, icon size and corner radius are derived;
        // at density 2 it is 16px, so icons are 64px and corners 48px.
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, context.getResources().getDisplayMetrics());

        toastView = new LinearLayout(context);
        toastView.setOrientation(LinearLayout.HORIZONTAL);
        toastView.setGravity(Gravity.CENTER_VERTICAL);
        toastView.setPadding(pad, pad, 2 * pad, pad);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(3 * pad);
        toastView.setBackground(background);

        spinner = new ProgressBar(context);
        spinner.setIndeterminate(true);
        // SRC_IN keeps the spinner drawable's shape and replaces its colour with the accent
        // colour.
        spinner.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(context, R.color.color_accent), PorterDuff.Mode.SRC_IN);
        resultImg = new ImageView(context);
        resultImg.setVisibility(View.GONE);
        textView = new TextView(context);
        textView.setTextColor(Color.DKGRAY);
        textView.setPadding(pad, 0, 0, 0);

        // spinner and resultImg get the same square size and only one of them is visible at a
        // time, so the text does not shift when the result appears.
        toastView.addView(spinner, new LinearLayout.LayoutParams(4 * pad, 4 * pad));
        toastView.addView(resultImg, new LinearLayout.LayoutParams(4 * pad, 4 * pad));
        toastView.addView(textView);
    }

    public void setText(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                textView.setText(message);
            }
        });
    }

    /**
     * Distance in pixels from the top of the activity's content.
     */
    public void setTranslationY(final int pixels) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                toastView.setTranslationY(pixels);
            }
        });
    }

    public void show() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // activity is non-null here, since runOnUiThread runs nothing otherwise.
                ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
                // A toast that is still attached, including one fading out after a result, is left
                // as it is, so no second copy is added and this show() has no effect.
                if (content == null || toastView.getParent() != null) {
                    return;
                }
                // Resets the views from a previous success() or error() back to the spinner.
                spinner.setVisibility(View.VISIBLE);
                resultImg.setVisibility(View.GONE);
                content.addView(toastView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
                toastView.setAlpha(0f);
                // The view's animator keeps the start delay set by the last finish(), so it is set
                // back to zero; otherwise the fade-in would wait HIDE_DELAY.
                toastView.animate().alpha(1f).setStartDelay(0);
            }
        });
    }

    public void success() {
        finish(R.drawable.ic_navigation_check, R.color.color_success);
    }

    public void error() {
        finish(R.drawable.ic_error, R.color.color_error);
    }

    /**
     * Swaps the spinner for the result mark, then fades the toast out and removes it.
     */
    private void finish(final int drawableRes, final int colorRes) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                spinner.setVisibility(View.GONE);
                resultImg.setImageResource(drawableRes);
                // activity is non-null here because this only runs through runOnUiThread.
                resultImg.setColorFilter(ContextCompat.getColor(activity, colorRes), PorterDuff.Mode.SRC_IN);
                resultImg.setVisibility(View.VISIBLE);
                // The fade starts HIDE_DELAY later, and the view is detached once it ends, which
                // lets a later show() attach it again.
                toastView.animate().alpha(0f).setStartDelay(HIDE_DELAY).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // Skips removal when the view has already been detached.
                        if (toastView.getParent() != null) {
                            ((ViewGroup) toastView.getParent()).removeView(toastView);
                        }
                    }
                });
            }
        });
    }

    /**
     * With a null activity every action is dropped; on the UI thread Activity.runOnUiThread runs
     * the action at once, elsewhere it posts it.
     */
    private void runOnUiThread(Runnable action) {
        if (activity != null) {
            activity.runOnUiThread(action);
        }
    }
}
