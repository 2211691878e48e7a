/*
 * Tests the channel browser, which opens from the plus icon of the drawer's channels header, and
 * the creation of channels from it. One test signs Alice in by picking a community on the login
 * screen, walks the browser's tabs of channel kinds, joins random from its row and posts in it.
 * The other signs Bob in and creates a private channel, which must reach the drawer and the local
 * database. A second name that differs only in case must be refused, and a third dialog left
 * untouched must create a public channel. The helpers find the header row that has an add button,
 * hand the started intent back through onNewIntent, and look rows up by name or by view id.
 */
package com.bravazo.mod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.mod.fragments.ChannelDiversityFragment;
import com.bravazo.mod.fragments.GroupChatFragment;
import com.bravazo.mod.main.storage.DatabaseHelper;
import com.bravazo.mod.model.NavDrawerItem;
import com.bravazo.mod.rest.domain.App;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** J11: the channels header's "+" opens the channel browser; join a channel; create one. */
public class BrowseChannelsJobTest extends AppTestBase {

    /**
     * The id of random, used to read its stored subscription flag after joining.
     */
    static final int RANDOM = 15;

    @Test
    public void channelsByKindAndJoinOne() {
        // Alice goes through the community panel of the login screen, which signIn does not
        // handle.
        final MainActivity main = signInToFirstCommunity(ALICE, ALICE_PWD);
        final ChannelDiversityFragment browser = openBrowser(main);
        ListView channels = (ListView) browser.getView().findViewById(R.id.channelList);
        // The browser opens on its first tab, where general is the only row.
        assertEquals(1, channels.getCount());
        assertEquals("general", rowText(channels, 0, R.id.nameTxt));

        // Kinds: can join, re-open (archived, A moderates), archived (no right), private.
        TabLayout tabs = (TabLayout) browser.getView().findViewById(R.id.channelTabs);
        // Each tab selection refills the same ListView, so row 0 read after a select is the first
        // channel of the new tab.
        tabs.getTabAt(2).select();
        assertEquals("old news", rowText(channels, 0, R.id.nameTxt));
        tabs.getTabAt(3).select();
        assertEquals("legacy", rowText(channels, 0, R.id.nameTxt));
        tabs.getTabAt(4).select();
        assertEquals("staff", rowText(channels, 0, R.id.nameTxt));
        // Going back to tab 1 last leaves random as the only row, and that row is joined below.
        tabs.getTabAt(1).select();
        assertEquals(1, channels.getCount());
        assertEquals("random", rowText(channels, 0, R.id.nameTxt));

        // Join: the row opens the channel, whose Join button subscribes on the server.
        channels.getAdapter().getView(0, null, channels).findViewById(R.id.actionBtn).performClick();
        // The row's action button starts a new MainActivity for the channel instead of swapping
        // fragments in place, so the test builds the started activity.
        final MainActivity opened = startedBy(main, MainActivity.class).get();
        waitFor("channel screen", () -> opened.getFragmentManager().findFragmentById(R.id.frame_container)
                instanceof GroupChatFragment);
        final View chat = opened.getFragmentManager().findFragmentById(R.id.frame_container).getView();
        assertEquals(View.VISIBLE, chat.findViewById(R.id.groupJoinBtn).getVisibility());
        chat.findViewById(R.id.groupJoinBtn).performClick();
        // The join is checked in the local database, where the stored App for random must turn
        // subscribed.
        waitFor("joined", () -> DatabaseHelper.findAppById(opened, RANDOM).getSubscribed());

        ((TextView) chat.findViewById(R.id.autoCompleteGroupMsgTxt)).setText("Hi, alice joined");
        chat.findViewById(R.id.groupSendBtn).performClick();
        final ListView messages = (ListView) chat.findViewById(R.id.groupList);
        // last reads the newest row, so the wait passes only once the server has accepted a post
        // from the member who just joined.
        waitFor("own post as a subscriber", () -> "Hi, alice joined".equals(ChannelChatJobTest.last(messages)));
    }

    /**
     * A new private channel reaches the drawer through Pusher's new_app; "open" is sent inverted from the switch.
     * A name already taken is refused with its dialog; a later dialog left at public makes a public channel.
     */
    @Test
    public void newPrivateChannelAppearsInTheDrawerAndATakenNameIsRefused() {
        final MainActivity main = signIn(BOB, BOB_PWD);
        ChannelDiversityFragment browser = openBrowser(main);
        browser.getView().findViewById(R.id.createChannelBtn).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.getCustomView().findViewById(R.id.channelTxt)).setText("release team");
        ((Switch) dialog.getCustomView().findViewById(R.id.privacySwitch)).setChecked(true);
        // With the switch checked, the stored App must end with open set to false, as asserted
        // below.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // A valid name closes the dialog at once, and the channel then arrives later.
        assertFalse(dialog.isShowing());

