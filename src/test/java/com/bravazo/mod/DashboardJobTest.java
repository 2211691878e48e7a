/*
 * Checks MainActivity's dashboard: the drawer it builds from the server's data for BOB, the
 * offline state after an unreachable server followed by a reload from the refresh button, and that
 * a new intent without an action keeps the shown fragment. drawerRows turns the drawer into a list
 * of row names without headers; other tests use it too, so their row indices skip headers as well.
 */
package com.bravazo.mod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bravazo.mod.model.NavDrawerItem;
import com.bravazo.mod.questions.MyQuestionsTabActivity;

import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** J2: the dashboard that MainActivity loads and the drawer it builds. */
public class DashboardJobTest extends AppTestBase {

    @Test
    public void drawerListsWhatTheServerHoldsForTheUser() {
        MainActivity main = signIn(BOB, BOB_PWD);

        List<String> rows = drawerRows(main);
        // The fixed entries come first; those with counts are checked with startsWith because the
        // count follows their name.
        assertTrue(rows.toString(), rows.get(0).startsWith("My questions"));
        assertTrue(rows.toString(), rows.get(1).startsWith("All questions"));
        assertTrue(rows.toString(), rows.get(2).startsWith("Community"));
        assertEquals("FAQ", rows.get(3));
        // Bob's active channels, then his DMs; archived channels and the bot's DM stay out.
        assertEquals(List.of("general", "random", "staff", "alice", "carol"), rows.subList(rows.indexOf("general"), rows.size()));
        assertEquals("bob", ((TextView) main.findViewById(R.id.profileName)).getText().toString());

        // Position 9 is the FAQ; opening position 0 afterwards must bring back the My questions
        // tabs.
        openFromDrawer(main, 9);
        assertTrue(openFromDrawer(main, 0) instanceof MyQuestionsTabActivity);
    }

    @Test
    public void afterAServerErrorTheRefreshButtonReloads() throws Exception {
        signIn(BOB, BOB_PWD);

        // The server cannot be reached: every request of the app goes to a closed port.
        ProxySelector direct = ProxySelector.getDefault();
        // Port 0 binds a free port; closing it leaves a port where no one listens, so connections
        // to it are refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        // Every connection that uses the default selector is now routed through a proxy that
        // cannot be reached.
        ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("127.0.0.1", closed.getLocalPort())));
        final MainActivity main;
        try {
            // Built while the proxy is in place, so this activity's dashboard load fails.
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
            waitFor("refresh button", () -> main.findViewById(R.id.refreshBtn).getVisibility() == View.VISIBLE);
        } finally {
            // Restored in finally, so later tests reach the server even if the wait fails.
            ProxySelector.setDefault(direct);
        }
        // After the failure the profile status reads offline and no channels are listed.
        assertEquals(main.getString(R.string.offline), ((TextView) main.findViewById(R.id.profileStatus)).getText().toString());
        assertFalse(drawerRows(main).contains("general"));

        // With the direct route back, the refresh button reloads the dashboard.
        main.findViewById(R.id.refreshBtn).performClick();
        waitFor("dashboard", () -> main.findViewById(R.id.refreshBtn).getVisibility() != View.VISIBLE);
        assertTrue(drawerRows(main).toString(), drawerRows(main).containsAll(List.of("FAQ", "general", "alice")));
    }

    @Test
    public void aNewIntentWithoutActionLeavesTheScreenAsItIs() {
        MainActivity main = signIn(BOB, BOB_PWD);
        // An intent without an action must not swap out the default My questions fragment.
        main.onNewIntent(new android.content.Intent(main, MainActivity.class));
        assertTrue(main.getFragmentManager().findFragmentById(R.id.frame_container) instanceof MyQuestionsTabActivity);
    }

    /** Names of the drawer's rows, headers left out. */
    static List<String> drawerRows(MainActivity main) {
        // Each drawer item is a NavDrawerItem; headers are skipped so callers see only named rows.
        ListView drawer = (ListView) main.findViewById(R.id.drawerListView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < drawer.getCount(); i++) {
            NavDrawerItem item = (NavDrawerItem) drawer.getItemAtPosition(i);
            if (!item.isHeader()) rows.add(item.getName());
        }
        return rows;
    }
}
