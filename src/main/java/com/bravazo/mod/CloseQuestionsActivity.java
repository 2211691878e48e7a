/*
 * An activity with no user interaction that closes a question conversation as soon as it starts.
 * onCreate takes the app id, conversation id, user id and community shortname from the intent
 * extras. If both a conversation id and a positive app id are present, it calls closeConversation
 * and finishes. closeConversation signs a JWT payload and queues a GET request, and its listener
 * finishes the activity again on a response. The back key leads to MyQuestionsTabActivity, and
 * onPause stores this class name as the last activity shown.
 */
package com.bravazo.mod;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bravazo.mod.logutils.LogUtils;
import com.bravazo.mod.rest.Constants;
import com.bravazo.mod.main.storage.DatabaseHelper;
import com.bravazo.mod.network.JWTHelper;
import com.bravazo.mod.network.RequestManager;
import com.bravazo.mod.questions.MyQuestionsTabActivity;
import com.bravazo.mod.rest.domain.User;
import com.bravazo.mod.utils.DateAndPrefsUtils;
import com.bravazo.mod.utils.GeneralUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CloseQuestionsActivity extends AppCompatActivity {

    private User loggedUser;
    private int appId;
    private int userId;
    private String conversationId;
    private String communityShortname;
    /**
     * Holds the server's "code" from the last response that contained "data".
     */
    private int result;
    private final int CLOSE_REQUEST = 1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.q_chat);
        // Without extras, appId stays 0 and conversationId stays null, so the close step below is
        // skipped.
        android.os.Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            appId = bundle.getInt("appId");
            conversationId = bundle.getString("conversationId");
            userId = bundle.getInt("userId");
            communityShortname = bundle.getString("communityShortname");
        }

        loggedUser = DatabaseHelper.getLoggedUser(this);

        // Both values are required. For example, if the "appId" extra is missing, bundle.getInt
        // returns 0, no request is sent and the activity stays open.
        if (conversationId != null && appId > 0) {
            closeConversation();
            // Finishing right after queuing means the response is handled after the screen has
            // already begun closing.
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        // Back opens the questions list and finishes this activity, so it does not stay on the
        // back stack. Returning true consumes the key; every other key goes to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back always returns to the questions list
            try {
                Intent i = new Intent(this, MyQuestionsTabActivity.class);
                startActivity(i);
                finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves this class's fully qualified name under "lastActivity" in private preferences;
        // apply writes it asynchronously.
        SharedPreferences sharedPreferences = getSharedPreferences("BravazoModeratorPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("lastActivity", this.getClass().getName());
        editor.apply();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Uses the same payload fields and device-specific JWT signing as CloseQuestionsAction, with
     * this activity as the context.
     */
    public void closeConversation() {
        String requestURL = Constants.CLOSE_Q_CONVERSATION;
        String deviceId = DateAndPrefsUtils.getStringDataFromPrefs(this, "deviceId");

        String token = GeneralUtils.getToken(this);
        JSONObject data = new JSONObject();
        try {
            data.put("token", token);
            // The device id read above is placed in the payload and also appended to the URL
            // below.
            data.put("deviceId", deviceId);
            data.put("appId", appId);
            data.put("conversationId", conversationId);
            // The current time in milliseconds makes each signed payload distinct.
            data.put("timestamp", new Date().getTime());

            // The payload is sent as a JWT signed with a device-specific key
            String sharedSecurityKey = JWTHelper.sharedKey + deviceId;
            String jwt = JWTHelper.generateJWTString(sharedSecurityKey, data.toString().trim());
            // The JWT is passed as the mobileData query parameter, since the request has no body.
            requestURL += "?deviceId=" + deviceId +
                    "&mobileData=" + jwt.trim();
            JsonObjectRequest jsObjRequest = new JsonObjectRequest
                    (Request.Method.GET, requestURL.trim(), null, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // A null response is ignored and does not finish the activity.
                            if (response != null) {
                                try {
                                    if (response.has("data") && response != null) {
                                        result = response.getInt("code");
                                        // STATUS_200 is parsed from its string form; a code of 200
                                        // finishes the activity here.
                                        if (result == Integer.parseInt(Constants.STATUS_200)) {
                                            finish();
                                        }
                                    }

                                } catch (Exception e) {
                                    LogUtils.log(e.getMessage());
                                } finally {
                                    // The finally block finishes the activity for every non-null
                                    // response, whatever its code.
                                    finish();
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Network or server failures are only logged; the user sees no
                            // message.
                            LogUtils.log("Error on closing conversation: " + error.getMessage());
                        }
                    });

            RequestManager.getRequestQueue().add(jsObjRequest);
            // The activity is finished right after queuing and does not wait for the response.
            finish();

        }
        catch (JSONException ex) {
            // A failed payload build is only logged, and no request is queued.
            LogUtils.log(ex.getMessage());
        }
    }

}
