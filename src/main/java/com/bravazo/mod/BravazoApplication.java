/*
 * Sets up process-wide services when the app process starts and exposes them through static
 * accessors. onCreate stores the instance first; the request queue and the logged user are both
 * reached through managers initialised there, so the static helpers only work after onCreate has
 * run.
 */
package com.bravazo.mod;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.bravazo.mod.main.storage.DatabaseHelper;
import com.bravazo.mod.main.storage.DatabaseManager;
import com.bravazo.mod.network.ImageCacheManager;
import com.bravazo.mod.network.JWTHelper;
import com.bravazo.mod.network.RequestManager;
import com.bravazo.mod.rest.Constants;
import com.bravazo.mod.rest.domain.User;
import com.mixpanel.android.mpmetrics.MPConfig;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

/**
 * Starts what the screens expect: the database, the Volley queue, the image loader and analytics.
 */
public class BravazoApplication extends Application {

    public static MixpanelAPI mixpanel;

    private static BravazoApplication mInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance and getLoggedUser return null until this line has run.
        mInstance = this;
        DatabaseManager.init(this);
        RequestManager.init(this);
        ImageCacheManager.getInstance();
        // Analytics go to the app's own server too.
        MPConfig.getInstance(this).setServerURL(Constants.URL_INIT);
        // Created only after the server URL is configured; the field stays null until then, so
        // flushAnalytics must not be called earlier.
        mixpanel = MixpanelAPI.getInstance(this, JWTHelper.mixpanelKey);
    }

    public static BravazoApplication getInstance() {
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        return RequestManager.getRequestQueue();
    }

    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }

    /**
     * Reads the user through the stored instance, so it needs onCreate to have run.
     */
    public static User getLoggedUser() {
        return DatabaseHelper.getLoggedUser(mInstance);
    }

    public static void flushAnalytics() {
        mixpanel.flush();
    }
}
