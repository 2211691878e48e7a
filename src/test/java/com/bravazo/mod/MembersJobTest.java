/*
 * A single Robolectric test of the Members screen, with alice connected through a SecondAccount so
 * her presence is live. It checks the online and offline status rows, sends alice a DM from her
 * profile and invites her to a channel, confirming each through what alice's own connection
 * receives. It ends with a case-insensitive prefix search and then clears the search. alice is
 * disconnected in finally so her presence does not leak into other tests.
 */
package com.bravazo.mod;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bravazo.mod.utils.DateAndPrefsUtils;

import org.junit.Test;

/** J13: the drawer's Members screen, a member's profile, a DM and a channel invitation from it. */
public class MembersJobTest extends AppTestBase {

    @Test
    public void membersShowOnlineStateAndSearchAndAMemberGetsADmAndAnInvitation() throws Exception {
        SecondAccount alice = new SecondAccount(ALICE, ALICE_PWD);
        alice.connect();
        try {
            final MainActivity main = signIn(BOB, BOB_PWD);
            // Waits for alice's presence to be stored before opening Members, so her row is built
            // as online.
            waitFor("alice's presence", () -> DateAndPrefsUtils.getStringArrayPref(main, "onlineIds").contains(String.valueOf(alice.id)));

            openFromDrawer(main, 7);
            final MembersActivity members = startedBy(main, MembersActivity.class).get();
            final ListView list = (ListView) members.findViewById(R.id.membersList);
            // The full count is kept to check that clearing the search restores every member.
            final int all = list.getAdapter().getCount();
            assertEquals("online", status(list, "alice"));
            assertEquals("offline", status(list, "carol"));

            // alice's profile: a direct message, then a channel she is not in.
            row(list, "alice").performClick();
            final DisplayUserActivity profile = startedBy(members, DisplayUserActivity.class).get();
            ((EditText) profile.findViewById(R.id.messageTxt)).setText("Hello from the members list");
            profile.findViewById(R.id.sendBtn).performClick();
            final TextView sent = (TextView) profile.findViewById(R.id.msgSentTxt);
            // contentEquals compares the String with the CharSequence that getText returns.
            waitFor("sent notice", () -> "Message sent!".contentEquals(sent.getText()));
            waitFor("the DM at alice", () -> alice.received("post", "Hello from the members list"));

            profile.findViewById(R.id.inviteToChannelBtn).performClick();
            final InviteToChannelActivity invite = startedBy(profile, InviteToChannelActivity.class).get();
            // The spinner is filled after an asynchronous load, so both the view and its selected
            // item may still be null.
            waitFor("random offered", () -> invite.findViewById(R.id.channelSpinner) != null
                    && ((android.widget.Spinner) invite.findViewById(R.id.channelSpinner)).getSelectedItem() != null);
            // random is the channel alice is not in, so it is the one offered.
            assertEquals("random", ((android.widget.Spinner) invite.findViewById(R.id.channelSpinner)).getSelectedItem().toString());
            invite.findViewById(R.id.inviteBtn).performClick();
            // alice must receive the join post naming random.
            waitFor("alice joined random", () -> alice.received("post", "Joined the channel", "\"name\":\"random\""));

            // Search by the alias' start, ignoring case.
            ((EditText) members.findViewById(R.id.searchTxt)).setText("CA");
            // "CA" matches only carol, so matching is by the alias' start and ignores case.
            waitFor("search", () -> list.getAdapter().getCount() == 1);
            assertEquals("offline", status(list, "carol"));
            // Cleared, the search shows every member again.
            ((EditText) members.findViewById(R.id.searchTxt)).setText("");
            waitFor("all members", () -> list.getAdapter().getCount() == all);
        } finally {
            alice.disconnect();
        }
    }

    /**
     * Each row is built from the adapter with no convert view, so the match is independent of
     * scrolling. An alias that is not listed fails with an AssertionError.
     */
    private static View row(ListView list, String alias) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (alias.contentEquals(((TextView) row.findViewById(R.id.name)).getText())) return row;
        }
        throw new AssertionError("no member " + alias);
    }

    private static String status(ListView list, String alias) {
        return ((TextView) row(list, alias).findViewById(R.id.txtStatusMsg)).getText().toString();
    }
}
