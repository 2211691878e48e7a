/*
 * Keeps one process-wide Pusher connection for the logged-in user and turns its channel events
 * into local database updates, notifications and EventBus events. connectTo builds a JWT-signed
 * authorizer and connects once. On every CONNECTED transition it subscribes to the community
 * presence channel, the per-account community channel and, through PusherConnectToCommunity, the
 * community channel; on DISCONNECTED it reconnects. All state is static: the Pusher, the User and
 * Context from the latest connectTo call, and running counters for group, DM and question events.
 * connectTo must therefore run before anything that reads the user or the context. Incoming JSON
 * goes through fromEventToObj, is dispatched by type code and content, and the helpers check which
 * chat screen is open to choose between an in-screen event and an external notification.
 */
package com.bravazo.mod.rest;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.Html;

import com.google.gson.Gson;
import com.bravazo.mod.R;
import com.bravazo.mod.adapter.AdapterHelper;
import com.bravazo.mod.fragments.CoreQAChatFragment;
import com.bravazo.mod.fragments.DirectMessageChatFragment;
import com.bravazo.mod.fragments.GroupChatFragment;
import com.bravazo.mod.fragments.QuestionChatFragment;
import com.bravazo.mod.logutils.LogUtils;
import com.bravazo.mod.main.events.ArchiveOperationsEvent;
import com.bravazo.mod.main.events.AssignedToQuestionEvent;
import com.bravazo.mod.main.events.CloseConversationEvent;
import com.bravazo.mod.main.events.NewDMEvent;
import com.bravazo.mod.main.events.NewQuestionEvent;
import com.bravazo.mod.main.events.QuestionChatEvent;
import com.bravazo.mod.main.events.RefreshLeftMenuEvent;
import com.bravazo.mod.main.events.ReopenConversationEvent;
import com.bravazo.mod.main.events.ReplyingChatEvent;
import com.bravazo.mod.main.events.UserIsOfflineEvent;
import com.bravazo.mod.main.events.UserIsOnlineEvent;
import com.bravazo.mod.main.storage.DatabaseHelper;
import com.bravazo.mod.main.storage.DatabaseManager;
import com.bravazo.mod.network.JWTHelper;
import com.bravazo.mod.questions.AllQuestionsTabActivity;
import com.bravazo.mod.questions.MyQuestionsTabActivity;
import com.bravazo.mod.rest.domain.App;
import com.bravazo.mod.rest.domain.Assignee;
import com.bravazo.mod.rest.domain.DirectApp;
import com.bravazo.mod.rest.domain.PusherEvent;
import com.bravazo.mod.rest.domain.User;
import com.bravazo.mod.rest.domain.UserPresence;
import com.bravazo.mod.utils.AnalyticsUtils;
import com.bravazo.mod.utils.DateAndPrefsUtils;
import com.bravazo.mod.utils.GeneralUtils;
import com.bravazo.mod.utils.NetworkUtils;
import com.bravazo.mod.utils.NotificationsUtils;
import com.bravazo.mod.utils.UtilsMiscellaneous;
import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;
import com.pusher.client.channel.Channel;
import com.pusher.client.channel.ChannelEventListener;
import com.pusher.client.channel.PresenceChannelEventListener;
import com.pusher.client.channel.SubscriptionEventListener;
import com.pusher.client.connection.ConnectionEventListener;
import com.pusher.client.connection.ConnectionState;
import com.pusher.client.connection.ConnectionStateChange;
import com.pusher.client.util.HttpAuthorizer;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Its own ConnectionEventListener callbacks are empty and every member is static; the listener
 * that reacts to connection changes is the anonymous one passed to connect in connectTo.
 */
public class PusherHelper implements ConnectionEventListener {
    /**
     * Built by constructAuthorizer during connectTo; no connection is created while it stays null.
     */
    private static HttpAuthorizer authorizer;
    /**
     * The single shared connection. While it is non-null connectTo skips all setup and returns it,
     * and quitPusher is the only place that sets it back to null.
     */
    private static Pusher pusher;
    /**
     * Replaced on every connectTo call, even when the connection already exists, so channel names
     * and "is this me" checks use the most recent user.
     */
    private static User user;
    /**
     * Set to true only by a conversation channel's subscription-success callback and never reset
     * in this class.
     */
    private static boolean conversationSubscribed = Boolean.FALSE;
    /**
     * Bumped on every account-channel "update" event and on each group chat post by another
     * author; it is passed as the count to notifications and events and is never reset in this
     * class.
     */
    private static int groupCount = 0;
    /**
     * Bumped only by registerDMChatEvent for DMs from other authors, and saved as a notification
     * count under the DM's id.
     */
    private static int dmCount = 0;
    /**
     * Bumped for each new open question posted on the account channel and carried in
     * NewQuestionEvent.
     */
    private static int questionCount = 0;
    /**
     * Holds whatever Context the last connectTo received; the mention handler casts it to
     * Activity, so that path needs an Activity here.
     */
    private static Context mActivity;
    private static Gson gson = new Gson();

