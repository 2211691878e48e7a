package com.bravazo.mod.rest;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.bravazo.mod.R;
import com.bravazo.mod.adapter.ChatAdapter;
import com.bravazo.mod.logutils.LogUtils;
import com.bravazo.mod.network.JWTHelper;
import com.bravazo.mod.network.RequestManager;
import com.bravazo.mod.rest.domain.Chat;
import com.bravazo.mod.rest.domain.User;
import com.bravazo.mod.utils.AnalyticsUtils;
import com.bravazo.mod.utils.DateAndPrefsUtils;
import com.bravazo.mod.utils.GeneralUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that handles the channel messages
 */
public class ReplyInChannelTranscript {

    /* The activity that will start this request */
    public Activity activity;
    /* The message contents */
    public String content;
    /* The button which is pressed */
    public Button chatBtn;
    /* The text to enter user's reply */
    public EditText chatTxt;
    /* The list view and it's adapter */
    public ListView chatListView;
    /**
     * These public fields are read again when the response arrives, not only in send().
     * Reassigning them after send() changes which views the callbacks update.
     */
    public ChatAdapter adapter;
    /* The logged user account id */
    public int accountId;
    /* The community shortname */
    public String communityShortName;
    /* The app id */
    public int appId;
    /* The app type */
    public String type;
    /* The chats */
    public List<Chat> chats = new ArrayList<>();
    private Chat tempChat;
    /** The reply post returned by the server*/
    private Chat replyPost;
    /* Logged user */
    private User loggedUser;
    /** The input method manager instance*/
    private InputMethodManager imm;


    /**
     * Shared by the counting thread and the runnables it posts. Each runnable reads the field when
     * it runs, not when it was posted, so several can apply the same value.
     */
    private int progressStatus = 0;

    /**
     * new Handler() binds to the Looper of the constructing thread. Building this object on the
     * main thread is what lets the posted updates touch views.
     */
    private Handler handler = new Handler();
    private ProgressBar progressBar;
    private static final int PROGRESS = 0x1;

    /**
     * Constructor for this class
     */
    public ReplyInChannelTranscript(Activity activity, int appId, ListView chatListView, ChatAdapter adapter, EditText chatTxt, String content, User loggedUser, String type, List<Chat> chats, Button chatBtn, ProgressBar progressBar) {

        /* Assign reference to activity */
        this.activity = activity;
        /* Assign reference to app id */
        this.appId = appId;
        /* Assign reference to chat adapter */
        this.adapter = adapter;
        /* Chat list view */
        this.chatListView = chatListView;
        /* Assign reference to chat content */
        this.content = content;
        /* Assign reference to text to enter user's reply */
        this.chatTxt = chatTxt;
        /* Assign reference to logged user id */
        this.accountId = loggedUser.getAccountId();
        /* Assign reference to community shortname */
        this.communityShortName = loggedUser.getDefaultCommunityShortName();
        /* Assign the channel type */
        this.type = type;

        /* Assign reference to the button */
        this.chatBtn = chatBtn;
        /* Assign reference to the logged user */
        this.loggedUser = loggedUser;

        // The caller's list is kept by reference, not copied.
        this.chats = chats;

        // Must be non-null. The posted runnables use it without a check, unlike chatBtn.
        this.progressBar = progressBar;

    }


