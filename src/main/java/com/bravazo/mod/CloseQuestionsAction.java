/*
 * Closes a question conversation on the server and, when the server answers with a success code,
 * records an analytics event for it. The constructor only stores the context, ids and community
 * shortname. closeConversation builds a JSON payload, signs it as a JWT and sends it in the query
 * string of a GET request on the shared Volley queue. The response arrives later on the listener,
 * which writes the returned code into result; errors are only logged.
 */
package com.bravazo.mod;

import android.app.Activity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bravazo.mod.logutils.LogUtils;
import com.bravazo.mod.rest.Constants;
import com.bravazo.mod.network.JWTHelper;
import com.bravazo.mod.network.RequestManager;
import com.bravazo.mod.rest.domain.User;
import com.bravazo.mod.utils.AnalyticsUtils;
import com.bravazo.mod.utils.DateAndPrefsUtils;
import com.bravazo.mod.utils.GeneralUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CloseQuestionsAction {

    private Activity activity;
    private int appId;
    private int userId;
    private String communityShortname;
    private String conversationId;
    private User loggedUser;
    /**
     * Written from the response listener with the server's "code" value, so it is only meaningful
     * after a response has arrived.
     */
    private int result;

    public CloseQuestionsAction(Activity activity, int appId, int userId, String communityShortname, String conversationId, User loggedUser) {
        this.activity = activity;
        this.appId = appId;
        this.userId = userId;
        this.communityShortname = communityShortname;
        this.conversationId = conversationId;
        this.loggedUser = loggedUser;
    }

    public void closeConversation() {
        String requestURL = Constants.CLOSE_Q_CONVERSATION;
        // The device id goes into the signed payload, into the signing key and into the plain
        // query string.
        String deviceId = DateAndPrefsUtils.getStringDataFromPrefs(activity, "deviceId");

        String token = GeneralUtils.getToken(activity);
        JSONObject data = new JSONObject();
        try {
            data.put("token", token);
            data.put("deviceId", deviceId);
            data.put("appId", appId);
            data.put("conversationId", conversationId);
            // Milliseconds since the epoch, so two calls never sign identical payloads.
            data.put("timestamp", new Date().getTime());

            // The payload is sent as a JWT signed with a device-specific key
            String sharedSecurityKey = JWTHelper.sharedKey + deviceId;
            String jwt = JWTHelper.generateJWTString(sharedSecurityKey, data.toString().trim());
            // All data travels in the URL, which is why the request below passes a null body.
            requestURL += "?deviceId=" + deviceId +
                    "&mobileData=" + jwt.trim();
            JsonObjectRequest jsObjRequest = new JsonObjectRequest
                    (Request.Method.GET, requestURL.trim(), null, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // Only responses carrying a "data" key are inspected; the status
                                // itself is read from "code".
                                if (response != null && response.has("data") && response != null) {
                                    result = response.getInt("code");
                                    // STATUS_200 is a string, so it is parsed before comparing; a
                                    // code of 200 triggers the analytics call, any other code is
                                    // ignored.
                                    if (result == Integer.parseInt(Constants.STATUS_200)) {
                                        AnalyticsUtils.closesQuestions(conversationId, userId, appId,communityShortname);
                                    }
                                }

                            } catch (Exception e) {
                                // Reached when "code" is missing or not an integer; the failure is
                                // logged and nothing else happens.
                                LogUtils.log(e.getMessage());
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            LogUtils.log("Error on closing conversation: " + error.getMessage());
                        }
                    });

            // Queuing sends the request asynchronously, so this method returns before any response
            // is handled.
            RequestManager.getRequestQueue().add(jsObjRequest);
        }
        catch (JSONException ex) {
            // If building the payload fails, nothing is queued.
            LogUtils.log(ex.getMessage());
        }
    }
}
