/*
 * Deletes one Q&A question on the server by its post id, on behalf of the given signed-in user.
 * delete() reads the device id and token from the app and packs them into JSON with the post id
 * and a millisecond timestamp. It signs that JSON into a JWT and sends it as a GET query through
 * the shared Volley queue. A success response records an analytics event and shows a confirmation
 * dialog; failures are only logged.
 */
package com.bravazo.mod.rest;

import android.app.Activity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bravazo.mod.logutils.LogUtils;
import com.bravazo.mod.network.JWTHelper;
import com.bravazo.mod.network.RequestManager;
import com.bravazo.mod.rest.domain.User;
import com.bravazo.mod.utils.AnalyticsUtils;
import com.bravazo.mod.utils.DateAndPrefsUtils;
import com.bravazo.mod.utils.GeneralUtils;
import com.bravazo.mod.utils.NotificationsUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteCoreQaQuestion {
    public Activity activity;
    private int postId;
    private User loggedUser;

    /**
     * Only stores the inputs; nothing is sent until delete() is called.
     */
    public DeleteCoreQaQuestion(Activity activity, User loggedUser, int postId) {
        this.activity = activity;
        this.postId = postId;
        this.loggedUser = loggedUser;
    }

    public void delete() {
        String url = Constants.DELETE_QUESTION;
        final String deviceId = DateAndPrefsUtils.getStringDataFromPrefs(activity, "deviceId");
        String token = GeneralUtils.getToken(activity);
        try {
            JSONObject mData = new JSONObject();
            mData.put("postId", postId);
            mData.put("token", token);
            mData.put("deviceId", deviceId);
            // Millisecond epoch time from the device clock, taken when delete() runs.
            mData.put("timestamp", new Date().getTime());

            // The signing key is the shared app key with the device id appended, so it differs per
            // device; the same device id is also sent in clear in the query below.
            String sharedSecurityKey = JWTHelper.sharedKey + deviceId;
            String jwtMsg = JWTHelper.generateJWTString(sharedSecurityKey, mData.toString().trim());

            url = url + "?deviceId=" + deviceId + "&mobileData=" + jwtMsg.trim();
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url.trim(), null, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // Success needs the string code "200" in the body. Any other code ends
                        // with no dialog, and so does a missing field that makes getString throw,
                        // which is only logged.
                        if (response != null && response.getString("status") != null
                                && response.getString("code").equals("200")) {
                            AnalyticsUtils.deleteCoreQaQuestion(loggedUser.getAccountId(),
                                    loggedUser.getDefaultCommunityShortName());
                            NotificationsUtils.showDialogWithPlainMessage(activity, "Success", "Question was deleted");
                        }
                    } catch (Exception e) {
                        LogUtils.log("Error deleting coreqa question");
                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    LogUtils.log("Error deleting coreqa question");
                }
            });

            RequestManager.getRequestQueue().add(jsObjRequest);
        } catch (JSONException e) {
            LogUtils.log("Error sending channel message");
        }
    }
}