    /**
     * Stores the user and context on each call, but builds the connection only when none exists;
     * otherwise it returns the existing one untouched. If setup throws before the Pusher is
     * created, the result is null and the failure is logged and reported to analytics.
     */
    public static Pusher connectTo(Context activity, final User loggedUser) throws NullPointerException {
        user = loggedUser;
        mActivity = activity;
        if (pusher == null) {
            try {
                // The device id feeds the JWT payload, the signing key and both places in the
                // authorizer, so all of them must agree.
                String deviceId = DateAndPrefsUtils.getStringDataFromPrefs(activity, "deviceId");

                String token = GeneralUtils.getToken(activity);
                JSONObject payload = new JSONObject();
                payload.put("deviceId", deviceId);
                payload.put("token", token);
                // The millisecond timestamp makes each payload, and so each JWT, different even
                // for the same device and token.
                payload.put("timestamp", new Date().getTime());
                // The signing key is JWTHelper.sharedKey with the device id appended, so the
                // signature is tied to this device.
                String sharedSecurityKey = JWTHelper.sharedKey + DateAndPrefsUtils.getStringDataFromPrefs(activity, "deviceId");
                String jwtMsg = JWTHelper.generateJWTString(sharedSecurityKey, payload.toString().trim());

                constructAuthorizer(deviceId, jwtMsg, token);

                // Without an authorizer the connection is not built, pusher stays null and null is
                // returned.
                if (authorizer != null) {
                    // The same port is set for plain and TLS websockets; which one is used depends
                    // on the encrypted flag.
                    PusherOptions options = new PusherOptions()
                            .setEncrypted(Constants.PUSHER_ENCRYPTED)
                            .setHost(Constants.PUSHER_HOST)
                            .setWsPort(Constants.PUSHER_PORT)
                            .setWssPort(Constants.PUSHER_PORT)
                            .setAuthorizer(authorizer);
                    pusher = new Pusher(JWTHelper.pusherKey, options);
                    // The listener is registered for ConnectionState.ALL so it sees every
                    // transition, including the DISCONNECTED one used to reconnect.
                    pusher.connect(new ConnectionEventListener() {
                        @Override
                        public void onConnectionStateChange(ConnectionStateChange change) {
                            // Compares the state's name as text, ignoring case. Each of the three
                            // subscription steps below has its own try block, so a failure in one
                            // does not stop the others.
                            if (change.getCurrentState().toString().equalsIgnoreCase("CONNECTED")) {
                                try {
                                    if (loggedUser.getAccountId() > 0) {
                                        // Presence-channel authorization posts the connection's
                                        // socket id, so subscribing is skipped until the
                                        // connection has one.
                                        if (pusher != null && pusher.getConnection() != null && pusher.getConnection().getSocketId() != null) {
                                            connectToPresenceChannels();
                                        }
                                    }
                                } catch (Exception e) {
                                }
                                try {
                                    if (loggedUser.getAccountId() > 0)
                                        connectToMyCommunityAccountChannel(pusher);
                                } catch (Exception e) {

                                }
                                try {
                                    // Reads the static user, which a later connectTo call may have
                                    // replaced, rather than the loggedUser captured by this
                                    // listener. groupCount is passed by value as it stands at
                                    // connect time.
                                    if (user.getDefaultCommunityId() > 0)
                                        PusherConnectToCommunity.connectCommunity(pusher, mActivity, user, groupCount);
                                } catch (Exception e) {

                                }
                            } else if (change.getCurrentState() == ConnectionState.DISCONNECTED) {
                                // Reconnect whenever the connection drops
                                try {
                                    // A DISCONNECTED state also follows an explicit disconnect,
                                    // but quitPusher nulls pusher right after disconnecting, so
                                    // this check stops the reconnect in that case.
                                    if (pusher != null)
                                        pusher.connect();
                                } catch (Exception e) {
                                }
                            }
                        }

                        @Override
                        public void onError(String message, String code, Exception e) {
                        }
                    }, ConnectionState.ALL);
                }
            } catch (Exception e) {
                // Reads the static user set at the top of the method, so an exception here needs
                // loggedUser to be non-null.
                LogUtils.log("Pusher exception");
                AnalyticsUtils.bravazoServiceIsNotRunning(user.getAccountId(), user.getDefaultCommunityShortName());
            }
        }
        return pusher;
    }

    /**
     * The device id and JWT go both into the URL's query string and into the parameter map; the
     * token goes only into the parameter map.
     */
    private static void constructAuthorizer(String deviceId, String jwtMsg, String token) {
        String pusherUrl = Constants.PUSHER_AUTH + "?"
                + "deviceId" + "=" + deviceId
                + "&" + "mobileData" + "=" + jwtMsg.trim();

        authorizer = new HttpAuthorizer(pusherUrl);
        HashMap<String, String> params = new HashMap<>();
        params.put("deviceId", deviceId);
        params.put("token", token);
        params.put("mobileData", jwtMsg);
        authorizer.setQueryStringParameters(params);
    }

