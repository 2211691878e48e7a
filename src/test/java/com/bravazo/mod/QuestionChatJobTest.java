/*
 * Exercises QuestionChatFragment, the chat opened from a question card in My questions, and holds
 * static helpers that the other job tests share. openAssignedQuestion goes to drawer entry 0,
 * opens the single assigned question and waits for its transcript. waitForLiveEvents reads
 * PusherHelper's private Pusher client by reflection until the account channel is subscribed;
 * tests call it before expecting replies as live events. Changes by another moderator go through
 * callAs or SecondAccount. answeredRequests, together with stopping and starting the request
 * queue, lets a test see an answer land after the chat has gone.
 */
package com.bravazo.mod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.mod.customviews.TopLoadMoreListView;
import com.bravazo.mod.fragments.QuestionChatFragment;
import com.bravazo.mod.main.storage.DatabaseHelper;
import com.bravazo.mod.network.RequestManager;
import com.bravazo.mod.rest.PusherHelper;
import com.bravazo.mod.rest.domain.Chat;
import com.bravazo.mod.rest.domain.User;
import com.pusher.client.Pusher;
import com.pusher.client.channel.Channel;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** J6: a question row opens QuestionChatFragment; replies, live events, close and reopen. */
public class QuestionChatJobTest extends AppTestBase {

    @Test
    public void replyComesBackThroughPusherAndAnotherModeratorAppearsLive() throws Exception {
        final MainActivity main = signIn(BOB, BOB_PWD);
        // Returns only once the transcript is loaded, so contents sees at least the question.
        QuestionChatFragment chat = openAssignedQuestion(main);
        final ListView chatList = (ListView) chat.getView().findViewById(R.id.chatList);
        assertEquals(List.of("Do you ship to Iceland?"), contents(chatList));
        waitForLiveEvents(DatabaseHelper.getLoggedUser(main));

        TextView reply = (TextView) chat.getView().findViewById(R.id.messageTxt);
        reply.setText("Yes, once a week.");
        chat.getView().findViewById(R.id.chatBtn).performClick();
        // The reply is expected in the list through the live event, which is why the subscription
        // is awaited first.
        waitFor("own reply through Pusher", () -> contents(chatList).contains("Yes, once a week."));
        assertEquals("", reply.getText().toString());

        // Copied for the replying call because put changes where in place.
        JSONObject where = new JSONObject().put("conversationId", QuestionChatFragment.conversationId).put("appId", 10);
        // Alice reports replying with accountId 4; the app then shows her in the action bar
        // subtitle, starting with her name.
        callAs(ALICE, ALICE_PWD, "post/replying", new JSONObject(where.toString()).put("accountId", 4));
        waitFor("replying notice", () -> String.valueOf(main.getSupportActionBar().getSubtitle()).startsWith("alice "));
        // where itself is changed here, as it is not used again.
        callAs(ALICE, ALICE_PWD, "post/new", where.put("communityId", 1).put("content", "I can take the next one."));
        waitFor("alice's reply", () -> contents(chatList).contains("I can take the next one."));
    }

    @Test
    public void subscribersVisitorInfoCloseAndReopen() {
        final MainActivity main = signIn(BOB, BOB_PWD);
        QuestionChatFragment chat = openAssignedQuestion(main);
        waitForLiveEvents(DatabaseHelper.getLoggedUser(main));

        // The shadow's clickMenuItem runs the option item with this id as if it were tapped.
        shadowOf(main).clickMenuItem(R.id.subscribersMenuItem);
        // ShadowDialog.getLatestDialog returns the dialog shown last; this one is a MaterialDialog
        // whose custom view holds the list.
        ListView users = (ListView) ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView().findViewById(R.id.userList);
        assertEquals(1, users.getAdapter().getCount());
        // One subscriber, shown by its toString as the alias.
        assertEquals("bob", users.getAdapter().getItem(0).toString());

        shadowOf(main).clickMenuItem(R.id.infoMenuItem);
        TextView phone = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.phoneTxt);
        // The message argument shows the actual text if the check fails; endsWith allows a label
        // before the number.
        assertTrue(phone.getText().toString(), phone.getText().toString().endsWith("+44 20 7946 0000"));

        // Closing switches to the reopen button at once; reopening succeeds only once the server holds it closed.
        final List<String> answered = answeredRequests();
        // answered was set up before this click, so the close request's finish is recorded.
        shadowOf(main).clickMenuItem(R.id.closeConversation);
        final View reopen = chat.getView().findViewById(R.id.reopenBtn);
        // Checked right after the click and before the close is answered: the reopen button
        // appears at once.
        assertEquals(View.VISIBLE, reopen.getVisibility());
        // Matching on "/post/close?" picks the request by its path, just before the query.
        waitFor("close answered", () -> answered.stream().anyMatch(url -> url.contains("/post/close?")));

