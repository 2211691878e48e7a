/*
 * Robolectric tests of live events: bob is signed in while a SecondAccount acts on the server.
 * Connecting and disconnecting that account produces presence changes, and its API calls produce
 * on-screen notices, or system notifications once appInFront(false) puts the app in the
 * background. The notified helper scans every posted notification's title, text and ticker, and
 * shows walks the window's view tree. A notification's saved PendingIntent is replayed into a new
 * MainActivity to check where a tap leads.
 */
package com.bravazo.mod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravazo.mod.fragments.GroupChatFragment;
import com.bravazo.mod.main.storage.DatabaseHelper;
import com.bravazo.mod.rest.domain.PusherEvent;
import com.bravazo.mod.utils.DateAndPrefsUtils;
import com.bravazo.mod.utils.NotificationsUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * J19: Pusher events from another account reach the screen (presence, notices) or, with the app
 * in the background, a system notification whose tap opens its screen.
 */
public class LiveEventsJobTest extends AppTestBase {

    /**
     * Object ids of the support app, two channels and the DM channel between alice and bob, as
     * held in the test data.
     */
    private static final int SUPPORT = 10, GENERAL = 14, RANDOM = 15, DM_ALICE_BOB = 19;

    @Test
    public void presenceAndNoticesReachTheOpenApp() throws Exception {
        final MainActivity main = signIn(BOB, BOB_PWD);
        final SecondAccount alice = new SecondAccount(ALICE, ALICE_PWD);
        alice.connect();
        // Presence must reach both the nav item in memory and the DM channel stored in the
        // database.
        waitFor("alice online on her DM row", () -> main.getNavItemByObjectId(DM_ALICE_BOB).isOnline()
                && DatabaseHelper.getDMChannel(main, DM_ALICE_BOB).getOnline());
        alice.disconnect();
        waitFor("alice offline", () -> !main.getNavItemByObjectId(DM_ALICE_BOB).isOnline()
                && !DatabaseHelper.getDMChannel(main, DM_ALICE_BOB).getOnline());

        JSONObject channel = alice.call("app/group/add", new JSONObject().put("communityId", 1).put("name", "launch").put("open", true));
        final int channelId = channel.getInt("objectId");
        waitFor("the new channel notice", () -> shows(main, "New public channel created: launch"));
        // The new channel is stored locally as soon as its notice shows.
        assertNotNull(DatabaseHelper.findAppById(main, channelId));
        // The notice stays 10 s; the next one follows it.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(11));

        // The "@bob" in the content turns the channel message into a mention notice.
        alice.call("post/new", new JSONObject().put("type", "C").put("appId", GENERAL).put("appType", "GR")
                .put("communityId", 1).put("content", "@bob have a look"));
        waitFor("the mention notice", () -> shows(main, "alice mentioned you in a chat"));
    }

    /** A member with no DM row here (the bot) going offline is announced with its account id. */
    @Test
    public void aMemberWithoutADmGoesOffline() throws Exception {
        final MainActivity main = signIn(BOB, BOB_PWD);
        // Offline collects the user ids of UserIsOfflineEvents; the default greenrobot EventBus
        // delivers to it through its public onEvent method.
        final Offline offline = new Offline();
        de.greenrobot.event.EventBus.getDefault().register(offline);
        final SecondAccount bot = new SecondAccount("bot@demo.test", "botpass123");
        bot.connect();
        // The online ids are kept in a string-array preference, so the bot's id is compared as a
        // string.
        waitFor("the bot online", () -> DateAndPrefsUtils.getStringArrayPref(main, "onlineIds").contains(String.valueOf(bot.id)));
        bot.disconnect();
        waitFor("the bot offline", () -> offline.ids.contains(bot.id));
    }

    public static class Offline {
        /**
         * Events may be posted from another thread, so a copy-on-write list keeps appends safe
         * while waitFor reads.
         */
        final java.util.List<Integer> ids = new java.util.concurrent.CopyOnWriteArrayList<>();

        public void onEvent(com.bravazo.mod.main.events.UserIsOfflineEvent event) {
            ids.add(event.getUserId());
        }
    }

