/*
 * Sends one direct message to the server and updates whichever screen started it. One constructor
 * serves a chat screen with a list, an adapter and a send button. The other serves an invite form
 * with a text field, a button and a status label, and takes the community from the user. send()
 * signs the message payload into a JWT and issues a GET through the shared Volley queue. On
 * success it builds a local Chat from the reply and refreshes the UI parts that were supplied,
 * leaving the others null and skipped.
 */
package com.bravazo.mod.rest;

import android.app.Activity;
import android.content.Context;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.beardedhen.androidbootstrap.BootstrapButton;
import com.google.gson.Gson;
import com.bravazo.mod.R;
import com.bravazo.mod.adapter.ChatAdapter;
import com.bravazo.mod.logutils.LogUtils;
import com.bravazo.mod.main.storage.DatabaseHelper;
import com.bravazo.mod.network.JWTHelper;
import com.bravazo.mod.network.RequestManager;
import com.bravazo.mod.rest.domain.Chat;
import com.bravazo.mod.rest.domain.Moderator;
import com.bravazo.mod.rest.domain.User;
import com.bravazo.mod.utils.AnalyticsUtils;
import com.bravazo.mod.utils.DateAndPrefsUtils;
import com.bravazo.mod.utils.GeneralUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DirectMessageTranscript {
    private Activity activity;
    private String content;
    private int appId;
    private int communityId;
    private String shortName;
    public ChatAdapter adapter;
    private EditText chatTxt;
    private ListView chatListView;
    private String type;
    /**
     * Starts as an empty list; only the chat-screen constructor replaces it with the caller's
     * list, which send() then changes in place.
     */
    private List<Chat> directMessages = new ArrayList<>();
    private User loggedUser;
    /**
     * Overwritten by the parsed server reply on each successful send.
     */
    private Chat replyChat = new Chat();
    private BootstrapButton inviteBtn;
    private EditText sendTxt;
    private TextView sentMsgTxt;
    private Button chatBtn;
    private InputMethodManager imm;
    /**
     * True when the conversation has no server-side app id yet; the payload then leaves out appId,
     * and the reply's id is written back through DatabaseHelper.
     */
    private boolean unsaved = false;

    public DirectMessageTranscript(Activity activity, int appId, ListView chatListView, ChatAdapter adapter,
                                   EditText chatTxt, int cId,
                                   String content, User loggedUser, String shortName, String appType,
                                   List<Chat> directMessages, boolean unsaved, Button chatBtn) {
        this.activity = activity;
        this.appId = appId;
        this.adapter = adapter;
        this.chatListView = chatListView;
        this.content = content;
        this.chatTxt = chatTxt;
        this.shortName = shortName;
        this.communityId = cId;
        this.type = appType;
        this.loggedUser = loggedUser;
        this.directMessages = directMessages;
        this.unsaved = unsaved;
        this.chatBtn = chatBtn;
    }

    /**
     * Leaves directMessages empty and unsaved false, so a reply never touches a list or adapter.
     * The chat button stays null, so showError does nothing either.
     */
    public DirectMessageTranscript(Activity activity, int appId, String content, User loggedUser, String shortName,
                                   String type, BootstrapButton inviteBtn, EditText sendTxt, TextView msgSentTxt) {
        this.activity = activity;
        this.appId = appId;
        this.content = content;
        this.shortName = shortName;
        this.communityId = loggedUser.getDefaultCommunityId();
        this.type = type;
        this.loggedUser = loggedUser;
        this.inviteBtn = inviteBtn;
        this.sendTxt = sendTxt;
        this.sentMsgTxt = msgSentTxt;
    }


    public void send() {
        // Fetched here so the response callback can hide the keyboard later.
        imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        String url = Constants.SEND_DIRECT_MESSAGE;
        final String deviceId = DateAndPrefsUtils.getStringDataFromPrefs(activity, "deviceId");
        String token = GeneralUtils.getToken(activity);

        try {
            JSONObject mData = new JSONObject();
            mData.put("token", token);
            mData.put("deviceId", deviceId);
            mData.put("appType", type);
            mData.put("communityId", communityId);
            //appId
            if (!unsaved) {
                mData.put("appId", appId);
            }

            mData.put("appShortName", shortName);
            // The type field is the literal "C"; the app type goes separately under appType.
            mData.put("type", "C");
            mData.put("content", content);
            mData.put("timestamp", new Date().getTime());

            String sharedSecurityKey = JWTHelper.sharedKey + deviceId;
            String jwtMsg = JWTHelper.generateJWTString(sharedSecurityKey, mData.toString().trim());

            url = url + "?deviceId=" + deviceId + "&mobileData=" + jwtMsg.trim();
            // The send button is disabled while the request is in flight. It is re-enabled after a
            // non-null response, or through showError on a failure.
            if (chatBtn != null) {
                chatBtn.setEnabled(false);
                chatBtn.setBackground(activity.getResources().getDrawable(R.drawable.ic_send_disabled));
            }

            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url.trim(), null, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        try {
                            String responseString = RequestHelper.parseResponse(response);
                            if (responseString != null) {
                                Gson gson = new Gson();
                                // The id and other server fields come from the reply. Content,
                                // creation time and author are then set locally from what was sent
                                // and from the signed-in user.
                                replyChat = gson.fromJson(responseString, Chat.class);
                                replyChat.setContent(content);
                                replyChat.setDateCreated(new Date().getTime());
                                replyChat.setAuthor(new Moderator(loggedUser.getAccountId(), loggedUser.getName(), loggedUser.getAvatar()));
                                if (chatTxt != null) {
                                    chatTxt.setText("");
                                }
                                // For an unsaved conversation, the new message id is passed with
                                // appId to DatabaseHelper.updateDirectApp, and the message is put
                                // first in the list.
                                if (unsaved) {
                                    DatabaseHelper.updateDirectApp(appId, replyChat.getId());
                                    directMessages.add(0, replyChat);
                                }
                                if (!directMessages.isEmpty()) {
                                    // A new adapter is built over the same list rather than
                                    // updating the old one, and the public adapter field now
                                    // points to it.
                                    adapter = new ChatAdapter(activity, directMessages, appId, chatListView);
                                    adapter.notifyDataSetChanged();
                                    // Selects the last row, for example row 4 when there are 5
                                    // messages; always-scroll mode keeps later additions in view.
                                    chatListView.setSelection(adapter.getCount() - 1);
                                    chatListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                                }
                                // Invite-form case: the input and button are hidden and replaced
                                // by a green confirmation label.
                                if (sendTxt != null && inviteBtn != null) {
                                    sendTxt.setVisibility(View.GONE);
                                    inviteBtn.setVisibility(View.GONE);
                                    sentMsgTxt.setText("Message sent!");
                                    sentMsgTxt.setTextColor(activity.getResources().getColor(R.color.green));
                                    sentMsgTxt.setVisibility(View.VISIBLE);
                                }

                                if (sendTxt != null && sentMsgTxt != null && imm != null) {
                                    imm.hideSoftInputFromWindow(sentMsgTxt.getWindowToken(), 0);
                                    imm.hideSoftInputFromWindow(sendTxt.getWindowToken(), 0);
                                }
                                AnalyticsUtils.dmChat(loggedUser.getAccountId(),
                                        loggedUser.getDefaultCommunityShortName());

                            }
                            // Runs whether or not the reply parsed to a string.
                            if (chatBtn != null) {
                                chatBtn.setEnabled(true);
                                chatBtn.setBackground(activity.getResources().getDrawable(R.drawable.ic_send));
                            }
                        } catch (Exception e) {
                            LogUtils.log("Error sending DM." + e.getMessage());
                            // Any exception while handling the reply, including one from Gson,
                            // gets the same recovery as a network error.
                            showError(chatBtn);
                        }
                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    LogUtils.log("Error sending DM message");
                    showError(chatBtn);
                }
            });

            RequestManager.getRequestQueue().add(jsObjRequest);
        } catch (JSONException e) {
            showError(chatBtn);
            LogUtils.log("Error sending DM." + e.getMessage());
        }
    }

    /**
     * Restores the send button and shows a snackbar anchored on the chat list. With no button, as
     * in the invite form, it shows nothing.
     */
    private void showError(Button chatBtn) {
        if (chatBtn != null) {
            chatBtn.setEnabled(true);
            chatBtn.setBackground(activity.getResources().getDrawable(R.drawable.ic_send));
            Snackbar.make(chatListView, activity.getResources().getString(R.string.error_sending_message), Snackbar.LENGTH_SHORT).show();
        }
    }

}