    /**
     * Send channel message to server
     */
    public void send() {
        //Get an instance of the input method manager
        imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        //Build the url
        String sendUrl = Constants.REPLY_TO_CHAT;

        // Read once so the payload, the signing key and the query string all carry the same device
        // id.
        final String deviceId = DateAndPrefsUtils.getStringDataFromPrefs(activity, "deviceId");
        final String token = GeneralUtils.getToken(activity);

        try {
            // Building the paremeters to send back to the server
            JSONObject params = new JSONObject();
            params.put("content", content);
            // "C" rather than the "Q" used by QuestionOperations on the same endpoint.
            params.put("type", "C");
            // The channel type given to the constructor, sent alongside the post type.
            params.put("appType", type);
            params.put("appId", appId);
            params.put("token", token);
            params.put("deviceId", deviceId);
            params.put("timestamp", new Date().getTime());

            String sharedSecurityKey = JWTHelper.sharedKey + deviceId;

            String jwt = JWTHelper.generateJWTString(sharedSecurityKey, params.toString().trim());
            sendUrl += "?deviceId=" + deviceId + "&mobileData=" + jwt.trim();

            // The button is disabled before the request is queued. It is re-enabled either at the
            // end of onResponse or in showError.
            if (chatBtn != null) {
                //Disable the button while a message is being sent
                chatBtn.setEnabled(false);
                chatBtn.setBackground(activity.getResources().getDrawable(R.drawable.ic_send_disabled));
            }

            // Posts 100 updates, taking progressStatus from 1 to 100. The field is never reset, so
            // a second send() on the same instance posts no updates.
            new Thread(new Runnable() {
                public void run() {
                    while (progressStatus < 100) {
                        progressStatus += 1;
                        // Update the progress bar
                        handler.post(new Runnable() {
                            public void run() {
                                progressBar.getProgressDrawable().setColorFilter(
                                        Color.GREEN, PorterDuff.Mode.MULTIPLY);
                                progressBar.setVisibility(View.VISIBLE);

                                progressBar.setProgress(progressStatus);
                            }
                        });
                    }
                }
            }).start();

            //Get the json object returned by the request
            JsonObjectRequest jsObjRequest = new JsonObjectRequest
                    (
                            com.android.volley.Request.Method.GET, sendUrl.trim(), null, new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {

                            // A null response skips all parsing, but the button is still
                            // re-enabled below.
                            if (response != null) {
                                //Parse the json returned by the server
                                try {
                                    String status = RequestHelper.parseResponse(response);

                                    //Check if the message was successfully sent
                                    if (status != null) {
                                        try {
                                            // Here the parsed status is treated as the JSON text
                                            // of the new post. If it is not JSON, the exception
                                            // goes to the catch below, which calls showError.
                                            JSONObject postJson = new JSONObject(status);

                                            Gson gson = new Gson();

                                            //Parse the post object from json
                                            replyPost = gson.fromJson(postJson.toString(), Chat.class);

                                            //Clean the text to enter user's message box
                                            chatTxt.setText("");

                                            if (replyPost != null) {

                                                adapter.notifyDataSetChanged();
                                                // Selects the last row: with 5 rows that is index 4.
                                                // ALWAYS_SCROLL keeps the list pinned to the bottom
                                                // as rows are added later.
                                                chatListView.setSelection(adapter.getCount() - 1);
                                                chatListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

                                            }
                                            //Hide the progress bar
                                            new Thread(new Runnable() {
                                                public void run() {
                                                    handler.post(new Runnable() {
                                                        public void run() {
                                                            progressBar.setVisibility(View.GONE);
                                                        }
                                                    });
                                                }
                                            }).start();
                                            // Recorded only after a non-null status has been
                                            // parsed without an exception.
                                            AnalyticsUtils.dmChat(loggedUser.getAccountId(), loggedUser.getDefaultCommunityShortName());

                                        } catch (Exception e1) {
                                            //There was a problem handling the reply
                                            LogUtils.log("Error sending channel message");

                                            //Show error
                                            showError(chatBtn);
                                        }

                                    } else {
                                        showError(chatBtn);
                                    }

                                } catch (Exception e) {
                                    // Catches failures from parseResponse itself, which the inner
                                    // catch does not reach.
                                    LogUtils.log("Error sending channel message");

                                    //Show error
                                    showError(chatBtn);
                                }
                            }

                            // Runs for every non-error response, including a null one and one
                            // where showError has already re-enabled the button.
                            if (chatBtn != null) {
                                chatBtn.setEnabled(true);
                                chatBtn.setBackground(activity.getResources().getDrawable(R.drawable.ic_send));

                            }


                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    LogUtils.log("Error sending channel message");

                    //Show error
                    showError(chatBtn);
                }
            });

            //Add the request to the queue and start it
            RequestManager.getRequestQueue().add(jsObjRequest);

        } catch (JSONException e) {
            LogUtils.log("Error sending channel message");

            //Show an error
            showError(chatBtn);
        }
    }


    /**
     * Private method to show the error
     * @param chatBtn The chat button
     */
    private void showError(final Button chatBtn) {
        // Hides the progress bar that send() showed.
        progressBar.setVisibility(View.GONE);
        // The Snackbar appears only when there is a button. It is anchored to chatTxt, so chatTxt
        // must be attached to a view hierarchy.
        if (chatBtn != null) {
            chatBtn.setEnabled(true);
            chatBtn.setBackground(activity.getResources().getDrawable(R.drawable.ic_send));

            //Show snack bar
            Snackbar.make(chatTxt, activity.getResources().getString(R.string.error_sending_message), Snackbar.LENGTH_SHORT).show();
        }
    }
}
