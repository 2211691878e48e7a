/*
 * Sends a signed GET request that removes moderator accounts from an app, then updates the chat
 * views and the local subscriber store. The caller passes the app id, the account id string, the
 * logged-in user and the chat views, then calls unassign. unassign builds a JSON payload, signs it
 * as a JWT keyed on the device id, and queues it on the shared Volley queue while a LoadToast
 * shows progress. Only a parsed response of "200" counts as success: it shows a confirmation
 * dialog, swaps the chat views for the join button when all four views are present, and removes
 * subscribers from the local database on a background thread. Other outcomes go through
 * dismissLoadingWithError, which fails the toast and shows an error dialog.
 */
package com.bravazo.mod.rest;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.beardedhen.androidbootstrap.BootstrapButton;
import com.bravazo.android.loadinglibrary.LoadToast;
import com.bravazo.mod.R;
import com.bravazo.mod.main.storage.DatabaseHelper;
import com.bravazo.mod.network.JWTHelper;
import com.bravazo.mod.network.RequestManager;
import com.bravazo.mod.rest.domain.User;
import com.bravazo.mod.utils.DateAndPrefsUtils;
import com.bravazo.mod.utils.GeneralUtils;
import com.bravazo.mod.utils.NotificationsUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class UnSubscribeModeratorsFromApp {

    public Activity activity;
    public int appId;
    public String accountIds;
    public String type;

    /**
     * Created anew by each unassign call and set to null on error, so the success() call after the
     * response branch runs only when no error was reported.
     */
    private LoadToast lt;

    /**
     * chatBtn, groupShortcutBtn and chatTxt come from both constructors; joinBtn only from the
     * longer one.
     */
    private BootstrapButton chatBtn, joinBtn, groupShortcutBtn;
    private EditText chatTxt;

    private User loggedUser;

    /**
     * Used as the app id when a tap on chatBtn subscribes the logged-in user again.
     */
    private int channelId;
    private String channelName;

    /**
     * Leaves joinBtn null, so a successful response shows the dialog and updates the database but
     * does not switch any views.
     */
    public UnSubscribeModeratorsFromApp(Activity activity, int appId, String accountIds, String type, BootstrapButton chatBtn,
                                        EditText chatTxt, User loggedUser, BootstrapButton groupShortcutBtn) {
        super();
        this.activity = activity;
        this.appId = appId;
        this.accountIds = accountIds;
        this.type = type;
        this.chatBtn = chatBtn;
        this.chatTxt = chatTxt;
        this.loggedUser = loggedUser;
        this.groupShortcutBtn = groupShortcutBtn;
    }

    public UnSubscribeModeratorsFromApp(Activity activity, int appId, String accountIds, String type, BootstrapButton chatBtn,
                                        EditText chatTxt, User loggedUser, BootstrapButton groupShortcutBtn, BootstrapButton joinBtn,
                                        int channelId, String channelName) {
        super();
        this.activity = activity;
        this.appId = appId;
        this.accountIds = accountIds;
        this.type = type;
        this.chatBtn = chatBtn;
        this.chatTxt = chatTxt;
        this.loggedUser = loggedUser;
        this.groupShortcutBtn = groupShortcutBtn;
        this.joinBtn = joinBtn;
        this.channelId = channelId;
        this.channelName = channelName;
    }

    public void unassign() {
        // A string with more than one comma-separated id, e.g. "[12, 34]", loses its first and
        // last characters to give "12, 34"; a single id such as "123" is kept unchanged.
        if (accountIds != null && accountIds.split(",").length > 1) {
            accountIds = accountIds.substring(1, accountIds.length()-1).trim();
        }

        String url = Constants.UNSUBSCRIBE_MODERATOR_TO_CHANNEL;
        final String deviceId = DateAndPrefsUtils.getStringDataFromPrefs(activity, "deviceId");
        String token = GeneralUtils.getToken(activity);

        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject();

            // Unlike the subscribe payload, this one carries only appId, with no targetId or
            // targetType.
            jsonObject.put("appId", appId);
            if (accountIds != null) {
                jsonObject.put("accountIds", accountIds.trim());
            }
            jsonObject.put("token", token);
            jsonObject.put("deviceId", deviceId);
            jsonObject.put("timestamp", new Date().getTime());

            // Signed the same way as the subscribe request: the key is JWTHelper.sharedKey
            // followed by the device id.
            String sharedSecurityKey = JWTHelper.sharedKey + deviceId;
            String jwtMsg = JWTHelper.generateJWTString(sharedSecurityKey, jsonObject.toString().trim());

            url += "?" + "deviceId" + "=" + deviceId + "&" + "mobileData" + "=" + jwtMsg.trim();

            lt = new LoadToast(activity);
            lt.setText(activity.getString(R.string.unsubcribe_msg));

            lt.setTranslationY(400);

            lt.show();

            // Request a JSON response from the provided URL.
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url.trim(), null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                try {
                                    String resp = RequestHelper.parseResponse(response);
                                    // Requires the parsed value to be exactly "200"; any other
                                    // value, including null, takes the error path.
                                    if (resp != null && resp.equals("200")) {
                                        NotificationsUtils.showDialogWithPlainMessage(activity, activity.getResources()
                                                .getString(R.string.info), activity.getResources().getString(R.string.mod_unassigned));

                                        // Only the longer constructor sets joinBtn (and the channel
                                        // to rejoin), so the views switch only for it.
                                        if (chatBtn != null && chatTxt != null && groupShortcutBtn != null && joinBtn != null) {
                                            joinBtn.setVisibility(View.VISIBLE);
                                            chatBtn.setVisibility(View.GONE);
                                            chatTxt.setVisibility(View.INVISIBLE);
                                            groupShortcutBtn.setVisibility(View.INVISIBLE);
                                            chatBtn.setBackgroundColor(activity.getResources().getColor(android.R.color.transparent));
                                            // Replaces chatBtn's click handler. The new handler
                                            // shows chatBtn, hides joinBtn, and calls assign with
                                            // channelId as the app id and null accountIds, so that
                                            // subscribe request carries no accountIds field.
                                            chatBtn.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    chatBtn.setVisibility(View.VISIBLE);
                                                    joinBtn.setVisibility(View.GONE);

                                                    SubscribeModeratorsToApp subscribeTask = new SubscribeModeratorsToApp(activity, channelId,
                                                            null, "APPS", loggedUser.getAccountId());
                                                    subscribeTask.assign();
                                                }
                                            });
                                        }

                                        // AsyncTask.execute runs the removal on AsyncTask's
                                        // default serial executor, keeping database writes off the
                                        // response callback thread.
                                        AsyncTask.execute(new Runnable() {
                                            @Override
                                            public void run() {
                                                // With null accountIds only the logged-in user's own
                                                // id is removed; otherwise the listed ids are
                                                // removed, and the logged-in id is passed along as
                                                // well.
                                                if (accountIds == null) {
                                                    DatabaseHelper.removeUserFromAppSubscribers(appId, activity,
                                                            loggedUser.getAccountId());
                                                } else {
                                                    DatabaseHelper.removeUsersFromAppSubscribers(appId, activity, accountIds,
                                                            loggedUser.getAccountId());
                                                }
                                            }
                                        });
                                    } else {
                                        dismissLoadingWithError();
                                    }
                                } catch (JSONException e) {
                                    dismissLoadingWithError();
                                }

                                // After a non-200 value or a parse error, lt is already null here,
                                // so the toast keeps its error state.
                                if (lt != null) {
                                    lt.success();
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    dismissLoadingWithError();
                }
            });

            // Add the request to the RequestQueue.
            RequestManager.getRequestQueue().add(jsObjRequest);
        } catch (JSONException e1) {
            // Reached when building the payload throws, before any request is queued.
            dismissLoadingWithError();
        }
    }

    /**
     * Uses a different dialog title and message from the subscribe flow's error handler.
     */
    private void dismissLoadingWithError() {
        if (lt != null) {
            lt.error();
            lt = null;
        }
        NotificationsUtils.showDialogWithPlainMessage(activity, activity.getResources().getString(R.string.wops), activity.getResources()
                .getString(R.string.error_unassigning_mod));
    }
}
