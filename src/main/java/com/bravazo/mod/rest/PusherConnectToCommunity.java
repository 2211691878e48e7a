/*
 * Subscribes to one Pusher channel, named "community_" plus the user's default community id, and
 * binds handlers that turn server events into local updates. The handlers refresh the logged
 * user's profile and database row and save new group apps. They also post EventBus events for new
 * questions, FAQ list refreshes, group chat reply notices and side menu refreshes. Payloads are
 * parsed with Gson into User, App or PusherEvent. Several handlers act only while a screen's
 * static currentlyRunning flag is set or the app is reported as running.
 */
package com.bravazo.mod.rest;

import android.content.Context;

import com.google.gson.Gson;
import com.bravazo.mod.fragments.FaqStreamFragment;
import com.bravazo.mod.fragments.GroupChatFragment;
import com.bravazo.mod.logutils.LogUtils;
import com.bravazo.mod.main.events.NewQuestionEvent;
import com.bravazo.mod.main.events.RefreshLeftMenuEvent;
import com.bravazo.mod.main.events.RefreshListEvent;
import com.bravazo.mod.main.events.ReplyingChatEvent;
import com.bravazo.mod.main.events.UpdateUserDetailsEvent;
import com.bravazo.mod.main.storage.DatabaseHelper;
import com.bravazo.mod.rest.domain.App;
import com.bravazo.mod.rest.domain.PusherEvent;
import com.bravazo.mod.rest.domain.User;
import com.bravazo.mod.utils.GeneralUtils;
import com.bravazo.mod.utils.UtilsMiscellaneous;
import com.pusher.client.Pusher;
import com.pusher.client.channel.Channel;
import com.pusher.client.channel.ChannelEventListener;
import com.pusher.client.channel.SubscriptionEventListener;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

public class PusherConnectToCommunity {

    /**
     * Overwritten by every connectCommunity call; the handlers below compare against the
     * loggedUser parameter instead.
     */
    private static User user;
    /**
     * Needs a user whose default community id is already set, since that id names the channel.
     */
    public static void connectCommunity(Pusher pusher, final Context context, final User loggedUser, final int groupCount) {
        user = loggedUser;

        // Both subscription callbacks are empty; all event handling comes from the bind calls
        // below.
        Channel channel = pusher.subscribe("community_" + user.getDefaultCommunityId(), new ChannelEventListener() {
            @Override
            public void onSubscriptionSucceeded(String channelName) {
            }
            @Override
            public void onEvent(String channelName, String eventName, String data) {
            }
        });

        channel.bind("update_account", new SubscriptionEventListener() {

            @Override
            public void onEvent(String channelName, String eventName, String data) {
                if (data != null) {
                    Gson gson = new Gson();
                    User user = gson.fromJson(data, User.class);
                    // The Gson payload carries the account id in "id", so it is copied into
                    // accountId before the comparison below.
                    user.setAccountId(user.getId());
                    if (user != null) {
                        //Update the logged user if the changed account is theirs
                        if (user.getAccountId() == loggedUser.getAccountId()) {

                            loggedUser.setAvatar(user.getAvatar());
                            loggedUser.setEmail(user.getEmail());
                            loggedUser.setAlias(user.getAlias());
                            loggedUser.setBio(user.getBio());
                            user.setAccountId(loggedUser.getAccountId());

                            // Send the event and notify the ActionBar.
                            EventBus.getDefault().post(new UpdateUserDetailsEvent(loggedUser));
                            DatabaseHelper.upgradeUser(loggedUser);

                        }
                    }
                }
            }
        });
        // Bound with an empty handler, so these events are received and dropped.
        channel.bind("update_last_seen", new SubscriptionEventListener() {
            @Override
            public void onEvent(String channelName, String eventName, String data) {
            }
        });


        //for registering new groups into the sideMenu using PUSHER
        channel.bind("new_app", new SubscriptionEventListener() {
            @Override
            public void onEvent(String channelName, String eventName, String data) {
                // All parsing and error handling for this event happens in newApp.
                newApp(data, context);
            }
        });


        // New Question arrives through this event.
        channel.bind("update", new SubscriptionEventListener() {
            @Override
            public void onEvent(String channelName, String eventName, String data) {
                PusherEvent event = fromEventToObj(data);
                if (event != null) {
                    // Only type "Q" posts a NewQuestionEvent; other types are ignored.
                    if (event.getType().equals("Q")) {
                        EventBus.getDefault().post(new NewQuestionEvent(context, event.getContent(), event.getAuthor(), event.getType(), event.getAppId(), 0, true, false, false,event.getCount()));
                    }
                }
            }
        });


        // Bind on new FAQ event if the FAQ stream is running.
        channel.bind("new_faq", new SubscriptionEventListener() {
            @Override
            public void onEvent(String channelName, String eventName, String data) {
                // The three FAQ events behave the same: the payload is ignored, and a refresh is
                // posted only while the FAQ stream fragment is running.
                if (FaqStreamFragment.currentlyRunning) {
                    EventBus.getDefault().post(new RefreshListEvent(context));
                }

            }
        });

        // Bind on update FAQ event if active.
        channel.bind("update_faq", new SubscriptionEventListener() {
            @Override
            public void onEvent(String channelName, String eventName, String data) {
                if (FaqStreamFragment.currentlyRunning) {
                    EventBus.getDefault().post(new RefreshListEvent(context));
                }
            }
        });

        channel.bind("delete_faq", new SubscriptionEventListener() {
            @Override
            public void onEvent(String channelName, String eventName, String data) {
                if (FaqStreamFragment.currentlyRunning) {
                    EventBus.getDefault().post(new RefreshListEvent(context));
                }
            }
        });


        channel.bind("replying", new SubscriptionEventListener() {
            @Override
            public void onEvent(String channelName, String eventName, String data) {
                PusherEvent event = fromEventToObj(data);
                // Posts only while the group chat is running and its static appId equals the
                // event's id field, not its appId.
                if (GroupChatFragment.currentlyRunning && GroupChatFragment.appId == event.getId()) {
                    EventBus.getDefault().post(new ReplyingChatEvent(event.getConversationId(), event.getAuthor()));
                }
            }
        });


        channel.bind("notification", new SubscriptionEventListener() {

            @Override
            public void onEvent(String channelName, String event, String data) {
                PusherEvent eventObj = fromEventToObj(data);
                // The menu refresh uses the payload's appId and name, and is posted only when
                // isBravazoRunning returns true.
                if (GeneralUtils.isBravazoRunning(context)) {
                    EventBus.getDefault().post(new RefreshLeftMenuEvent(context, Constants.LISTVIEW_APPS, eventObj.getAppId(), eventObj.getName()));
                }
            }

        });


        channel.bind("update_app", new SubscriptionEventListener() {

            @Override
            public void onEvent(String channelName, String event, String data) {
                // The parsed event is given type "C" here and is not passed on.
                PusherEvent eventObj = fromEventToObj(data);
                eventObj.setType("C");
            }

        });
    }

