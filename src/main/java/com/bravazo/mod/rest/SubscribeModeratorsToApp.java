/*
 * Sends a signed GET request that subscribes moderator accounts to an app, then records the result
 * locally and announces it. A caller builds the object with the app id, the account id string and
 * the logged-in user id, then calls assign. assign normalises the ids, builds a JSON payload,
 * signs it as a JWT keyed on the device id, and queues the request on the shared Volley queue
 * while a LoadToast shows progress. On a parsed response the local subscriber data is updated and
 * a JoinChannelEvent is posted on the default EventBus. Failure paths go through
 * dismissLoadingWithError, which fails the toast and shows an error dialog.
 */
package com.bravazo.mod.rest;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.beardedhen.androidbootstrap.BootstrapButton;
import com.bravazo.android.loadinglibrary.LoadToast;
import com.bravazo.mod.R;
import com.bravazo.mod.logutils.LogUtils;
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

public class SubscribeModeratorsToApp {
    public Activity activity;
    public int appId;
    public String accountIds;
    public String type;
    public int loggedUserId;

    private Button chatBtn;
    private EditText chatTxt;

    /**
     * Progress toast created anew by each assign call; dismissLoadingWithError sets it to null, so
     * the later success() call in onResponse is skipped after an error.
     */
    private LoadToast lt;
    private BootstrapButton joinBtn;
    private int channelId;

    /**
     * Leaves joinBtn null and channelId at 0.
     */
    public SubscribeModeratorsToApp(Activity activity, int appId, String accountIds, String type, int loggedUserId) {
        super();
        this.activity = activity;
        this.appId = appId;
        this.accountIds = accountIds;
        this.type = type;
        this.loggedUserId = loggedUserId;
    }

    public SubscribeModeratorsToApp(Activity activity, int appId, String accountIds, String type, int loggedUserId,
                                    BootstrapButton joinBtn, int channelId) {
        super();
        this.activity = activity;
        this.appId = appId;
        this.accountIds = accountIds;
        this.type = type;
        this.loggedUserId = loggedUserId;
        this.joinBtn = joinBtn;
        this.channelId = channelId;
    }

    public void assign() {

        // A bracketed list, e.g. "[12, 34]", becomes "12, 34"; a bare id, e.g. "123", is kept.
        if (accountIds != null && accountIds.startsWith("[") && accountIds.endsWith("]")) {
            accountIds = accountIds.substring(1, accountIds.length()-1).trim();
        }

        String url = Constants.SUBSCRIBE_MODERATOR_TO_CHANNEL;
        // The device id is sent in clear as a query parameter, goes inside the signed payload, and
        // is appended to JWTHelper.sharedKey to form the signing key.
        final String deviceId = DateAndPrefsUtils.getStringDataFromPrefs(activity, "deviceId");
        String token = GeneralUtils.getToken(activity);

        try {
            JSONObject jsonObject = new JSONObject();

            // appId and targetId carry the same app id, with targetType fixed to "app".
            jsonObject.put("appId", appId);
            jsonObject.put("targetId", appId);
            jsonObject.put("targetType", "app");

            // With null accountIds the key is left out of the payload rather than sent as null.
            if (accountIds != null) {
                jsonObject.put("accountIds", accountIds);
            }

            jsonObject.put("token", token);
            jsonObject.put("deviceId", deviceId);
            // Milliseconds since the epoch, so two calls with identical inputs still produce
            // different signed payloads.
            jsonObject.put("timestamp", new Date().getTime());

            String sharedSecurityKey = JWTHelper.sharedKey + deviceId;
            String jwtMsg = JWTHelper.generateJWTString(sharedSecurityKey, jsonObject.toString().trim());

            // The signed payload travels only in the mobileData query parameter, e.g. deviceId
            // "d1" gives "...?deviceId=d1&mobileData=<jwt>".
            url += "?" + "deviceId" + "=" + deviceId + "&" + "mobileData" + "=" + jwtMsg.trim();

            lt = new LoadToast(activity);
            lt.setText(activity.getString(R.string.subscribe_msg));

            lt.setTranslationY(400);

            lt.show();

            // Request a JSON response from the provided URL.
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url.trim(), null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                try {
                                    // Any non-null parsed value counts as success here; the
                                    // unsubscribe flow instead requires exactly "200".
                                    String resp = RequestHelper.parseResponse(response);
                                    if (resp != null) {
                                        // The local store is updated with the same normalised id
                                        // string that was sent, before listeners hear of the join.
                                        DatabaseHelper.updateAppSubscribers(appId, activity, accountIds, loggedUserId);
                                        EventBus.getDefault().post(new JoinChannelEvent(activity, appId, accountIds, ""));
                                        if (chatBtn != null) {
                                            chatBtn.setText(activity.getResources().getString(R.string.send));
                                            chatTxt.setVisibility(View.VISIBLE);
                                        }
                                    }
                                } catch (JSONException e) {
                                    dismissLoadingWithError();
                                }

                                // Also reached after a JSONException; since
                                // dismissLoadingWithError has nulled lt by then, the toast stays
                                // in its error state instead of switching to success.
                                if (lt != null) {
                                    lt.success();
                                }
                            } else {
                                dismissLoadingWithError();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    LogUtils.log("Error subscribing to channel " + error);
                    dismissLoadingWithError();
                }
            });

            // Add the request to the RequestQueue.
            RequestManager.getRequestQueue().add(jsObjRequest);
        } catch (JSONException e) {
        }
    }

    /**
     * Shared by the parse-error, null-response and Volley-error paths.
     */
    private void dismissLoadingWithError() {
        if (lt != null) {
            lt.error();
            // Nulling the toast stops a later success() call from overriding the error state.
            lt = null;
        }
        NotificationsUtils.showDialogWithPlainMessage(activity, activity.getResources().getString(R.string.info),
                activity.getResources().getString(R.string.error_subscribing_mods));
    }
}