    /**
     * Subscribes to "presence-community_" plus the default community id and binds member_added,
     * member_removed and onlineUsers. Failures, including a missing user, are caught and logged.
     * If pusher is null, nothing happens.
     */
    public static void connectToPresenceChannels() {
        try {
            if (pusher != null) {
                pusher.subscribePresence("presence-community_" + user.getDefaultCommunityId(),
                        new PresenceChannelEventListener() {
                            @Override
                            public void onEvent(String s, String s2, String s3) {
                            }

                            @Override
                            public void onSubscriptionSucceeded(String s) {
                            }

                            @Override
                            public void onAuthenticationFailure(String s, Exception e) {
                            }

                            @Override
                            public void userUnsubscribed(String s, com.pusher.client.channel.User user) {
                                // Member ids starting with "cookie_" are ignored. Other ids are
                                // parsed as integers further on, so a non-numeric id throws there,
                                // and that exception is swallowed here.
                                if (user != null && !user.getId().startsWith("cookie_")) {
                                    try {
                                        recordOfflinePresence(user);
                                    } catch (Exception e) {
                                    }
                                }
                            }

                            @Override
                            public void userSubscribed(String s, com.pusher.client.channel.User user) {
                                // Info is required because recordOnlinePresence parses it into a
                                // UserPresence.
                                if (user != null && user.getInfo() != null) {
                                    try {
                                        recordOnlinePresence(user);
                                    } catch (Exception e) {
                                    }
                                }
                            }

                            @Override
                            public void onUsersInformationReceived(String s, Set<com.pusher.client.channel.User> users) {
                                // The stored list is cleared first, so after this callback it
                                // holds only the members in this snapshot and no ids left over
                                // from earlier sessions.
                                DateAndPrefsUtils.setStringArrayPref(mActivity, "onlineIds", new ArrayList<String>());
                                for (com.pusher.client.channel.User usr : users) {
                                    UserPresence onlineUser = gson.fromJson(usr.getInfo(), UserPresence.class);
                                    // Skips the current account and any id of zero or less. For
                                    // example, members 42 and 7 seen by account 7 store only "42".
                                    if (onlineUser != null && onlineUser.getUser_id() > 0 && onlineUser.getUser_id() != user.getAccountId()) {
                                        storeOnlineId(onlineUser.getUser_id(), true);
                                        DirectApp dm =  DatabaseHelper.getDirectAppByUserId(mActivity, onlineUser.getUser_id(), user.getAccountId());

                                        if(dm != null) {
                                            // The event carries the DM's id when a direct
                                            // conversation with that account exists. For example,
                                            // account 42 with DM 9 posts UserIsOnlineEvent(9), and
                                            // with no DM it posts 42.
                                            onlineUser.setUser_id(dm.getId());
                                            dm.setOnline(true);
                                            DatabaseHelper.updateDirectAppAvailability(mActivity, dm.getId(), true, dm);
                                        }

                                        EventBus.getDefault().post(new UserIsOnlineEvent(onlineUser.getUser_id()));
                                    }
                                }
                            }
                        }, "member_added", "member_removed", "onlineUsers");
            }
        } catch (Exception e) {
            LogUtils.log("Fail to connect to presence community." + e.getMessage());
        }
    }

    /**
     * Does the same as one pass of the snapshot loop, but without the self or positive-id filter,
     * so the current account can be stored as online here.
     */
    private static void recordOnlinePresence(com.pusher.client.channel.User user1) {
        UserPresence onlineUser = gson.fromJson(user1.getInfo(), UserPresence.class);
        if (onlineUser != null) {
            storeOnlineId(onlineUser.getUser_id(), true);
            DirectApp dm =  DatabaseHelper.getDirectAppByUserId(mActivity, onlineUser.getUser_id(), user.getAccountId());

            if(dm != null) {
                onlineUser.setUser_id(dm.getId());
                dm.setOnline(true);
                DatabaseHelper.updateDirectAppAvailability(mActivity, dm.getId(), true, dm);
            }

            EventBus.getDefault().post(new UserIsOnlineEvent(onlineUser.getUser_id()));
        }
    }

    /**
     * Keeps the "onlineIds" preference (account ids as strings) that the member lists read.
     */
    private static void storeOnlineId(int accountId, boolean online) {
        // Removing first and then re-adding keeps repeated joins from listing an id twice. For
        // example, ["5"] stays ["5"] after storeOnlineId(5, true) and becomes [] after
        // storeOnlineId(5, false).
        ArrayList<String> ids = DateAndPrefsUtils.getStringArrayPref(mActivity, "onlineIds");
        ids.remove(String.valueOf(accountId));
        if (online) ids.add(String.valueOf(accountId));
        DateAndPrefsUtils.setStringArrayPref(mActivity, "onlineIds", ids);
    }

