/*
 * Tests DM conversations opened from the drawer: loading, sending, messages posted by the other
 * side arriving live, a DM first saved on the server taking the id it is given, older messages
 * loading at the top, and an image refused for a DM without a local record. Other users' posts go
 * straight to the server API through callAs or SecondAccount. The constants are ids of users and
 * of the ALICE–BOB DM in the server's data, and they must match it.
 */
package com.bravazo.mod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.mod.customviews.TopLoadMoreListView;
import com.bravazo.mod.fragments.DirectMessageChatFragment;
import com.bravazo.mod.main.storage.DatabaseHelper;
import com.bravazo.mod.rest.domain.DirectApp;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** J12: a DM from the drawer; its messages, sending, and the other side's live posts. */
public class DirectMessagesJobTest extends AppTestBase {

    /**
     * The DM's short name joins two of these ids, for example ALICE_ID and BOB_ID give "4_5".
     */
    static final int ALICE_ID = 4, BOB_ID = 5, CAROL_ID = 6, DM_ALICE_BOB = 19;

    @Test
    public void conversationLoadsAndMessagesGoBothWays() throws Exception {
        MainActivity main = signIn(BOB, BOB_PWD);
        Fragment dm = ChannelChatJobTest.openDrawerRow(main, "alice");
        assertTrue(dm instanceof DirectMessageChatFragment);
        final ListView list = (ListView) dm.getView().findViewById(R.id.dmList);
        // The server holds four messages between ALICE and BOB.
        waitFor("conversation", () -> ChannelChatJobTest.contents(list).size() == 4);
        assertEquals("Direct message 4 between alice and bob", ChannelChatJobTest.last(list));

        send(dm, "Hello alice");
        // The sent message is expected back through the live channel, not just added locally.
        waitFor("own message back through Pusher", () -> "Hello alice".equals(ChannelChatJobTest.last(list)));

        // Posted as ALICE through the server API, so it can only reach BOB's list live.
        callAs(ALICE, ALICE_PWD, "post/direct/new", new JSONObject().put("appId", DM_ALICE_BOB).put("appType", "DM")
                .put("appShortName", ALICE_ID + "_" + BOB_ID).put("type", "C").put("content", "Hi bob"));
        waitFor("alice's message", () -> "Hi bob".equals(ChannelChatJobTest.last(list)));
        // Four loaded, plus BOB's own message and ALICE's: six.
        assertEquals(6, ChannelChatJobTest.contents(list).size());
    }

    /** A DM opened straight after another still shows its own messages live (issue 13). */
    @Test
    public void secondConversationShowsItsMessagesLive() {
        MainActivity main = signIn(BOB, BOB_PWD);
        // Opening carol first makes the alice conversation the second fragment, which must still
        // get live posts.
        ChannelChatJobTest.openDrawerRow(main, "carol");
        Fragment dm = ChannelChatJobTest.openDrawerRow(main, "alice");
        final ListView list = (ListView) dm.getView().findViewById(R.id.dmList);
        waitFor("conversation", () -> ChannelChatJobTest.contents(list).size() == 4);
        send(dm, "Hello again alice");
        waitFor("own message back through Pusher", () -> "Hello again alice".equals(ChannelChatJobTest.last(list)));
    }

