/*
 * Reacts to connectivity broadcasts: when the active network is connected and PusherHelper reports
 * no Pusher connection it starts PusherService, and otherwise it passes an offline message to the
 * callback set through registerReceiver. The callback sits in one field, so a later registration
 * replaces an earlier one. Any exception raised while handling a broadcast is logged and
 * swallowed.
 */
package com.bravazo.mod.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.bravazo.mod.R;
import com.bravazo.mod.logutils.LogUtils;
import com.bravazo.mod.rest.PusherHelper;

/**
 * Broadcast receiver to find the connectivity changes
 *
 */
public class InternetConnectionReceiver extends BroadcastReceiver {
    /**
     * Null until registerReceiver is called; offline events before that produce no callback.
     */
    private NointernetInterface noNetworkInterface;

    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            // Broadcasts that carry no extras are ignored entirely, whatever the network state.
            if (intent.getExtras() != null) {
                ConnectivityManager cm = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm != null) {
                    NetworkInfo ni = cm.getActiveNetworkInfo();
                    if (ni != null && ni.getState() == NetworkInfo.State.CONNECTED) {
                        // Skipped while Pusher already reports a connection, so repeated connected
                        // events do not start the service again.
                        if (!PusherHelper.isPusherConnected()) {
                            Intent pushIntent = new Intent(context, PusherService.class);
                            context.startService(pushIntent);
                        }
                    } else {
                        // A null or disconnected active network fires the offline callback.
                        if (noNetworkInterface != null) {
                            // The offline text comes from the user_offline string resource, and
                            // hideErrorMessage is always false on this path.
                            noNetworkInterface.notify(context.getResources().getString(R.string.user_offline), false);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Catches every exception, so a failure in the checks or in the callback only leaves a
            // log line.
            LogUtils.log("Exception e:" + e.getMessage());
        }
    }

    /**
     * Interface to handle the Network state update
     */
    public interface NointernetInterface {
        public void notify(String message, boolean hideErrorMessage);
    }

    /**
     * Method to register callback when there is a change in Network
     * connectivity.
     *
     * @param receiver
     */
    public void registerReceiver(NointernetInterface receiver) {
        // Only one callback is held; passing null stops further offline notices.
        noNetworkInterface = receiver;
    }
}