    private static void recordOfflinePresence(com.pusher.client.channel.User user1) {
        // Disconnects if the user that went offline is the current one
        if (user1.getId().equals(String.valueOf(user.getAccountId()))) {
            quitPusher();
            return;
        }
        // The member id must be numeric here; a non-numeric id throws NumberFormatException to the
        // caller.
        storeOnlineId(Integer.parseInt(user1.getId()), false);
        DirectApp dm = DatabaseHelper.getDirectAppByUserId(mActivity, Integer.parseInt(user1.getId()), user.getAccountId());

        if (dm != null) {
            // The DM is marked unavailable even when the member info below cannot be parsed.
            DatabaseHelper.updateDirectAppAvailability(mActivity, dm.getId(), false, dm);
        }
        UserPresence offlineUser = gson.fromJson(user1.getInfo(), UserPresence.class);
        if (offlineUser != null) {
            // As for going online: the DM's id when there is one, else the account id.
            if (dm != null) {
                offlineUser.setUser_id(dm.getId());
                dm.setOnline(false);
                DatabaseHelper.updateDirectAppAvailability(mActivity, dm.getId(), false, dm);
            }
            EventBus.getDefault().post(new UserIsOfflineEvent(offlineUser.getUser_id()));
        }
    }

    /**
     * Subscribes to "community_account_" plus the community id, "_" and the account id on the
     * given connection, but takes the ids from the static user. The channel carries mention,
     * update, post and replying events.
     */
    public static void connectToMyCommunityAccountChannel(Pusher pusher) {
        Channel channel = pusher.subscribe("community_account_" + user.getDefaultCommunityId() + "_" + user.getAccountId(), new ChannelEventListener() {
            @Override
            public void onEvent(String s, String s2, String s3) {
            }

            @Override
            public void onSubscriptionSucceeded(String s) {
            }
        });
        //bind on 'mention' to show an in-app notification about the mention
        channel.bind("mention",
                new SubscriptionEventListener() {
                    @Override
                    public void onEvent(String channel, String event, String data) {
                        // The type is overwritten before use. The notification text is the
                        // author's alias followed by a string resource, and nothing is shown when
                        // the alias is missing.
                        PusherEvent eventObj = fromEventToObj(data);
                        eventObj.setType("question.chat");
                        if (eventObj.getAuthor() != null && eventObj.getAuthor().getAlias() != null)
                            NotificationsUtils.createInnerAppNotification((Activity) mActivity, eventObj.getAuthor().getAlias() + mActivity.getResources().getString(R.string.got_mentioned_in_chat));
                    }
                });

        //bind on update and assigned property to see if we are in there
        channel.bind("update",
                new SubscriptionEventListener() {
                    @Override
                    public void onEvent(String channel, String event, String data) {
                        PusherEvent eventObj = fromEventToObj(data);
                        // Counted for every update event, before any type check, so non-question
                        // updates also raise the count.
                        groupCount++;
                        // For question updates, in-progress goes to interpretQuestionAction,
                        // closed raises an ended notification and a close event, and open reacts
                        // only when the content is exactly "Opened this conversation", ignoring
                        // case.
                        if (eventObj.getType().equals("Q")) {
                            if (eventObj.getStatus() == Constants.INPROGRESS_Q) {
                                interpretQuestionAction(eventObj, groupCount, mActivity);
                            } else if (eventObj.getStatus() == Constants.CLOSED_Q) {
                                NotificationsUtils.createExternalNotification(mActivity, eventObj, "question.chat.ended", groupCount);
                                EventBus.getDefault().post(new CloseConversationEvent(mActivity, eventObj.getAppId(), eventObj.getConversationId()));
                            } else if (eventObj.getStatus() == Constants.OPEN_Q) {
                                if (eventObj.getContent().equalsIgnoreCase("Opened this conversation")){
                                    NotificationsUtils.createExternalNotification(mActivity, eventObj, "question.chat.reopened", groupCount);
                                    EventBus.getDefault().post(new ReopenConversationEvent(mActivity, eventObj.getAppId(), eventObj.getConversationId()));
                                }
                            }
                        }
                    }
                });

        //bind on post to see if channel is an event, app or question then create external notification
        channel.bind("post",
                new SubscriptionEventListener() {
                    @Override
                    public void onEvent(String channel, final String event, String data) {
                        PusherEvent eventObj = fromEventToObj(data);
                        // Chat posts ("C") go to group chat when the app id is in the app table,
                        // else to DM when it is in the direct-app table, else to question chat
                        // when there is an author. isApp is checked first, so an id found in both
                        // tables is handled as a group.
                        if (eventObj.getType() != null && eventObj.getType().equals("C")) {
                            if (isApp(eventObj.getAppId())) {
                                registerAppChatEvent(mActivity, eventObj);
                            }else if (isDM(eventObj.getAppId())){
                                registerDMChatEvent(mActivity, eventObj, dmCount);
                            } else {
                                if (eventObj.getAuthor() != null)
                                    getQuestionChat(eventObj, DateAndPrefsUtils.getDataFromPrefs(mActivity, String.valueOf(eventObj.getAppId())), true);
                            }
                        } else if(eventObj.getType()!=null && eventObj.getType().equals("A")){
                          getCoreQAChat(eventObj,DateAndPrefsUtils.getDataFromPrefs(mActivity, String.valueOf(eventObj.getAppId())), true);
                        }else if (eventObj.getType().equals("Q") && eventObj.getStatus() == Constants.OPEN_Q) {
                                questionCount++;
                                EventBus.getDefault().post(new NewQuestionEvent(mActivity, eventObj.getContent(), eventObj.getAuthor(), eventObj.getType(), eventObj.getAppId(), questionCount, true, false, false, eventObj.getCount()));
                                getNewQuestion(eventObj);//Status of 20
                        } else if (eventObj.getType().equals("N")) {
                            // Notices ("N") swap the event's app id for the local app's id when
                            // one is found, so later events and lookups use the local id.
                            App foundApp = DatabaseHelper.findAppById(mActivity, eventObj.getAppId());
                            if (foundApp != null) {
                                eventObj.setAppId(foundApp.getId());
                            }

                            // Content strings are matched ignoring case, and the first match wins.
                            // Reopened marks the app active and is then handled like a question
                            // chat message.
                            if (eventObj.getContent().equalsIgnoreCase("Reopened the channel")) {
                                EventBus.getDefault().post(new ArchiveOperationsEvent(mActivity, eventObj.getAuthor().getAlias(), eventObj.getAppId(), true, eventObj.getContent(), eventObj.getVerb()));
                                if (foundApp != null) {
                                    foundApp.setActive(true);
                                    DatabaseHelper.updateApp(foundApp, mActivity);
                                }
                                getQuestionChat(eventObj, DateAndPrefsUtils.getDataFromPrefs(mActivity, String.valueOf(eventObj.getAppId())), true);
                            } else if (eventObj.getContent().equalsIgnoreCase("Archived the channel")) {
                                if (foundApp != null) {
                                    foundApp.setActive(false);
                                    DatabaseHelper.updateApp(foundApp, mActivity);
                                }

                                // The left menu is refreshed only when the question chat screen is
                                // not running and the archived conversation is the one that screen
                                // last held.
                                if (!QuestionChatFragment.currentlyRunning && eventObj.getConversationId().equals(QuestionChatFragment.conversationId)) {
                                    EventBus.getDefault().post(new RefreshLeftMenuEvent(mActivity, Constants.LISTVIEW_APPS, eventObj.getAppId(), eventObj.getName()));
                                }
                            } else if (eventObj.getContent().equalsIgnoreCase("Left the channel")) {
                                if (foundApp != null) {
                                    foundApp.setSubscribed(false);
                                    DatabaseHelper.updateApp(foundApp, mActivity);
                                }
                                getAppChatEvent(eventObj, groupCount);
                            } else if (eventObj.getContent().equalsIgnoreCase("Joined the channel")) {
                                if (foundApp != null) {
                                    foundApp.setSubscribed(true);
                                    DatabaseHelper.updateApp(foundApp, mActivity);
                                }
                                getAppChatEvent(eventObj, groupCount);
                            } else if (eventObj.getContent().equalsIgnoreCase("Opened this conversation")) {
                                NotificationsUtils.createExternalNotification(mActivity, eventObj, "question.chat.reopened", groupCount);
                                EventBus.getDefault().post(new ReopenConversationEvent(mActivity, eventObj.getAppId(), eventObj.getConversationId()));
                            } else if (eventObj.getSubscribers() != null && GeneralUtils.hasDataInArray(eventObj.getSubscribers(), user.getAccountId())) {
                                if (foundApp != null) {
                                    foundApp.setActive(true);
                                    DatabaseHelper.updateApp(foundApp, mActivity);
                                }
                                EventBus.getDefault().post(new RefreshLeftMenuEvent(mActivity, Constants.LISTVIEW_APPS, eventObj.getAppId(), eventObj.getName()));
                            }
                        } else if (eventObj.getType().equals("F") || eventObj.getType().equals("S")) {
                            // File and status posts ("F", "S") are forwarded only when they belong
                            // to the conversation the question chat screen holds, and they never
                            // notify.
                            if (eventObj.getConversationId() != null && QuestionChatFragment.conversationId != null) {
                                if (QuestionChatFragment.conversationId.equals(eventObj.getConversationId())) {
                                    EventBus.getDefault().post(new QuestionChatEvent(mActivity, eventObj, 0, false));
                                }
                            }
                        }

                    }
                });

        //bind on replying to get if user is typing
        channel.bind("replying",
                new SubscriptionEventListener() {
                    @Override
                    public void onEvent(String channel, String event, String data) {
                        // Unlike the conversation channel's handler, this one posts typing events
                        // for any conversation without checking which screen is open.
                        PusherEvent eventObj = fromEventToObj(data);
                        EventBus.getDefault().post(new ReplyingChatEvent(eventObj.getConversationId(), eventObj.getAuthor()));
                    }
                });
    }

