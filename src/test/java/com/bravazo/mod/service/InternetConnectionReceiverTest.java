/*
 * Checks that a connectivity broadcast with no active network makes InternetConnectionReceiver
 * pass the user_offline text to its registered listener.
 */
package com.bravazo.mod.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.bravazo.mod.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InternetConnectionReceiverTest {

    @Test
    public void lostNetworkShowsTheOfflineNotice() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadow reports no connection by returning null network info.
        shadowOf(cm).setActiveNetworkInfo(null);
        // A one-element array lets the anonymous listener hand the message back to the test.
        final String[] notice = new String[1];
        InternetConnectionReceiver receiver = new InternetConnectionReceiver();
        receiver.registerReceiver(new InternetConnectionReceiver.NointernetInterface() {
            @Override
            public void notify(String message, boolean hideErrorMessage) {
                notice[0] = message;
            }
        });

        receiver.onReceive(context, new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));

        assertEquals(context.getString(R.string.user_offline), notice[0]);
    }
}
