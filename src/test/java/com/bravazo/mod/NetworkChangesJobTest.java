/*
 * Drives connectivity broadcasts through a signed-in MainActivity under Robolectric and checks
 * what the app does in each network state. The test first waits for Bob's account channel. It then
 * fakes each network change by setting the shadow ConnectivityManager's active network and sending
 * CONNECTIVITY_ACTION. connectivityChanged idles the main looper so the receiver runs before any
 * assertion, and shows walks the decor view to find the offline notice.
 */
package com.bravazo.mod;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravazo.mod.main.storage.DatabaseHelper;
import com.bravazo.mod.rest.PusherHelper;
import com.bravazo.mod.rest.domain.User;
import com.bravazo.mod.service.PusherService;

import org.junit.Test;
import org.robolectric.Robolectric;

/** J21: connectivity broadcasts reach InternetConnectionReceiver, which starts PusherService or shows the notice. */
public class NetworkChangesJobTest extends AppTestBase {

    @Test
    public void offlineShowsTheNoticeAndBackOnlinePusherReconnects() {
        final MainActivity main = signIn(BOB, BOB_PWD);
        User bob = DatabaseHelper.getLoggedUser(main);
        QuestionChatJobTest.waitForLiveEvents(bob);
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the same network can be put back later; without it the test could not return
        // online.
        NetworkInfo online = cm.getActiveNetworkInfo();

        // While Pusher is connected, a connected network starts nothing.
        connectivityChanged(main);
        // Null means this broadcast recorded no service start.
        assertNull(shadowOf(main).getNextStartedService());

        // The link is lost, then the network.
        PusherHelper.quitPusher();
        // Pusher is disconnected first, so the later online broadcast finds it not connected; a
        // null active network is how the shadow reports no connectivity.
        shadowOf(cm).setActiveNetworkInfo(null);
        connectivityChanged(main);
        assertTrue(shows(main.getWindow().getDecorView(), main.getString(R.string.user_offline)));
        // Offline, the notice appears but nothing is started.
        assertNull(shadowOf(main).getNextStartedService());

        // Back online: PusherService connects again and the account channel is subscribed.
        shadowOf(cm).setActiveNetworkInfo(online);
        connectivityChanged(main);
        // Robolectric records the Intent passed to startService instead of running the service, so
        // the test builds the service itself from it.
        Intent service = shadowOf(main).getNextStartedService();
        assertNotNull(service);
        // create() then startCommand(0, 1) run onCreate and onStartCommand with flags 0 and start
        // id 1, as the system would.
        Robolectric.buildService(PusherService.class, service).create().startCommand(0, 1);
        waitFor("Pusher", PusherHelper::isPusherConnected);
        QuestionChatJobTest.waitForLiveEvents(bob);
    }

    private static void connectivityChanged(MainActivity main) {
        // EXTRA_NO_CONNECTIVITY mirrors the shadow's state: true exactly when the active network
        // has been set to null.
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, main.getSystemService(ConnectivityManager.class).getActiveNetworkInfo() == null));
        // Broadcasts are delivered on the main looper; idling it runs the receiver before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search for a TextView whose text equals the given string; a match answers with
     * isShown(), so a hidden match counts as false and the search goes on to its siblings.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view.isShown();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
