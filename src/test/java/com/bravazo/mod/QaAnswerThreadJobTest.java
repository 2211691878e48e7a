/*
 * Exercises the Community Q&A answer thread, CoreQAChatFragment, from a signed-in MainActivity.
 * openModeratedQuestion goes to drawer entry 10, opens the first row of the first tab's list and
 * waits for the transcript. The tests post through that fragment, preload the server with
 * SecondAccount calls, or hold the shared request queue so an answer arrives after the fragment
 * has gone. posted reads a conversation back from the server so uploads can be counted, and
 * picture writes the JPEG files that the fake gallery provider hands out.
 */
package com.bravazo.mod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravazo.mod.customviews.TopLoadMoreListView;
import com.bravazo.mod.fragments.CoreQAChatFragment;
import com.bravazo.mod.main.storage.DatabaseHelper;
import com.bravazo.mod.network.RequestManager;
import com.bravazo.mod.rest.domain.Chat;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** J7: a Community Q&A row opens CoreQAChatFragment; an answer is stored and shown. */
public class QaAnswerThreadJobTest extends AppTestBase {

    @Test
    public void answerIsStoredAndShown() {
        MainActivity main = signIn(BOB, BOB_PWD);
        // Returns once the transcript has at least one row; here the thread holds only the
        // question.
        ListView thread = openModeratedQuestion(main);
        assertEquals(List.of("Can webhooks be retried?"), QuestionChatJobTest.contents(thread));
        // The answer is expected back as a live event, so the account channel must be subscribed
        // before sending or the event could be missed.
        QuestionChatJobTest.waitForLiveEvents(DatabaseHelper.getLoggedUser(main));

        // The thread lives in the platform FragmentManager under root_frame, not in the support
        // manager.
        CoreQAChatFragment chat = (CoreQAChatFragment) main.getFragmentManager().findFragmentById(R.id.root_frame);
        TextView answer = (TextView) chat.getView().findViewById(R.id.messageTxt);
        answer.setText("Yes, three times with backoff.");
        chat.getView().findViewById(R.id.chatBtn).performClick();
        final ListView shown = thread;
        waitFor("answer through Pusher", () -> QuestionChatJobTest.contents(shown).contains("Yes, three times with backoff."));
        // The input is cleared once the answer has gone through.
        assertEquals("", answer.getText().toString());

        // The server keeps it: the thread opened again loads it with the question.
        ListView again = openModeratedQuestion(main);
        // Reloaded from the server in order: the question first, then the answer.
        assertEquals(List.of("Can webhooks be retried?", "Yes, three times with backoff."), QuestionChatJobTest.contents(again));
    }