    /**
     * Marks the app as subscribed when the user's account id is in its subscriber list, otherwise
     * as not subscribed, then updates the stored app.
     */
    private static void updateSubscriptionToApp(String data, User user, Context context) throws JSONException {
        JSONObject obj = new JSONObject(data);
        Gson gson = new Gson();
        // Parsing into a JSONObject first makes text that is not a JSON object throw JSONException
        // before Gson runs.
        App app = gson.fromJson(obj.toString(), App.class);

        if (app != null) {
            if (UtilsMiscellaneous.containsSubscriber(app.getSubscribers(), user.getAccountId())) {
                app.setSubscribed(true);
            } else {
                app.setSubscribed(false);
            }
            DatabaseHelper.updateApp(app, context);
        }
    }

    /**
     * Only an app whose discriminator is "GR" is saved and announced to the side menu; other apps
     * are ignored. Any exception, including bad JSON or a missing discriminator, is logged with a
     * fixed message.
     */
    private static void newApp(String data, Context context) {
        try {
            JSONObject obj = new JSONObject(data);
            Gson gson = new Gson();
            App app = gson.fromJson(obj.toString(), App.class);
            //Save the newly created app only in case of "GR" discriminator
            if (app != null && app.getDiscriminator().equals("GR")) {
                DatabaseHelper.saveApp(app);

                RefreshLeftMenuEvent refreshLeftMenuEvent = new RefreshLeftMenuEvent(context, Constants.LISTVIEW_APPS, app.getId(), app.getName());
                refreshLeftMenuEvent.setChannelName(app.getName());
                // The private-channel flag is taken from the app's open value.
                refreshLeftMenuEvent.setPrivateChannel(app.getOpen());

                // Send the event.
                EventBus.getDefault().post(refreshLeftMenuEvent);
            }
        } catch (Exception e) {
            LogUtils.log("(Pusher new_app)Error creating notificaiton.");
        }
    }


    /**
     * Parses the event data into a PusherEvent, or returns null if it can't be parsed.
     **/
    private static PusherEvent fromEventToObj(String data) {
        PusherEvent event = null;
        try{
            Gson gson = new Gson();
            // Building a JSONObject first means text that is not a JSON object is caught and
            // logged, and the method returns null.
            JSONObject obj = new JSONObject(data);
            if (obj!=null){
                event = gson.fromJson(obj.toString(), PusherEvent.class);
            }
        }catch (Throwable t){
            LogUtils.log("Error in pusher helper class.");
        }
        return event;
    }


}
