package com.bravazo.mod.rest;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bravazo.android.loadinglibrary.LoadToast;
import com.bravazo.mod.R;
import com.bravazo.mod.main.events.JoinChannelEvent;
import com.bravazo.mod.main.storage.DatabaseHelper;
import com.bravazo.mod.network.JWTHelper;
import com.bravazo.mod.network.RequestManager;
import com.bravazo.mod.utils.DateAndPrefsUtils;
import com.bravazo.mod.utils.GeneralUtils;
import com.bravazo.mod.utils.NotificationsUtils;

import de.greenrobot.event.EventBus;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * class  handles the subscription activity
 */
public class SubscribeGroupTask {

    /* Activity calling this task */
    private Activity activity;
    /* The send button */
    private Button chatBtn;
    /* The app id */
    private int appId;
    /* The text input box */
    private TextView chatTxt;
    /* To show some informational message */
    private LoadToast lt;
    /* The child position */
    public int childPosition;
    /* The logged user id */
    private int loggedUserId;
    /* The group shortcut button */
    private Button groupShortcutBtn;

    /**
     * chatTxt is accepted as an EditText but stored as a TextView. Only its visibility is changed.
     */
    public SubscribeGroupTask(Activity activity, int appId, EditText chatTxt, Button chatBtn, int childPosition, int loggedUserId, Button groupShortcutBtn) {
        this.activity = activity;
        this.appId = appId;
        this.chatBtn = chatBtn;
        this.chatTxt = chatTxt;
        // childPosition is stored publicly but never read by execute().
        this.childPosition = childPosition;
        this.loggedUserId = loggedUserId;
        this.groupShortcutBtn = groupShortcutBtn;
    }

    /**
     * On success, chatBtn, chatTxt and groupShortcutBtn are used without null checks, so all three
     * must be non-null. activity must be non-null for prefs, strings and the toast.
     */
    public void execute() {
        // URL to subscribe to an app
        String joinUrl = Constants.SUBSCRIBE_MODERATOR_TO_CHANNEL;

        // Read once so the payload, the signing key and the query string carry the same device id.
        final String deviceId = DateAndPrefsUtils.getStringDataFromPrefs(activity, "deviceId");
        final String token = GeneralUtils.getToken(activity);

        //JSONObject to hold the different parameters
        JSONObject params = new JSONObject();
        try {
            params.put("appId", appId);
            params.put("deviceId", deviceId);
            params.put("token", token);
            // Epoch milliseconds, so repeated subscribe calls produce different signed payloads.
            params.put("timestamp", new Date().getTime());

            String sharedSecurityKey = JWTHelper.sharedKey + deviceId;

            String jwt = JWTHelper.generateJWTString(sharedSecurityKey, params.toString().trim());
            // deviceId goes in plain text beside the signed payload and matches the suffix of the
            // signing key.
            joinUrl += "?deviceId=" + deviceId + "&mobileData=" + jwt.trim();

            //Start load toast
            lt = new LoadToast(activity);
            // The toast is shown before the request is queued and settled in whichever callback
            // runs.
            lt.setText(activity.getString(R.string.subscribe_msg));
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
                                // Unlike ReopenConversationTask, any non-null status counts as
                                // joined. No "200" check is made.
                                status = RequestHelper.parseResponse(response);

                                //Check if joining was successful
                                if (status != null) {

                                    //Clear the send button text
                                    chatBtn.setText("");

                                    //Show text view
                                    chatTxt.setVisibility(View.VISIBLE);

                                    //Show group shortcut btn
                                    groupShortcutBtn.setVisibility(View.VISIBLE);

                                    //Post an event to indicate that the user joined a channel
                                    EventBus.getDefault().post(new JoinChannelEvent(activity, appId, null, ""));

                                    //Change the subscriber count to mark the user as a member of the group
                                    DatabaseHelper.updateAppSubscribers(appId, activity, null, loggedUserId);

                                    //Stop the loading toast
                                    lt.success();
                                } else {
                                    //There was a problem joining channel
                                    NotificationsUtils.showDialogWithPlainMessage(activity, activity.getResources().getString(R.string.wops), activity.getResources().getString(R.string.err_channel_subscribing));
                                    lt.error();
                                }
                            } catch (JSONException e) {
                                lt.error();
                            }
                        }
                    }, new Response.ErrorListener() {

                // Network or HTTP failures show the same message used for a null status.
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
            // If building the payload fails, nothing is queued and no toast was shown.
            e.printStackTrace();
        }
    }
}