    /** At the top of a long thread a drag loads the older answers, and the row being read stays in place. */
    @Test
    public void olderAnswersLoadAtTheTop() throws Exception {
        SecondAccount bob = new SecondAccount(BOB, BOB_PWD);
        // stream/me with includeModerated nests the questions in data.data; index 0 is the
        // question the app shows first, as the next assertion checks.
        JSONArray questions = bob.call("stream/me", new JSONObject().put("includeModerated", true)).getJSONObject("data").getJSONArray("data");
        JSONObject where = new JSONObject().put("conversationId", questions.getJSONObject(0).getString("conversationId"));
        assertEquals("Can webhooks be retried?", questions.getJSONObject(0).getString("content"));
        // Each call gets a fresh copy of where because put changes a JSONObject in place; 25
        // answers plus the question make 26 posts.
        for (int i = 1; i <= 25; i++) bob.call("post/reply", new JSONObject(where.toString()).put("content", "Answer " + i));
        MainActivity main = signIn(BOB, BOB_PWD);
        final TopLoadMoreListView thread = (TopLoadMoreListView) openModeratedQuestion(main);
        // Only 20 load at first, which leaves 26 - 20 = 6 older posts on the server.
        assertEquals(20, thread.getCount());

        thread.setSelection(0);
        waitFor("the top", () -> thread.getFirstVisiblePosition() == 0);
        // Calling the scroll listener with a touch scroll while at position 0 acts as the drag at
        // the top that asks for older posts.
        thread.onScrollStateChanged(thread, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        waitFor("the older answers", () -> thread.getCount() == 26);
        // Six rows go in above, so the row that was first moves from index 0 to 6 and stays the
        // first visible.
        waitFor("the row read in place", () -> thread.getFirstVisiblePosition() == 6);
        // Posts run oldest first: index 0 is the question and index i is "Answer i". The first 20
        // loaded were Answers 6 to 25, so "Answer 6" was on top and is now at index 6.
        assertEquals("Answer 6", ((Chat) thread.getAdapter().getItem(6)).getContent());
    }

    /** A transcript answered once the user has left the thread changes nothing. */
    @Test
    public void transcriptAfterLeavingIsDropped() {
        final MainActivity main = signIn(BOB, BOB_PWD);
        // Registered before leaving so the late answer is recorded.
        final List<String> answered = QuestionChatJobTest.answeredRequests();
        openFromDrawer(main, 10);
        final ListView list = (ListView) tabPage(main, 0).getView().findViewById(R.id.openQList);
        waitFor("moderated questions", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        // Stopping the queue holds the transcript request, so its answer can only come after the
        // thread is replaced.
        RequestManager.getRequestQueue().stop();
        list.getAdapter().getView(0, null, list).findViewById(R.id.contentPanel).performClick();
        waitFor("answer thread", () -> main.getFragmentManager().findFragmentById(R.id.root_frame) instanceof CoreQAChatFragment);
        CoreQAChatFragment left = (CoreQAChatFragment) main.getFragmentManager().findFragmentById(R.id.root_frame);
        openFromDrawer(main, 10); // Community again, in the thread's place
        // A null view shows the fragment's view was destroyed before the answer arrives.
        assertNull(left.getView());
        RequestManager.getRequestQueue().start();
        // The transcript request finishing with the view already gone is the case under test.
        waitFor("the transcript", () -> answered.stream().anyMatch(url -> url.contains("/stream/conversation?")));
    }

    /** A picked image that the gallery cannot give a file for uploads nothing, not the image picked before it. */
    @Test
    public void unreadablePickUploadsNothing() throws Exception {
        // Two separate temp files, so their paths tell the uploads apart.
        String first = picture(), second = picture();
        // Registers the test gallery provider under the MediaStore authority, so the app's image
        // queries reach it; its static path field chooses what it serves.
        Robolectric.setupContentProvider(ChannelChatJobTest.Gallery.class, MediaStore.AUTHORITY);
        MainActivity main = signIn(BOB, BOB_PWD);
        openModeratedQuestion(main);
        CoreQAChatFragment chat = (CoreQAChatFragment) main.getFragmentManager().findFragmentById(R.id.root_frame);
        final SecondAccount bob = new SecondAccount(BOB, BOB_PWD);
        // conversationId is a static field of the fragment, set when the thread was opened.
        final JSONObject where = new JSONObject().put("conversationId", CoreQAChatFragment.conversationId);

        // The null in the middle stands for a pick that the gallery cannot give a file path for.
        for (String path : new String[] {first, null, second}) {
            ChannelChatJobTest.Gallery.path = path;
            chat.importImageFromGallery();
            // importImageFromGallery starts a picking activity for a result; the shadow records it
            // so the test can answer it.
            Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
            // Every result points at the same content URI; only Gallery.path changes between
            // picks, so the file served depends on it alone.
            shadowOf(main).receiveResult(pick, Activity.RESULT_OK,
                    new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7")));
        }
        // The uploads go one after the other, so the first is in twice by now if the second pick repeated it.
        waitFor("the second image", () -> posted(bob, where).contains(second));
        // Exactly one post with the first path; a second one would mean the null pick reused the
        // earlier image.
        assertEquals(1, Collections.frequency(posted(bob, where), first));
    }

    /** A small JPEG file, as the gallery holds them; its path. */
    private static String picture() throws Exception {
        // Created in the default temp directory with a unique name.
        File file = File.createTempFile("picked", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 40 by 20 bitmap saved as JPEG at quality 90; only its being a readable image
            // matters.
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file.getAbsolutePath();
    }

    /** The contents of the conversation's posts on the server (an upload's content is its file path). */
    private static List<String> posted(SecondAccount who, JSONObject where) {
        List<String> contents = new ArrayList<>();
        try {
            // A fresh copy of where for each call; here data is the array itself, not nested as in
            // stream/me.
            JSONArray posts = who.call("stream/conversation", new JSONObject(where.toString())).getJSONArray("data");
            for (int i = 0; i < posts.length(); i++) contents.add(posts.getJSONObject(i).getString("content"));
        } catch (Exception e) {
            // JSON and call errors become an AssertionError, so waitFor's lambda can call this
            // without a throws clause.
            throw new AssertionError(e);
        }
        return contents;
    }

    /** Community → the moderated tab → the newest question's thread, transcript loaded. */
    private static ListView openModeratedQuestion(final MainActivity main) {
        openFromDrawer(main, 10);
        final ListView list = (ListView) tabPage(main, 0).getView().findViewById(R.id.openQList);
        // The moderated tab holds three questions in this data; checking the count also waits for
        // the adapter to be set.
        waitFor("moderated questions", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        // A fresh row view is built for position 0 and its content panel clicked, so no row needs
        // to be on screen.
        list.getAdapter().getView(0, null, list).findViewById(R.id.contentPanel).performClick();
        waitFor("answer thread", () -> main.getFragmentManager().findFragmentById(R.id.root_frame) instanceof CoreQAChatFragment);
        final ListView thread = (ListView) main.getFragmentManager().findFragmentById(R.id.root_frame).getView()
                .findViewById(R.id.chatList);
        // A non-empty adapter means the transcript has loaded.
        waitFor("transcript", () -> thread.getAdapter() != null && thread.getAdapter().getCount() > 0);
        return thread;
    }
}
