/*
 * Drives a group channel screen against the replacement server. It covers the first page of 30
 * messages, sending, other members' live posts and typing notices, older pages, archiving and
 * reopening, inviting, leaving and joining, a refused send, and a gallery upload. Other members
 * act through callAs, so their changes reach the signed-in app only through the server and its
 * live events. Every check polls with waitFor while the main looper runs. The static helpers open
 * a drawer row by name and read the Chat contents of the list in display order. Gallery is
 * registered as the media content provider, and Failures as an EventBus subscriber.
 */
package com.bravazo.mod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.mod.fragments.GroupChatFragment;
import com.bravazo.mod.main.events.ArchiveOperationsEvent;
import com.bravazo.mod.main.storage.DatabaseHelper;
import com.bravazo.mod.rest.domain.Chat;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.SubscriberExceptionEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** J10: a channel from the drawer, its messages, sending, live posts of others and their typing notice. */
public class ChannelChatJobTest extends AppTestBase {

    /**
     * Channel ids on the replacement server; posts, archive calls and stored App lookups use them.
     */
    static final int GENERAL = 14, RANDOM = 15;

    @Test
    public void messagesLoadAndPostsArriveLive() throws Exception {
        final MainActivity main = signIn(BOB, BOB_PWD);
        Fragment chat = openDrawerRow(main, "general");
        assertTrue(chat instanceof GroupChatFragment);
        final ListView list = (ListView) chat.getView().findViewById(R.id.groupList);
        // 30 rows is the first page of general's history; the wait polls because the list is
        // filled from a server answer.
        waitFor("messages", () -> contents(list).size() == 30);
        assertEquals("@bob could you look at the open support questions?", last(list));

        // Sent: the server stores it and its Pusher post shows it.
        TextView text = (TextView) chat.getView().findViewById(R.id.autoCompleteGroupMsgTxt);
        text.setText("Hello from bob");
        chat.getView().findViewById(R.id.groupSendBtn).performClick();
        // last reads the bottom row, so the wait passes only once the sent text is the newest
        // message.
        waitFor("own post back through Pusher", () -> "Hello from bob".equals(last(list)));

        // Another member types, then posts.
        callAs(CAROL, CAROL_PWD, "post/replying", new JSONObject().put("appId", GENERAL).put("accountId", 6));
        // The typing notice shows as the action bar subtitle. String.valueOf turns a missing
        // subtitle into "null" instead of throwing.
        waitFor("typing notice", () -> String.valueOf(actionBar(main).getSubtitle()).equals("carol is typing..."));
        callAs(CAROL, CAROL_PWD, "post/new", new JSONObject().put("appId", GENERAL).put("appType", "GR")
                .put("type", "C").put("content", "Hi bob, carol here"));
        waitFor("carol's post", () -> "Hi bob, carol here".equals(last(list)));
        // 32 is the 30 loaded rows plus Bob's post plus Carol's post, so neither was added twice.
        assertEquals(32, contents(list).size());
    }

    /** A channel opened straight after another still shows its own posts live (issue 13). */
    @Test
    public void secondChannelShowsItsPostsLive() {
        final MainActivity main = signIn(BOB, BOB_PWD);
        // Opening random first means general's fragment replaces another channel's screen, and
        // must still receive its own live posts.
        openDrawerRow(main, "random");
        Fragment chat = openDrawerRow(main, "general");
        final ListView list = (ListView) chat.getView().findViewById(R.id.groupList);
        waitFor("messages", () -> contents(list).size() == 30);
        ((TextView) chat.getView().findViewById(R.id.autoCompleteGroupMsgTxt)).setText("Hello general");
        chat.getView().findViewById(R.id.groupSendBtn).performClick();
        waitFor("own post back through Pusher", () -> "Hello general".equals(last(list)));
    }