    /**
     * conversationSubscribed is set in the success callback, which runs later. The return value
     * therefore reflects earlier subscriptions. Nothing sets it back to false, so it
     * stays true after any one success.
     */
    public static boolean connectConversationChannel(String conversationId) {
        try {
            // The channel is "conversation_" plus the id. If pusher is null, the exception is
            // caught and logged, and the current flag is still returned.
            Channel channel = pusher.subscribe("conversation_" + conversationId, new ChannelEventListener() {
                @Override
                public void onEvent(String s, String s2, String s3) {
                }

                @Override
                public void onSubscriptionSucceeded(String s) {
                    conversationSubscribed = Boolean.TRUE;
                }
            });

            //bind on replying to get if user is typing
            channel.bind("replying",
                    new SubscriptionEventListener() {
                        @Override
                        public void onEvent(String channel, String event, String data) {
                            PusherEvent eventObj = fromEventToObj(data);
                            if (QuestionChatFragment.currentlyRunning) {
                                // Typing is forwarded only while the question chat screen is
                                // running and holds this same conversation.
                                if (QuestionChatFragment.conversationId.equals(eventObj.getConversationId()))
                                    EventBus.getDefault().post(new ReplyingChatEvent(eventObj.getConversationId(), eventObj.getAuthor()));
                            }
                        }
                    });

            //bind on update to get if question status changed.
            channel.bind("update",
                    new SubscriptionEventListener() {
                        @Override
                        public void onEvent(String channel, String event, String data) {
                            PusherEvent eventObj = fromEventToObj(data);
                            if (eventObj != null) {
                                if (eventObj.getType().equals("Q")) {
                                    // Any positive status is passed on, but changedQuestionStatus
                                    // reacts only to closed.
                                    if (eventObj.getStatus() > 0) {
                                        changedQuestionStatus(eventObj);
                                    }
                                }
                            }

                        }
                    });

        } catch (Exception e) {
            LogUtils.log("Error connecting to conversation channel " + e.getMessage());
        }
        return conversationSubscribed;
    }

