package com.bravazo.mod.rest;

import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bravazo.android.loadinglibrary.LoadToast;
import com.bravazo.mod.R;
import com.bravazo.mod.customviews.TopLoadMoreListView;
import com.bravazo.mod.network.JWTHelper;
import com.bravazo.mod.network.RequestManager;
import com.bravazo.mod.utils.AnalyticsUtils;
import com.bravazo.mod.utils.DateAndPrefsUtils;
import com.bravazo.mod.utils.GeneralUtils;
import com.bravazo.mod.utils.NotificationsUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that handles the reopening of conversations
 */
public class ReopenConversationTask {

    /* Activity calling this task */
    private Activity activity;
    /* The conversation id */
    private String conversationId;
    /* The app id */
    private int appId;
    /* The send button */
    private Button chatBtn;
    /* The text input box */
    private EditText chatTxt;
    /* The shortcut button to group apps */
    private Button shortcutBtn;
    /* To show some informational message */
    private LoadToast lt;
    /* To hold the logged user id */
    private int userId;
    /* To have the community shortname */
    private String communityShortname;
    /* The listview */
    private TopLoadMoreListView chatListView;

    /**
     * execute() reads only activity, appId, conversationId, userId and communityShortname. The
     * button, text and shortcut references are stored but not touched there.
     */
    public ReopenConversationTask(Activity activity, int appId, String conversationId, Button chatBtn, EditText chatTxt, Button shortcutBtn, int userId, String communityShortname) {
        this.activity = activity;
        this.appId = appId;
        this.conversationId = conversationId;
        this.chatBtn = chatBtn;
        this.chatTxt = chatTxt;
        this.shortcutBtn = shortcutBtn;
        this.userId = userId;
        this.communityShortname = communityShortname;
    }


    /**
     * Same as the constructor above, and also keeps the list view, which execute() does not use.
     */
    public ReopenConversationTask(Activity activity, int appId, String conversationId, Button chatBtn, EditText chatTxt, Button shortcutBtn, int userId, String communityShortname, TopLoadMoreListView chatListView) {
        this.activity = activity;
        this.appId = appId;
        this.conversationId = conversationId;
        this.chatBtn = chatBtn;
        this.chatTxt = chatTxt;
        this.shortcutBtn = shortcutBtn;
        this.userId = userId;
        this.communityShortname = communityShortname;
        this.chatListView = chatListView;
    }

    /**
     * Requires a non-null activity, which is used for prefs, strings, the toast and the dialogs.
     * The toast is shown before the request is queued and is settled in whichever callback runs.
     */
    public void execute() {
        // URL to reopen a conversation
        String joinUrl = Constants.REOPEN_CONVERSATION;

        // The device id read here must match between the payload, the signing key and the query
        // string, so it is read only once.
        final String deviceId = DateAndPrefsUtils.getStringDataFromPrefs(activity, "deviceId");
        final String token = GeneralUtils.getToken(activity);

        //JSONObject to hold the different parameters
        JSONObject params = new JSONObject();
        try {
            params.put("appId", appId);
            params.put("deviceId", deviceId);
            params.put("token", token);
            params.put("timestamp", new Date().getTime());
            // The conversation id is sent as the string it was given, with no parsing.
            params.put("conversationId", conversationId);

            String sharedSecurityKey = JWTHelper.sharedKey + deviceId;

            String jwt = JWTHelper.generateJWTString(sharedSecurityKey, params.toString().trim());
            // deviceId travels in plain text next to the signed payload, and is the same value
            // used to build the signing key.
            joinUrl += "?deviceId=" + deviceId + "&mobileData=" + jwt.trim();

            //Start load toast
            lt = new LoadToast(activity);
            lt.setText(activity.getString(R.string.reopen));
            lt.setTranslationY(400);
            lt.show();

            //Get the json object returned by the request
            JsonObjectRequest jsObjRequest = new JsonObjectRequest
                    (
                            com.android.volley.Request.Method.GET, joinUrl.trim(), null, new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {

                            if (response == null) {
                                //There was a problem parsing the response
                                lt.error();
                                return;
                            }

                            //Parse the json returned by the server
                            String status = null;
                            try {
                                status = RequestHelper.parseResponse(response);

                                //Check if reopening was successful
                                if (status != null && status.equals("200")) {

                                    //Show success info notification
                                    NotificationsUtils.showDialogWithPlainMessage(activity, activity.getResources().getString(R.string.info), activity.getResources().getString(R.string.reopened_conversation));

                                    // Analytics is recorded only after the success dialog has been
                                    // requested.
                                    AnalyticsUtils.reopenChat(conversationId, userId, appId, communityShortname);

                                    //Stop the loading toast
                                    lt.success();
                                } else {
                                    //There was a problem reopening the conversation
                                    NotificationsUtils.showDialogWithPlainMessage(activity, activity.getResources().getString(R.string.wops), activity.getResources().getString(R.string.error_reopening_conversation));
                                    lt.error();
                                }
                            } catch (JSONException e) {
                                NotificationsUtils.showDialogWithPlainMessage(activity, activity.getResources().getString(R.string.wops), activity.getResources().getString(R.string.error_reopening_conversation));
                                lt.error();
                            }
                        }
                    }, new Response.ErrorListener() {

                // Transport or HTTP failures reuse the err_channel_subscribing message, the same
                // one SubscribeGroupTask shows.
                @Override
                public void onErrorResponse(VolleyError error) {
                    //Show error dialog
                    NotificationsUtils.showDialogWithPlainMessage(activity, activity.getResources().getString(R.string.wops), activity.getResources().getString(R.string.err_channel_subscribing));

                    //Stop the loading toast
                    lt.error();
                }
            });

            //Add the request to the queue and start it
            RequestManager.getRequestQueue().add(jsObjRequest);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