    /** Loading older messages gives each older page exactly once (GAPS.md §4 item 22), the row being read in place. */
    @Test
    public void olderPagesFollowEachOtherOnce() {
        final MainActivity main = signIn(BOB, BOB_PWD);
        final GroupChatFragment chat = (GroupChatFragment) openDrawerRow(main, "general");
        final ListView list = (ListView) chat.getView().findViewById(R.id.groupList);
        waitFor("first page", () -> contents(list).size() == 30);
        // The list is scrolled to the top first, so the position check after loading shows where
        // the old first row went.
        list.setSelection(0);
        waitFor("the top", () -> list.getFirstVisiblePosition() == 0);

        // onLoadMore is called directly to fetch the next older page; 55 is 30 plus 25 older rows.
        chat.onLoadMore();
        waitFor("second page", () -> contents(list).size() == 55);
        // Once 25 older rows are inserted before it, the old first row sits at position 25, so the
        // screen stays on the same message.
        waitFor("the row read in place", () -> list.getFirstVisiblePosition() == 25);
        List<String> all = contents(list);
        // The join notice is the oldest row, Message 1 is at index 2 and Message 52 at index 53,
        // so the pages were joined in order.
        assertEquals("Joined the channel", all.get(0));
        assertEquals("Message 1 in general", all.get(2));
        assertEquals("Message 52 in general", all.get(53));
        // The distinct Chat ids must number 55, as many as the rows, so no message appears twice.
        HashSet<Integer> ids = new HashSet<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) ids.add(((Chat) list.getAdapter().getItem(i)).getId());
        assertEquals(55, ids.size());
    }

    /** The archive item of a moderator's menu toggles the channel on the server: archived, then open again. */
    @Test
    public void moderatorArchivesAndReopensTheChannel() throws Exception {
        final MainActivity main = signIn(BOB, BOB_PWD);
        Fragment chat = openDrawerRow(main, "random");
        final ListView list = (ListView) chat.getView().findViewById(R.id.groupList);
        waitFor("messages", () -> contents(list).size() == 3);
        JSONObject post = new JSONObject().put("appId", RANDOM).put("appType", "GR").put("content", "still there?");
        // Paused and resumed, as when the screen goes off and on, the channel keeps its menu.
        mainScreen.pause().resume();
        // The menu is read after the resume, and the wait needs the archive item to be there
        // again.
        final Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        waitFor("the menu again", () -> menu.findItem(R.id.action_archive) != null);

        shadowOf(main).clickMenuItem(R.id.action_archive);
        // The same menu item toggles: the first tap archives, so the local active flag must turn
        // false and the list must end with the archived notice.
        waitFor("archived", () -> !DatabaseHelper.isChannelActive(RANDOM, main));
        assertEquals(main.getString(R.string.channel_archived), last(list));
        // While the channel is archived the server refuses Carol's post with 403. After reopening,
        // the same post gets 200 and shows up live.
        assertEquals(403, callAs(CAROL, CAROL_PWD, "post/new", post).getInt("code"));

        shadowOf(main).clickMenuItem(R.id.action_archive);
        waitFor("reopened", () -> DatabaseHelper.isChannelActive(RANDOM, main));
        assertEquals(200, callAs(CAROL, CAROL_PWD, "post/new", post).getInt("code"));
        waitFor("carol's post", () -> "still there?".equals(last(list)));
    }

    /** A channel that its moderator reopens comes back in a subscriber's app without its drawer failing. */
    @Test
    public void aChannelReopenedByItsModeratorIsTakenOnTheUiThread() throws Exception {
        final MainActivity main = signIn(CAROL, CAROL_PWD);
        QuestionChatJobTest.waitForLiveEvents(DatabaseHelper.getLoggedUser(main));
        // Failures gathers the exceptions that EventBus reports from handlers of archive events.
        // An empty list at the end shows that both changes were taken without throwing.
        Failures failures = new Failures();
        EventBus.getDefault().register(failures);

        JSONObject random = new JSONObject().put("appId", RANDOM);
        // Bob archives and reopens random from his own account, so Carol's app learns of both only
        // through live events.
        callAs(BOB, BOB_PWD, "app/deactivate", random);
        waitFor("archived", () -> !DatabaseHelper.isChannelActive(RANDOM, main));
        callAs(BOB, BOB_PWD, "app/activate", random);
        waitFor("reopened", () -> DatabaseHelper.isChannelActive(RANDOM, main));
        assertEquals(List.of(), failures.seen);
    }

    /** What the app's handlers of archive events threw. */
    public static class Failures {
        /**
         * A thread-safe list, since EventBus may deliver the exception event on a thread other
         * than the test's.
         */
        final List<Throwable> seen = new java.util.concurrent.CopyOnWriteArrayList<>();

        public void onEvent(SubscriberExceptionEvent event) {
            // Only failures caused by an ArchiveOperationsEvent are kept, so exceptions from other
            // events do not fail this test.
            if (event.causingEvent instanceof ArchiveOperationsEvent) seen.add(event.throwable);
        }
    }

    /** The members dialog, and a member invited from the channel's menu becomes a subscriber on the server. */
    @Test
    public void membersListAndInvite() throws Exception {
        final MainActivity main = signIn(BOB, BOB_PWD);
        final ListView list = (ListView) openDrawerRow(main, "random").getView().findViewById(R.id.groupList);
        JSONObject post = new JSONObject().put("appId", RANDOM).put("appType", "GR").put("content", "hello all");
        // Alice starts outside random, so her post is refused with 403. The invite below must
        // change that.
        assertEquals(403, callAs(ALICE, ALICE_PWD, "post/new", post).getInt("code"));

        shadowOf(main).clickMenuItem(R.id.action_channel_subscribers_text);
        MaterialDialog members = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The description shows the channel kind followed by its member count, 2 before Alice
        // joins.
        assertEquals(main.getString(R.string.public_channel) + " (2)",
                ((TextView) members.getCustomView().findViewById(R.id.descriptionTxt)).getText().toString());
        members.dismiss();

        shadowOf(main).clickMenuItem(R.id.action_invite_more);
        final InviteMembersActivity invite = startedBy(main, InviteMembersActivity.class).get();
        ListView candidates = (ListView) invite.findViewById(R.id.membersList);
        // Alice is the only candidate listed. Checking her row and tapping Invite sends the
        // invitation.
        assertEquals(1, candidates.getCount());
        assertEquals("alice", candidates.getItemAtPosition(0));
        candidates.setItemChecked(0, true);
        invite.findViewById(R.id.inviteBtn).performClick();
        // answerCode turns a failed request into 0, so the poll keeps retrying until the server
        // accepts Alice's post with 200.
        waitFor("alice subscribed", () -> answerCode(ALICE, ALICE_PWD, "post/new", post) == 200);
        waitFor("alice's post", () -> "hello all".equals(last(list)));
    }

    /** Leaving unsubscribes on the server; the Join button then shown subscribes the user again. */
    @Test
    public void leaveAndJoinAgain() throws Exception {
        final MainActivity main = signIn(BOB, BOB_PWD);
        Fragment chat = openDrawerRow(main, "general");
        final View view = chat.getView();
        final ListView list = (ListView) view.findViewById(R.id.groupList);
        waitFor("messages", () -> contents(list).size() == 30);
        JSONObject post = new JSONObject().put("appId", GENERAL).put("appType", "GR").put("content", "am I in?");

        // Leaving asks for confirmation, which the positive button of the latest dialog gives.
        shadowOf(main).clickMenuItem(R.id.action_leave);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Both the Join button and the stored subscribed flag must change before Bob's post is
        // checked for refusal.
        waitFor("left", () -> view.findViewById(R.id.groupJoinBtn).getVisibility() == View.VISIBLE
                && !DatabaseHelper.findAppById(main, GENERAL).getSubscribed());
        assertEquals(403, callAs(BOB, BOB_PWD, "post/new", post).getInt("code"));

        view.findViewById(R.id.groupJoinBtn).performClick();
        waitFor("joined again", () -> DatabaseHelper.findAppById(main, GENERAL).getSubscribed());
        ((TextView) view.findViewById(R.id.autoCompleteGroupMsgTxt)).setText("back again");
        view.findViewById(R.id.groupSendBtn).performClick();
        waitFor("own post", () -> "back again".equals(last(list)));
    }

    /** A message the server refuses (the user left the channel on another device) ends with the progress bar hidden. */
    @Test
    public void aRefusedMessageHidesTheProgressBar() throws Exception {
        final MainActivity main = signIn(BOB, BOB_PWD);
        final View view = openDrawerRow(main, "general").getView();
        waitFor("messages", () -> contents((ListView) view.findViewById(R.id.groupList)).size() == 30);
        // Bob unsubscribes from a second session, apart from the open screen, so the send below is
        // refused by the server.
        callAs(BOB, BOB_PWD, "app/unsubscribe", new JSONObject().put("appId", GENERAL));

        ((TextView) view.findViewById(R.id.autoCompleteGroupMsgTxt)).setText("still here?");
        view.findViewById(R.id.groupSendBtn).performClick();
        // The send button enabled again and the loading bar gone show that the refusal put the
        // input back in its idle state.
        waitFor("the refusal", () -> view.findViewById(R.id.groupSendBtn).isEnabled()
                && view.findViewById(R.id.loadingBar).getVisibility() == View.GONE);
    }

    /** An image picked from the gallery is uploaded as the channel's photo post, which comes back live. */
    @Test
    public void imageUploadBecomesAPhotoPost() throws Exception {
        // A real 40 by 20 JPEG is written to a temporary file, so the upload sends actual image
        // bytes.
        File picture = File.createTempFile("picked", ".jpg");
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Gallery answers this path for every query, and registering it under MediaStore.AUTHORITY
        // makes the app's media lookups reach it.
        Gallery.path = picture.getAbsolutePath();
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        // The storage permission is granted in advance, so the pick goes ahead without asking for
        // it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        final MainActivity main = signIn(BOB, BOB_PWD);
        GroupChatFragment chat = (GroupChatFragment) openDrawerRow(main, "general");
        final ListView list = (ListView) chat.getView().findViewById(R.id.groupList);
        waitFor("messages", () -> contents(list).size() == 30);

        chat.loadImagefromGallery();
        // Captures the pick intent that the fragment started for a result. receiveResult then
        // answers it with a content URI under the external images collection.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7")));
        // The upload goes ahead only after the preview dialog's positive button.
        MaterialDialog preview = (MaterialDialog) ShadowDialog.getLatestDialog();
        preview.getActionButton(DialogAction.POSITIVE).performClick();

        waitFor("photo post", () -> last(list).matches("http://127\\.0\\.0\\.1:\\d+/media/\\d+\\.jpg"));
    }

    /** The device's media store, which answers the picked image's file path (no row while path is null). */
    public static class Gallery extends ContentProvider {
        /**
         * Static, so the test can set it before Robolectric creates the provider. A null path
         * gives an empty cursor.
         */
        static String path;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The only column is MediaStore.Images.Media.DATA, the file path that the app reads
            // for the picked URI. Projection, selection and sort are ignored.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            if (path != null) cursor.addRow(new Object[] {path});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Returning true tells the framework that the provider has loaded.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The write methods change nothing, because the test only needs queries.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The code of another member's request, 0 when it fails. */
    static int answerCode(String email, String password, String path, JSONObject payload) {
        try {
            return callAs(email, password, path, payload).getInt("code");
        } catch (Exception e) {
            // Any failure, network or JSON, maps to 0, so waitFor callers simply poll again.
            return 0;
        }
    }

    /**
     * Taps the first drawer row whose name matches and waits until frame_container holds a
     * fragment. A name that is not in the drawer fails the test.
     */
    static Fragment openDrawerRow(MainActivity main, String name) {
        ListView drawer = (ListView) main.findViewById(R.id.drawerListView);
        for (int i = 0; i < drawer.getCount(); i++) {
            if (name.equals(main.getNavItem(i).getName())) {
                drawer.performItemClick(null, i, i);
                waitFor("screen of " + name, () -> main.getFragmentManager().findFragmentById(R.id.frame_container) != null);
                return main.getFragmentManager().findFragmentById(R.id.frame_container);
            }
        }
        throw new AssertionError("no drawer row " + name);
    }

    /** The rows of a chat list, oldest first as shown. */
    static List<String> contents(ListView list) {
        // A null adapter gives an empty list, so polling before the chat loads returns a false
        // check instead of throwing.
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            rows.add(((Chat) adapter.getItem(i)).getContent());
        }
        return rows;
    }

    /**
     * Returns null for an empty list, which keeps checks written as "text".equals(last(list))
     * false instead of throwing.
     */
    static String last(ListView list) {
        List<String> rows = contents(list);
        return rows.isEmpty() ? null : rows.get(rows.size() - 1);
    }

    static ActionBar actionBar(MainActivity main) {
        // The cast reaches getSupportActionBar, whose subtitle carries the typing notice.
        return ((AppCompatActivity) main).getSupportActionBar();
    }
}