    /**
     * Returns true when the unsubscribe call completes without throwing, and false when it throws,
     * for example when there is no connection.
     */
    public static boolean unSubscribeConversationChannel(String conversationId) {
        boolean success = Boolean.FALSE;

        try {
            pusher.unsubscribe("conversation_" + conversationId);
            success = Boolean.TRUE;
        } catch (Exception e) {
            LogUtils.log("Error unsubscribing from conversation.");
        }
        return success;
    }

    /**
     * Both branches post the same QuestionChatEvent; the only difference is that an external
     * notification is added unless the open conversation matches and the user is an assignee. If
     * the screen's conversation id is null, the exception is caught and nothing is posted.
     */
    private static void getQuestionChat(PusherEvent eventObj, int count, boolean conversationSubscription) {
        try {
            boolean isUserAnAssignee = UtilsMiscellaneous.containsAssignee(eventObj.getAssignees(), new Assignee(user.getAccountId(), "account"));

            if (QuestionChatFragment.conversationId.equals(eventObj.getConversationId()) && isUserAnAssignee)
                EventBus.getDefault().post(new QuestionChatEvent(mActivity, eventObj, count, false));
            else {
                NotificationsUtils.createExternalNotification(mActivity, eventObj, "question.chat", count);
                EventBus.getDefault().post(new QuestionChatEvent(mActivity, eventObj, count, false));
            }
        } catch (Exception e) {
            LogUtils.log("Error notifying app of a chat.");
        }

    }

    /**
     * Works like getQuestionChat, but compares against the core Q&A chat screen's conversation id.
     */
    private static void getCoreQAChat(PusherEvent eventObj, int count, boolean conversationSubscription) {
        try {
            boolean isUserAnAssignee = UtilsMiscellaneous.containsAssignee(eventObj.getAssignees(), new Assignee(user.getAccountId(), "account"));

            if (CoreQAChatFragment.conversationId.equals(eventObj.getConversationId()) && isUserAnAssignee)
                EventBus.getDefault().post(new QuestionChatEvent(mActivity, eventObj, count, false));
            else {
                NotificationsUtils.createExternalNotification(mActivity, eventObj, "question.chat", count);
                EventBus.getDefault().post(new QuestionChatEvent(mActivity, eventObj, count, false));
            }
        } catch (Exception e) {
            LogUtils.log("Error notifying app of a chat.");
        }

    }


    /**
     * Applies the same notify-or-post choice as getQuestionChat, with the assignee flag worked out
     * by the caller.
     */
    private static void notifyOnQuestionChat(PusherEvent eventObj, boolean isUserAnAssignee, int count){
        if(QuestionChatFragment.conversationId.equals(eventObj.getConversationId()) && isUserAnAssignee)
            EventBus.getDefault().post(new QuestionChatEvent(mActivity, eventObj, count, false));
        else {
            NotificationsUtils.createExternalNotification(mActivity, eventObj, "question.chat", count);
            EventBus.getDefault().post(new QuestionChatEvent(mActivity, eventObj, count, false));
        }
    }

    private static void getNewQuestion(PusherEvent eventObj) {
        // Only the new-question notification depends on muting; the NewQuestionEvent has already
        // been posted by the caller.
        boolean muted = isChannelMuted(eventObj.getAppId());

        if (!muted) {
            NotificationsUtils.newQuestionNotification(mActivity, eventObj, true, true);
        }
    }