    /** A DM not yet on the server is sent without appId and takes the id the server gives it. */
    @Test
    public void newDirectMessageGetsItsServerId() throws Exception {
        final MainActivity main = signIn(CAROL, CAROL_PWD);
        // Before any message, the local record is marked unsaved and its id equals ALICE_ID.
        DirectApp unsaved = DatabaseHelper.getDirectAppByUserId(main, ALICE_ID, CAROL_ID);
        assertTrue(unsaved.getUnsaved());
        assertEquals(ALICE_ID, unsaved.getId());

        Fragment dm = ChannelChatJobTest.openDrawerRow(main, "alice");
        final ListView list = (ListView) dm.getView().findViewById(R.id.dmList);
        // Only the intro row exists before anything is sent.
        assertEquals(1, list.getCount()); // the local intro
        send(dm, "Hello alice, carol here");
        // The record turns saved once the server has answered the first message with its id.
        waitFor("saved DM", () -> !DatabaseHelper.getDirectAppByUserId(main, ALICE_ID, CAROL_ID).getUnsaved());
        assertEquals("Hello alice, carol here", ChannelChatJobTest.last(list));

        int id = DatabaseHelper.getDirectAppByUserId(main, ALICE_ID, CAROL_ID).getId();
        // After the save, the lookup by ALICE_ID returns null.
        assertNull(DatabaseHelper.getDMChannel(main, ALICE_ID));
        // Reading the stream as ALICE under the new id shows that the server stored the message
        // there, newest first.
        JSONObject stream = callAs(ALICE, ALICE_PWD, "stream", new JSONObject().put("appId", id).put("postTypes", "C,N"));
        assertEquals("Hello alice, carol here", stream.getJSONObject("data").getJSONArray("data").getJSONObject(0)
                .getString("content"));
    }

    /** At the top of a long conversation a drag loads the older messages, and the row being read stays in place. */
    @Test
    public void olderMessagesLoadAtTheTop() throws Exception {
        SecondAccount alice = new SecondAccount(ALICE, ALICE_PWD);
        // Thirty extra messages make the conversation longer than the first page loaded.
        for (int i = 1; i <= 30; i++) {
            alice.call("post/direct/new", new JSONObject().put("appId", DM_ALICE_BOB).put("appType", "DM")
                    .put("appShortName", ALICE_ID + "_" + BOB_ID).put("type", "C").put("content", "Note " + i));
        }
        MainActivity main = signIn(BOB, BOB_PWD);
        Fragment dm = ChannelChatJobTest.openDrawerRow(main, "alice");
        final TopLoadMoreListView list = (TopLoadMoreListView) dm.getView().findViewById(R.id.dmList);
        // The first page holds the thirty newest messages.
        waitFor("conversation", () -> list.getCount() == 30);

        list.setSelection(0);
        waitFor("the top", () -> list.getFirstVisiblePosition() == 0);
        // A touch-scroll state while at the top stands for the drag that asks for older messages.
        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        // The four older messages are added in front: 30 + 4 = 34.
        waitFor("the older messages", () -> list.getCount() == 34);
        // Four rows were added above, so keeping the same row on screen moves the first visible
        // position to 4, where Note 1 now sits.
        waitFor("the row read in place", () -> list.getFirstVisiblePosition() == 4);
        assertEquals("Note 1", ChannelChatJobTest.contents(list).get(4));
    }

    /** An image for a DM that has no record here yet (opened as a notification opens it) is refused with a message. */
    @Test
    public void imageForADmWithoutRecordIsRefused() {
        MainActivity main = signIn(BOB, BOB_PWD);
        Bundle args = new Bundle();
        // App id 99 has no local DM record.
        args.putInt("appId", 99);
        args.putString("appName", "alice");
        DirectMessageChatFragment dm = new DirectMessageChatFragment();
        dm.setArguments(args);
        main.getFragmentManager().beginTransaction().replace(R.id.frame_container, dm).commit();
        // Idling runs the fragment transaction so the fragment's view exists before its dialog is
        // used.
        shadowOf(Looper.getMainLooper()).idle();

        dm.showDialogWithBitmapImages(main, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(QuestionChatJobTest.messageShown(main.getString(R.string.err_sending_msg)));
    }

    static void send(Fragment dm, String text) {
        // Fills the DM text field and clicks send, as a user would.
        View view = dm.getView();
        ((TextView) view.findViewById(R.id.dmTxt)).setText(text);
        view.findViewById(R.id.dmSendBtn).performClick();
    }
}
