package com.bravazo.mod.rest;

import android.app.Activity;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.bravazo.mod.R;
import com.bravazo.mod.logutils.LogUtils;
import com.bravazo.mod.network.JWTHelper;
import com.bravazo.mod.utils.AnalyticsUtils;
import com.bravazo.mod.utils.DateAndPrefsUtils;
import com.bravazo.mod.utils.GeneralUtils;
import com.bravazo.mod.utils.NotificationsUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that handles all the questions operations
 */
public class QuestionOperations {

    /* URL to post a new question */
    private static final String CREATE_QUESTION_URL = Constants.CREATE_QUESTION;
    /**
     * Marks the post as a question in the "type" field. ReplyInChannelTranscript posts to the same
     * endpoint with "C".
     */
    private static final String QUESTION_TYPE = "Q";
    /* The reference to the activity */
    private Activity activity;
    /* Reference to request queue */
    private RequestQueue queue;

    /**
     * Constructor
     */
    public QuestionOperations(Activity activity) {

        /* Assign reference to activity */
        this.activity = activity;

        /* Create request queue */
        queue = Volley.newRequestQueue(activity);
    }

    /**
     * Creates a new question
     *
     * @param content     The question that will be sent
     * @param loggedId    The logged user id
     * @param communityId The id of the shared community
     * @param appId       The app id
     * @param assignAppId If the question has to be assigned to an specific app
     */
    public void createQuestion(String content, final int loggedId, final int communityId, final int appId, int assignAppId, int assignAccountId, final boolean internal, String name, String email, String phone) {

        // The query string is appended to this local copy, so the constant stays unchanged between
        // calls.
        String createQuestionUrl = CREATE_QUESTION_URL;

        // One device id read serves three places: the payload, the signing key and the query
        // string. Reading it once keeps all three equal.
        final String deviceId = DateAndPrefsUtils.getStringDataFromPrefs(activity, "deviceId");
        final String token = GeneralUtils.getToken(activity);

        JSONObject params = new JSONObject();
        try {
            params.put("communityId", communityId);
            params.put("content", content);
            params.put("type", QUESTION_TYPE);
            params.put("appId", appId);

            // Internal posts carry no contact details and no assignment ids. Visitor posts carry
            // name, email and phone, plus any assignment.
            if (internal) {
                params.put("internal", true);
                params.put("postAsVisitor", false);
            } else {
                params.put("email", email);
                params.put("name", name);
                params.put("phone", phone);
                params.put("postAsVisitor", true);
                // An id of zero or below means "no assignment", and the key is left out of the
                // payload entirely.
                if (assignAccountId > 0) {
                    params.put("assignAccountIds", assignAccountId);
                }
                if (assignAppId > 0) {
                    params.put("assignAppIds", assignAppId);
                }
            }
            params.put("deviceId", deviceId);
            params.put("token", token);
            // Epoch milliseconds at send time. Two posts with identical content still produce
            // different signed payloads.
            params.put("timestamp", new Date().getTime());

            // The signing key is the shared key with this device id appended. With device id
            // "abc", the key is the shared key followed by "abc".
            String sharedSecurityKey = JWTHelper.sharedKey + deviceId;

            // All parameters travel only inside the JWT. The request has a null body and uses GET.
            String jwt = JWTHelper.generateJWTString(sharedSecurityKey, params.toString().trim());
            createQuestionUrl += "?deviceId=" + deviceId + "&mobileData=" + jwt.trim();

            //Get the json object returned by the request
            JsonObjectRequest jsObjRequest = new JsonObjectRequest
                    (
                            com.android.volley.Request.Method.GET, createQuestionUrl.trim(), null, new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {

                            if (response == null) {
                                //There was a problem parsing the response
                                return;
                            }

                            try {
                                //Parse the json returned by the server
                                String status = RequestHelper.parseResponse(response);

                                //Check if the question was successfully created
                                if (status != null) {
                                    // Any non-null status counts as created here. Only analytics
                                    // is recorded, and there is no on-screen confirmation.
                                    AnalyticsUtils.createQuestion(loggedId, String.valueOf(communityId), internal);
                                }

                            } catch (JSONException e) {
                                LogUtils.log("Error creating a new question because of " + e.getMessage());
                            }
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    LogUtils.log("Error creating a new question. Volley error");

                    //Show error dialog after failing to post the question
                    if (activity != null) {
                        // The dialog needs a live activity reference for its resources.
                        NotificationsUtils.showDialogWithPlainMessage(activity, activity.getResources().getString(R.string.wops), "Error creating a new question. Send us a message...");
                    }
                }
            });

            //Add the request to the queue and start it
            queue.add(jsObjRequest);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