    @Test
    public void inTheBackgroundEventsBecomeNotificationsAndATapOpensTheChannel() throws Exception {
        final MainActivity main = signIn(BOB, BOB_PWD);
        SecondAccount alice = new SecondAccount(ALICE, ALICE_PWD);
        openFromDrawer(main, 9); // no questions tab open: an assignment is then notified
        // From here on, events should become system notifications rather than notices inside the
        // app.
        appInFront(false);

        alice.call("post/new", question("Is the export broken?"));
        waitFor("new question", () -> notified("Is the export broken?"));

        JSONObject assigned = alice.call("post/new", question("Please take this one").put("assignAccountIds", 5)).getJSONObject("data");
        int id = assigned.getInt("id");
        String conversation = assigned.getString("conversationId");
        waitFor("assignment", () -> notified("Please take this one"));

        JSONObject q = new JSONObject().put("appId", SUPPORT).put("conversationId", conversation);
        alice.call("post/close", q);
        // The close notification names the question by its post id, for example "Question #42 got
        // resolved." for id 42.
        waitFor("closed", () -> notified("Question #" + id + " got resolved."));
        alice.call("post/open", new JSONObject(q.toString()));
        waitFor("reopened", () -> notified("Opened this conversation"));

        alice.call("post/new", new JSONObject().put("type", "C").put("appId", GENERAL).put("appType", "GR")
                .put("communityId", 1).put("content", "Deploy at five & \"go\""));
        // Only a prefix is matched because the ticker and short text need not carry the whole
        // content; the full text is checked on the expanded style below.
        waitFor("channel message", () -> notified("Deploy at five"));

        // The channel notification's tap opens that channel; its expanded text shows the characters.
        Notification channelNote = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(3);
        // The ampersand and quotes must arrive as typed, not escaped, in the big text.
        assertEquals("alice: Deploy at five & \"go\"", channelNote.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // Android 12 and later refuse a PendingIntent that states no mutability.
        assertTrue(shadowOf(channelNote.contentIntent).isImmutable());
        Intent tap = shadowOf(channelNote.contentIntent).getSavedIntent();
        // Building an activity from the saved intent stands for the user's tap on the
        // notification.
        final MainActivity opened = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        waitFor("the channel screen", () -> opened.getFragmentManager().findFragmentById(R.id.frame_container) instanceof GroupChatFragment);
        // GroupChatFragment.appId is static, so it tells which channel the opened screen shows.
        assertEquals(GENERAL, GroupChatFragment.appId);

        // Subscription notices carry the latest channel; one for a channel not held here still shows.
        NotificationsUtils.createExternalNotification(main, subscription(GENERAL, "Subscribed"), "N", 0);
        NotificationsUtils.createExternalNotification(main, subscription(RANDOM, "Subscribed"), "N", 0);
        Notification subscribed = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("random", shadowOf(subscribed.contentIntent).getSavedIntent().getStringExtra("groupAppName"));
        // Appid 999 is not held locally, yet the notification is still posted.
        NotificationsUtils.createExternalNotification(main, subscription(999, "Subscribed to a new one"), "N", 0);
        assertTrue(notified("Subscribed to a new one"));
    }

    /**
     * Builds a type "N" event directly, without the server, for createExternalNotification.
     */
    private static PusherEvent subscription(int appId, String content) {
        PusherEvent event = new PusherEvent();
        event.setType("N");
        event.setAppId(appId);
        event.setContent(content);
        return event;
    }

    /**
     * Request body for an internal question in the support app.
     */
    private static JSONObject question(String text) throws Exception {
        return new JSONObject().put("type", "Q").put("appId", SUPPORT).put("communityId", 1).put("content", text)
                .put("internal", true).put("postAsVisitor", false);
    }

    /**
     * A missing title or text joins in as "null", which does not stop a match in the other parts.
     */
    private static boolean notified(String part) {
        NotificationManager nm = (NotificationManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            String text = n.extras.getCharSequence(Notification.EXTRA_TITLE) + " " + n.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + " " + n.tickerText;
            if (text.contains(part)) return true;
        }
        return false;
    }

    /** Whether a text view on the activity's window shows the text. */
    private static boolean shows(Activity activity, String text) {
        return shows(activity.getWindow().getDecorView(), text);
    }

    /**
     * Depth-first search that matches text views containing the text, not only those equal to it.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }
}