    /**
     * A channel counts as muted when the app's private preferences hold a key made of the fixed
     * prefix and the app id, whatever its value. For app 12 the prefix plus "12" must be present.
     */
    private static boolean isChannelMuted(int appId) {
        boolean muted = Boolean.FALSE;
        SharedPreferences sharedpreferences = mActivity.getSharedPreferences("BravazoModeratorPrefs", Context.MODE_PRIVATE);
        Map<String, ?> allEntries = sharedpreferences.getAll();
        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            if (entry.getKey().equals("PUBBLEMOD" + String.valueOf(appId)))
                muted = Boolean.TRUE;
        }
        return muted;
    }

    /**
     * Only the closed status produces an output, an ended notification using the shared
     * groupCount; every other status does nothing.
     */
    private static void changedQuestionStatus(PusherEvent eventObj) {
        switch (eventObj.getStatus()) {
            case Constants.CLOSED_Q://conversation closed
                NotificationsUtils.createExternalNotification(mActivity, eventObj, "question.chat.ended", groupCount);
                break;
        }
    }

    /**
     * Marks the event as a DM and sets its id to the app id. For another author's message, it
     * posts an in-screen event (flag false) only when the DM screen is running, the app is running
     * and the screen shows this DM; otherwise it notifies and posts with flag true. The user's own
     * messages are posted only to an open, running DM screen.
     */
    private static void getDMChat(PusherEvent eventObj, int count) {
        eventObj.setChildType(Constants.LISTVIEW_DM);
        eventObj.setId(eventObj.getAppId());
        if (eventObj.getAuthor() != null && eventObj.getAuthor().getId() != user.getAccountId()) {
            if (DirectMessageChatFragment.currentlyRunning && GeneralUtils.isBravazoRunning(mActivity)) {
                if (DirectMessageChatFragment.appId == eventObj.getAppId()) {
                    EventBus.getDefault().post(new NewDMEvent(mActivity, eventObj, count, false));
                } else {
                    NotificationsUtils.createExternalNotification(mActivity, eventObj, "C", count);
                    EventBus.getDefault().post(new NewDMEvent(mActivity, eventObj, count, true));
                }
            } else {
                NotificationsUtils.createExternalNotification(mActivity, eventObj, "C", count);
                EventBus.getDefault().post(new NewDMEvent(mActivity, eventObj, count, true));
            }
        } else {
            if (DirectMessageChatFragment.currentlyRunning && GeneralUtils.isBravazoRunning(mActivity))
                EventBus.getDefault().post(new NewDMEvent(mActivity, eventObj, count, false));
        }
    }



    /**
     * Fills in the local app's name when the app is known, then uses the same decision table as
     * getDMChat against the group chat screen. It posts NewDMEvent with the child type set to
     * apps.
     */
    private static void getAppChatEvent(PusherEvent eventObj, int count) {
        App app = DatabaseHelper.findAppById(mActivity,eventObj.getAppId());
        if(app != null)
        eventObj.setName(app.getName());

        eventObj.setChildType(Constants.LISTVIEW_APPS);

        if (eventObj.getAuthor() != null && eventObj.getAuthor().getId() != user.getAccountId()) {
            if (GroupChatFragment.currentlyRunning && GeneralUtils.isBravazoRunning(mActivity)) { //if user is currently in the ChatRoom
                if (GroupChatFragment.appId == eventObj.getAppId())
                    EventBus.getDefault().post(new NewDMEvent(mActivity, eventObj, count, false));
                else {
                    NotificationsUtils.createExternalNotification(mActivity, eventObj, "C", count);
                    EventBus.getDefault().post(new NewDMEvent(mActivity, eventObj, count, true));
                }
            } else {
                NotificationsUtils.createExternalNotification(mActivity, eventObj, "C", count);
                EventBus.getDefault().post(new NewDMEvent(mActivity, eventObj, count, true));
            }
        } else {
            if (GroupChatFragment.currentlyRunning && GeneralUtils.isBravazoRunning(mActivity))
                EventBus.getDefault().post(new NewDMEvent(mActivity, eventObj, count, false));
        }
    }

    @Override
    public void onConnectionStateChange(ConnectionStateChange change) {
    }

    @Override
    public void onError(String message, String code, Exception e) {
    }


    /**
     * The shared dmCount goes up only for other authors' messages. The value saved under this DM's
     * id and passed on is that running total across all DMs, not a count for this DM alone.
     */
    private static void registerDMChatEvent(Context mActivity, PusherEvent eventObj, int count) {
        if (eventObj.getAuthor() != null && eventObj.getAuthor().getId() != user.getAccountId())
            dmCount++;
        String appIdAsString = String.valueOf(eventObj.getAppId());

        DateAndPrefsUtils.saveNotificationCountToPrefs(mActivity, appIdAsString, dmCount);

        eventObj.setChildType(Constants.LISTVIEW_DM);
        getDMChat(eventObj, dmCount);

    }


    /**
     * The count passed on is the one stored before this message; the stored value is then replaced
     * with the running groupCount. For example, with 3 stored and groupCount going from 10 to 11,
     * getAppChatEvent gets 3 and preferences end at 11.
     */
    private static void registerAppChatEvent(Context mActivity, PusherEvent eventObj) {
        if (eventObj.getAuthor() != null && eventObj.getAuthor().getId() != user.getAccountId())
            groupCount++;

        String appIdAsString = String.valueOf(eventObj.getAppId());
        int count = DateAndPrefsUtils.getNotificationCount(mActivity, appIdAsString);

        eventObj.setChildType(Constants.LISTVIEW_APPS);
        getAppChatEvent(eventObj, count);

        if (eventObj.getAuthor() != null && eventObj.getAuthor().getId() != user.getAccountId()) {
            if (!GroupChatFragment.currentlyRunning)
                NotificationsUtils.createExternalNotification(mActivity, eventObj, "C", count);
            DateAndPrefsUtils.saveNotificationCountToPrefs(mActivity, appIdAsString, groupCount);
        }
    }

    /**
     * Acts only when a connection exists and the network is available. Otherwise pusher stays
     * non-null, and a later connectTo returns the same connection instead of building a new one.
     */
    public static void quitPusher() {
        // Unsubscribes from all community channels and disconnects
        if (pusher != null && NetworkUtils.isNetworkAvailable(mActivity)) {
            pusher.unsubscribe("presence-community_" + user.getDefaultCommunityId());
            pusher.unsubscribe("community_" + user.getDefaultCommunityId());
            pusher.unsubscribe("community_account_" + user.getDefaultCommunityId() + "_" + user.getAccountId());
            pusher.disconnect();
            pusher = null;
        }
    }

    /**
     * Looks the id up in the app table through the DatabaseManager singleton; a lookup exception
     * counts as not found.
     */
    private static boolean isApp(int appId) {
        try {
            App findApp = DatabaseManager.getInstance().findAppById(appId);
            if (findApp != null) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Parses the JSON into a PusherEvent and turns its HTML content into plain text, merging
     * attachments into the content first when there are any. If parsing fails, it logs and returns
     * null; if a later step fails, it returns the event with its content unconverted.
     */
    private static PusherEvent fromEventToObj(String data) {
        PusherEvent eventObj = null;
        try {
            JSONObject obj = new JSONObject(data);
            if (obj != null) {
                eventObj = gson.fromJson(obj.toString(), PusherEvent.class);
            }
            if (eventObj.getAttachments() != null && eventObj.getAttachments().length > 0) {
                eventObj.setContent(Html.fromHtml(AdapterHelper.parseChatAttachments(eventObj.getAttachments(), eventObj.getContent())).toString());
            } else {
                eventObj.setContent(Html.fromHtml(eventObj.getContent()).toString());
            }
        } catch (Throwable e) {
            LogUtils.log("Error in pusher helper class.");
        }
        return eventObj;
    }

    /**
     * Works like isApp but checks the direct-app table.
     */
    private static boolean isDM(int appId) {
        try {
            DirectApp findApp = DatabaseManager.getInstance().findDirectAppById(appId);
            if (findApp != null) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Builds request headers with a JSON content type plus the same token and device id used for
     * connection authorization.
     */
    static HashMap<String, String> headers(Activity activity) {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-type", "application/json");
        headers.put("token", GeneralUtils.getToken(activity));
        headers.put("deviceId", DateAndPrefsUtils.getStringDataFromPrefs(activity, "deviceId"));
        return headers;
    }

    public static boolean isPusherConnected() {
        // Also requires a non-null connection object, since pusher is checked for null but its
        // connection is not.
        return (pusher != null && pusher.getConnection().getState().equals(ConnectionState.CONNECTED));
    }

    /**
     * Acts only when the question has assignees. A lone assignee who is the current user, while
     * either questions tab screen is running, gets an AssignedToQuestionEvent. A "question.chat"
     * type goes to getQuestionChat, and anything else raises a subscribed notification. Exceptions
     * are swallowed.
     */
    private static void interpretQuestionAction(PusherEvent eventObj, int groupCount, Context mActivity) {
        try {
            // Works out whether the current user is among the question's assignees
            if (eventObj.getAssignees() != null && eventObj.getAssignees().length > 0) {
                boolean isUserAnAssignee = UtilsMiscellaneous.containsAssignee(eventObj.getAssignees(), new Assignee(user.getAccountId(), "account"));

                if (eventObj.getAssignees().length == 1 && isUserAnAssignee && (MyQuestionsTabActivity.currentlyRunning || AllQuestionsTabActivity.currentlyRunning)) {
                    EventBus.getDefault().post(new AssignedToQuestionEvent(mActivity, eventObj, groupCount, false, eventObj.getStatus()));
                } else if (eventObj.getType().equals("question.chat"))
                    getQuestionChat(eventObj, DateAndPrefsUtils.getDataFromPrefs(mActivity, String.valueOf(eventObj.getAppId())), true);
                else
                    NotificationsUtils.createExternalNotification(mActivity, eventObj, "mod.subscribed", groupCount);
            }
        } catch (Exception e) {
        }

    }
}