        // The poll covers the server round trip plus the live event before the drawer shows the
        // new row.
        waitFor("drawer row", () -> drawerHas(main, "release team"));
        App created = null;
        for (App app : DatabaseHelper.getApps(main)) {
            if (app.getName().equals("release team")) created = app;
        }
        // created holds the last App named release team in the local database; it must be private
        // and active.
        assertFalse(created.getOpen());
        assertTrue(created.getActive());

        browser.getView().findViewById(R.id.createChannelBtn).performClick();
        final MaterialDialog again = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) again.getCustomView().findViewById(R.id.channelTxt)).setText("Release Team");
        again.getActionButton(DialogAction.POSITIVE).performClick();
        // The refusal comes as a new dialog, so the wait compares against the create dialog
        // instead of checking for any dialog.
        waitFor("refusal", () -> ShadowDialog.getLatestDialog() != again);
        MaterialDialog refusal = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.error_double_new_channel), refusal.getContentView().getText().toString());
        // The count ignores case, so finding 1 shows that the mixed-case duplicate was not stored
        // next to the first.
        int named = 0;
        for (App app : DatabaseHelper.getApps(main)) {
            if (app.getName().equalsIgnoreCase("release team")) named++;
        }
        assertEquals(1, named);

        // The next dialog starts public: its untouched switch is what is sent.
        browser.getView().findViewById(R.id.createChannelBtn).performClick();
        // This dialog's switch is never touched, so the channel it creates must be public.
        MaterialDialog third = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) third.getCustomView().findViewById(R.id.channelTxt)).setText("open plan");
        third.getActionButton(DialogAction.POSITIVE).performClick();
        waitFor("public channel", () -> drawerHas(main, "open plan"));
        boolean open = false;
        for (App app : DatabaseHelper.getApps(main)) {
            if (app.getName().equals("open plan")) open = app.getOpen();
        }
        assertTrue(open);
    }

    /**
     * Waits for the community panel, taps the preselected community, waits for LoginActivity to
     * finish and builds the MainActivity it started. Unlike signIn, its dashboard wait only needs
     * more than 4 drawer rows.
     */
    static MainActivity signInToFirstCommunity(String email, String password) {
        final LoginActivity login = submitLogin(email, password).get();
        waitFor("community panel", () -> login.findViewById(R.id.communityPanel).getVisibility() == View.VISIBLE);
        login.findViewById(R.id.selectedCommunityBtn).performClick();
        waitFor("main", login::isFinishing);
        final MainActivity main = startedBy(login, MainActivity.class).get();
        waitFor("dashboard", () -> ((ListView) main.findViewById(R.id.drawerListView)).getCount() > 4);
        return main;
    }

    /** Taps the "+" of the channels header, which comes back to MainActivity as a new intent. */
    static ChannelDiversityFragment openBrowser(MainActivity main) {
        // Scans the drawer items for the one flagged to show an add button, which is the channels
        // header.
        ListView drawer = (ListView) main.findViewById(R.id.drawerListView);
        for (int i = 0; i < drawer.getCount(); i++) {
            if (((NavDrawerItem) drawer.getItemAtPosition(i)).isShowAddButton()) {
                drawer.getAdapter().getView(i, null, drawer).findViewById(R.id.rightIcon).performClick();
                // Robolectric only records the intents an activity starts, so the test hands the
                // new intent to the same MainActivity through onNewIntent.
                main.onNewIntent(shadowOf(main).getNextStartedActivity());
                waitFor("channel browser", () -> main.getFragmentManager().findFragmentById(R.id.frame_container)
                        instanceof ChannelDiversityFragment);
                return (ChannelDiversityFragment) main.getFragmentManager().findFragmentById(R.id.frame_container);
            }
        }
        // Fails the test when no header row has an add button.
        throw new AssertionError("no channels header with +");
    }

    /**
     * Compares names exactly, with case, over every drawer item. A row whose name is null never
     * matches.
     */
    static boolean drawerHas(MainActivity main, String name) {
        ListView drawer = (ListView) main.findViewById(R.id.drawerListView);
        for (int i = 0; i < drawer.getCount(); i++) {
            if (name.equals(((NavDrawerItem) drawer.getItemAtPosition(i)).getName())) return true;
        }
        return false;
    }

    /**
     * Builds a fresh row view for the position and reads the TextView with the given id, so the
     * text follows the adapter's current data.
     */
    static String rowText(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }
}
