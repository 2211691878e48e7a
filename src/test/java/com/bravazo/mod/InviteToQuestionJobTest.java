/*
 * Robolectric tests of the question menu's invite screens. They open an assigned question chat
 * through QuestionChatJobTest, launch the member or the member-and-channel invite activity from
 * the menu, check rows by their text and press Invite. The results are then read back from the
 * subscribers dialog and from what the invite screen still offers. The invite helper waits for the
 * server's confirmation and dismisses every shown dialog, so later reads of the latest dialog see
 * a new one.
 */
package com.bravazo.mod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.mod.fragments.QuestionChatFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J8: the question menu's invite screens make the chosen moderators and channels assignees on the server. */
public class InviteToQuestionJobTest extends AppTestBase {

    @Test
    public void chosenModeratorAndChannelBecomeAssignees() {
        MainActivity main = signIn(BOB, BOB_PWD);
        QuestionChatJobTest.openAssignedQuestion(main);

        shadowOf(main).clickMenuItem(R.id.inviteMembersMenuItem);
        // startedBy returns the activity launched from main, which is the one the test then works
        // in.
        invite(startedBy(main, InviteMembersActivity.class).get(), "alice");
        shadowOf(main).clickMenuItem(R.id.inviteGroupsMenuItem);
        // The groups screen lists channels with a "# " prefix in the same list as members.
        invite(startedBy(main, InviteMembersAndGroupsToQuestionActivity.class).get(), "# general");

        // The chat loaded again lists the new assignees and offers neither of them again.
        QuestionChatJobTest.openAssignedQuestion(main);
        shadowOf(main).clickMenuItem(R.id.subscribersMenuItem);
        // The subscribers menu item shows a dialog whose userList holds the current assignees.
        ListView users = (ListView) ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView().findViewById(R.id.userList);
        List<String> assigned = new ArrayList<>();
        for (int i = 0; i < users.getAdapter().getCount(); i++) assigned.add(users.getAdapter().getItem(i).toString());
        // The list is passed as the failure message so a failed check shows what was assigned.
        assertTrue(assigned.toString(), assigned.containsAll(List.of("bob", "alice")));

        shadowOf(main).clickMenuItem(R.id.inviteGroupsMenuItem);
        List<String> offered = rows(startedBy(main, InviteMembersAndGroupsToQuestionActivity.class).get());
        // Anyone already assigned, bob included, must no longer be offered.
        assertFalse(offered.toString(), offered.contains("# general") || offered.contains("alice") || offered.contains("bob"));
        assertTrue(offered.toString(), offered.contains("# random") && offered.contains("carol"));
    }

    @Test
    public void nothingChosenOrAClosedQuestionIsRefused() {
        final MainActivity main = signIn(BOB, BOB_PWD);
        openFromDrawer(main, 0);
        final ListView closed = (ListView) tabPage(main, 1).getView().findViewById(R.id.openQList);
        waitFor("closed questions", () -> closed.getAdapter() != null && closed.getAdapter().getCount() == 1);
        // The row is built from the adapter and its contentPanel clicked, which opens the closed
        // question's chat.
        closed.getAdapter().getView(0, null, closed).findViewById(R.id.contentPanel).performClick();
        waitFor("question chat", () -> main.getFragmentManager().findFragmentById(R.id.root_frame) instanceof QuestionChatFragment);

        shadowOf(main).clickMenuItem(R.id.inviteMembersMenuItem);
        final InviteMembersActivity screen = startedBy(main, InviteMembersActivity.class).get();
        // With nothing checked, Invite only shows the choose_members toast and sends nothing.
        screen.findViewById(R.id.inviteBtn).performClick();
        assertEquals(screen.getString(R.string.choose_members), ShadowToast.getTextOfLatestToast());

        ((ListView) screen.findViewById(R.id.membersList)).setItemChecked(rows(screen).indexOf("alice"), true);
        // The server refuses assignees on a closed question, and the screen shows the
        // error_assigining_mods text.
        screen.findViewById(R.id.inviteBtn).performClick();
        final String refused = screen.getString(R.string.error_assigining_mods);
        waitFor("refusal", () -> QuestionChatJobTest.messageShown(refused));
    }

    /** Checks the row with the given text, taps Invite and waits for the server's answer. */
    private static void invite(Activity screen, String row) {
        ListView list = (ListView) screen.findViewById(R.id.membersList);
        // The row is found by its text through rows, so the test does not depend on the list's
        // order.
        list.setItemChecked(rows(screen).indexOf(row), true);
        screen.findViewById(R.id.inviteBtn).performClick();
        final String assigned = screen.getString(R.string.mod_assigned);
        waitFor("assigned", () -> QuestionChatJobTest.messageShown(assigned));
        // All shown dialogs are closed so later dialog lookups start clean.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) d.dismiss();
    }

    /**
     * Item texts come from each adapter item's toString, which is the form the tests compare
     * against.
     */
    private static List<String> rows(Activity screen) {
        ListView list = (ListView) screen.findViewById(R.id.membersList);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(list.getAdapter().getItem(i).toString());
        return rows;
    }
}
