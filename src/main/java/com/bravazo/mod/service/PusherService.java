package com.bravazo.mod.service;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.bravazo.mod.rest.PusherHelper;
import com.bravazo.mod.rest.domain.User;
import com.bravazo.mod.main.storage.DatabaseHelper;

/**
 * Started when the network comes back and Pusher is not connected: connects Pusher again for the
 * stored user, then stops. The client itself lives in PusherHelper.
 */
public class PusherService extends Service {

    /**
     * PusherHelper keeps the context it is given and shows mention notices in it as an Activity,
     * so the activity on screen is handed over when there is one.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        User loggedUser = DatabaseHelper.getLoggedUser(this);
        if (loggedUser != null) {
            Activity visibleActivity = AppForegroundStateManager.getInstance().getVisibleActivity();
            PusherHelper.connectTo(visibleActivity != null ? visibleActivity : this, loggedUser);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