        reopen.performClick();
        // messageShown compares against the content view of each MaterialDialog that is showing.
        waitFor("reopened", () -> messageShown(main.getString(R.string.reopened_conversation)));
        final View reply = chat.getView().findViewById(R.id.messageTxt);
        // Back in reply mode: the input is visible and the reopen button is gone.
        waitFor("reply controls", () -> reply.getVisibility() == View.VISIBLE && reopen.getVisibility() == View.GONE);
    }

    @Test
    public void uploadedImageArrivesAsAPhotoPost() {
        MainActivity main = signIn(BOB, BOB_PWD);
        QuestionChatFragment chat = openAssignedQuestion(main);
        final ListView chatList = (ListView) chat.getView().findViewById(R.id.chatList);
        waitForLiveEvents(DatabaseHelper.getLoggedUser(main));

        // The preview dialog is called directly with an 8 by 8 bitmap instead of picking a file;
        // its POSITIVE button confirms the upload.
        chat.showDialogWithBitmapImages(main, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // A photo post is recognised by "/media/" in its content.
        waitFor("photo post", () -> contents(chatList).stream().anyMatch(c -> c.contains("/media/")));
    }

    @Test
    public void refusedReplyKeepsTheTextAndShowsTheError() throws Exception {
        final MainActivity main = signIn(BOB, BOB_PWD);
        QuestionChatFragment chat = openAssignedQuestion(main);
        // The contact app's moderator deletes the question meanwhile.
        JSONObject question = new JSONObject().put("postId", Integer.parseInt(QuestionChatFragment.conversationId));
        // With the question deleted, the server refuses the reply that follows.
        callAs(ALICE, ALICE_PWD, "post/delete", question);

        final TextView reply = (TextView) chat.getView().findViewById(R.id.messageTxt);
        reply.setText("Anyone there?");
        final View send = chat.getView().findViewById(R.id.chatBtn);
        send.performClick();
        // The send button is disabled right after the click, while the request is pending.
        assertTrue(!send.isEnabled());
        waitFor("error snackbar", () -> {
            // Null until a snackbar is shown, hence the check.
            TextView bar = (TextView) main.getWindow().getDecorView().findViewById(R.id.snackbar_text);
            return bar != null && main.getString(R.string.error_sending_message).equals(bar.getText().toString());
        });
        // After the refusal the button is enabled again and the typed text is kept for another
        // try.
        assertTrue(send.isEnabled());
        assertEquals("Anyone there?", reply.getText().toString());
    }

    /** At the top of a long chat a drag loads the older replies, and the row being read stays in place. */
    @Test
    public void olderRepliesLoadAtTheTop() throws Exception {
        SecondAccount alice = new SecondAccount(ALICE, ALICE_PWD);
        JSONObject where = new JSONObject().put("conversationId", conversationOf(alice, "Do you ship to Iceland?"))
                .put("appId", 10).put("communityId", 1);
        // 25 replies plus the question make 26 posts; each post gets its own copy of where.
        for (int i = 1; i <= 25; i++) alice.call("post/new", new JSONObject(where.toString()).put("content", "Reply " + i));
        MainActivity main = signIn(BOB, BOB_PWD);
        final TopLoadMoreListView list = (TopLoadMoreListView) openAssignedQuestion(main).getView().findViewById(R.id.chatList);
        // 20 rows load at first, which leaves 6 older posts.
        assertEquals(20, list.getCount());

        list.setSelection(0);
        waitFor("the top", () -> list.getFirstVisiblePosition() == 0);
        // Calling the listener directly with a touch scroll at position 0 acts as a drag at the
        // top.
        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        waitFor("the older replies", () -> list.getCount() == 26);
        // Six rows go in above, so the row that was first moves from index 0 to 6 and stays the
        // first visible.
        waitFor("the row read in place", () -> list.getFirstVisiblePosition() == 6);
        // Oldest first: the question, then Replies 1 to 25. The first 20 loaded were Replies 6 to
        // 25, so "Reply 6" was on top and is now at index 6.
        assertEquals("Reply 6", ((Chat) list.getAdapter().getItem(6)).getContent());
    }

    /** A transcript, and a refused reply, answered once the user has left the chat change nothing. */
    @Test
    public void answersAfterLeavingAreDropped() throws Exception {
        final MainActivity main = signIn(BOB, BOB_PWD);
        // Registered first, so every request finished from here on is listed.
        final List<String> answered = answeredRequests();
        openFromDrawer(main, 0);
        final ListView active = (ListView) tabPage(main, 0).getView().findViewById(R.id.openQList);
        waitFor("my questions", () -> active.getAdapter() != null && active.getAdapter().getCount() == 1);
        // Holding the queue keeps the transcript from being answered until the chat is replaced.
        RequestManager.getRequestQueue().stop();
        active.getAdapter().getView(0, null, active).findViewById(R.id.contentPanel).performClick();
        waitFor("question chat", () -> main.getFragmentManager().findFragmentById(R.id.root_frame) instanceof QuestionChatFragment);
        QuestionChatFragment left = (QuestionChatFragment) main.getFragmentManager().findFragmentById(R.id.root_frame);
        openFromDrawer(main, 0); // My questions again, in the chat's place
        // The chat's view is destroyed before its transcript answer arrives.
        assertNull(left.getView());
        RequestManager.getRequestQueue().start();
        waitFor("the transcript", () -> answered.stream().anyMatch(url -> url.contains("/stream/conversation?")));

        QuestionChatFragment chat = openAssignedQuestion(main);
        // Second case: the question is deleted so that the reply below is refused.
        callAs(ALICE, ALICE_PWD, "post/delete", new JSONObject().put("postId", Integer.parseInt(QuestionChatFragment.conversationId)));
        ((TextView) chat.getView().findViewById(R.id.messageTxt)).setText("Anyone there?");
        // Stopped before the send, so the refusal can only arrive after leaving.
        RequestManager.getRequestQueue().stop();
        chat.getView().findViewById(R.id.chatBtn).performClick();
        openFromDrawer(main, 0);
        // The view is gone before the refused reply is answered.
        assertNull(chat.getView());
        RequestManager.getRequestQueue().start();
        // post/new is the reply's request; its finishing with the chat gone is the case under
        // test.
        waitFor("the refusal", () -> answered.stream().anyMatch(url -> url.contains("/post/new?")));
    }

    /** The conversation id of the question with this text in the contact app. */
    static String conversationOf(SecondAccount who, String content) throws Exception {
        // Scans the Q posts of app 10 and returns the conversation id of the first exact content
        // match; an AssertionError follows if none matches.
        JSONArray questions = who.call("stream", new JSONObject().put("appId", 10).put("postTypes", "Q"))
                .getJSONObject("data").getJSONArray("data");
        for (int i = 0; i < questions.length(); i++) {
            if (content.equals(questions.getJSONObject(i).getString("content"))) return questions.getJSONObject(i).getString("conversationId");
        }
        throw new AssertionError("no question " + content);
    }

    /** My questions → the card of the question assigned to bob → its chat, transcript loaded. */
    static QuestionChatFragment openAssignedQuestion(final MainActivity main) {
        openFromDrawer(main, 0);
        final ListView active = (ListView) tabPage(main, 0).getView().findViewById(R.id.openQList);
        // Exactly one card in the first tab, the question assigned to bob.
        waitFor("my questions", () -> active.getAdapter() != null && active.getAdapter().getCount() == 1);
        // Builds a fresh row view for position 0 and clicks its content panel, so no row needs to
        // be laid out.
        active.getAdapter().getView(0, null, active).findViewById(R.id.contentPanel).performClick();
        waitFor("question chat", () -> main.getFragmentManager().findFragmentById(R.id.root_frame) instanceof QuestionChatFragment);
        QuestionChatFragment chat = (QuestionChatFragment) main.getFragmentManager().findFragmentById(R.id.root_frame);
        final ListView chatList = (ListView) chat.getView().findViewById(R.id.chatList);
        waitFor("transcript", () -> chatList.getAdapter() != null && chatList.getAdapter().getCount() > 0);
        return chat;
    }

    /** Waits until the app's Pusher client holds its account channel, so that live events reach it. */
    static void waitForLiveEvents(User user) {
        // Channel name from the default community and the account, e.g. community 1 and account 3
        // give "community_account_1_3".
        final String channel = "community_account_" + user.getDefaultCommunityId() + "_" + user.getAccountId();
        waitFor("Pusher subscription", () -> {
            try {
                // pusher is a private static field, so field.get(null) reads it; reflection errors
                // fail the test as an AssertionError.
                Field field = PusherHelper.class.getDeclaredField("pusher");
                field.setAccessible(true);
                Pusher pusher = (Pusher) field.get(null);
                // Either step can be null before the client or channel exists, in which case the
                // poll keeps waiting.
                Channel c = pusher == null ? null : pusher.getChannel(channel);
                return c != null && c.isSubscribed();
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
    }

    /** The URLs of the app's requests that got their answer from here on. */
    static List<String> answeredRequests() {
        // CopyOnWriteArrayList lets the listener append while a waitFor stream is iterating,
        // without ConcurrentModificationException.
        final List<String> urls = new CopyOnWriteArrayList<>();
        RequestManager.getRequestQueue().addRequestFinishedListener(request -> urls.add(request.getUrl()));
        return urls;
    }

    /** Whether a message dialog with this text is showing. */
    static boolean messageShown(String text) {
        // getShownDialogs can still list dialogs that have since been dismissed, so isShowing is
        // checked too.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof MaterialDialog && d.isShowing() && ((MaterialDialog) d).getContentView() != null
                    && text.equals(((MaterialDialog) d).getContentView().getText().toString())) return true;
        }
        return false;
    }

    /**
     * Returns each item's content in adapter order, which the paging tests show is oldest first;
     * every item must be a Chat or the cast fails.
     */
    static List<String> contents(ListView chatList) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < chatList.getAdapter().getCount(); i++) {
            texts.add(((Chat) chatList.getAdapter().getItem(i)).getContent());
        }
        return texts;
    }
}
