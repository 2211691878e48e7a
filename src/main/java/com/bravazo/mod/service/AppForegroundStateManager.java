package com.bravazo.mod.service;

import android.app.Activity;

/**
 * Knows whether an activity of the app is on screen. Activities report themselves visible from
 * onStart and not visible from onStop; the app is in the foreground while the last one reported
 * visible has not stopped.
 */
public class AppForegroundStateManager {

    private static final AppForegroundStateManager instance = new AppForegroundStateManager();

    private Activity visibleActivity;

    public static AppForegroundStateManager getInstance() {
        return instance;
    }

    public synchronized void onActivityVisible(Activity activity) {
        visibleActivity = activity;
    }

    /**
     * An activity that stops after another has started leaves the newer one on screen.
     */
    public synchronized void onActivityNotVisible(Activity activity) {
        if (visibleActivity == activity) {
            visibleActivity = null;
        }
    }

    public synchronized boolean isAppInForeground() {
        return visibleActivity != null;
    }

    /**
     * The activity on screen, or null when the app is in the background.
     */
    public synchronized Activity getVisibleActivity() {
        return visibleActivity;
    }
}
