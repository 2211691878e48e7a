/*
 * Asks the server to assign the selected ids to one conversation, using a single signed GET
 * request. execute builds a JSON payload with the device id, token, timestamp and conversation id,
 * signs it into a JWT with the shared key plus the device id, and appends it to the query string.
 * A LoadToast shows progress while the request runs. The Volley callbacks either show a success
 * dialog or go through dismissLoadingWithError, which shares the toast field with execute.
 * isChannel decides whether the ids are sent as appIds or as accountIds.
 */
package com.bravazo.mod.rest;

import android.app.Activity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bravazo.android.loadinglibrary.LoadToast;
import com.bravazo.mod.R;
import com.bravazo.mod.network.JWTHelper;
import com.bravazo.mod.network.RequestManager;
import com.bravazo.mod.utils.DateAndPrefsUtils;
import com.bravazo.mod.utils.GeneralUtils;
import com.bravazo.mod.utils.NotificationsUtils;

import java.util.Date;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AssignModeratorToQuestionTask {

    private Activity activity;
    /**
     * Joined with commas in the set's iteration order, for example {3, 7} becomes "3,7".
     */
    private Set<Integer> selectedItems;
    private String conversationId;
    private boolean isChannel;
    /**
     * Created in execute and set to null by dismissLoadingWithError, so a second error path does
     * not call error on the same toast.
     */
    private LoadToast lt;
    private int assigneeId = 0;

    public AssignModeratorToQuestionTask(Activity activity, Set<Integer> selectedItems, String conversationId, boolean isChannel){
        this.activity = activity;
        this.selectedItems = selectedItems;
        this.conversationId = conversationId;
        this.isChannel = isChannel;
    }

    public void execute() {
        String url = Constants.ASSIGN_MODERATOR;
        String deviceId = DateAndPrefsUtils.getStringDataFromPrefs(activity, Constants.DEVICEID);
        String token = GeneralUtils.getToken(activity);
        JSONObject payload = new JSONObject();
        try {
            payload.put("deviceId", deviceId);
            payload.put("token", token);
            payload.put("timestamp", new Date().getTime());
            payload.put("conversationId", conversationId);
            // The list that is not used is still sent, as an empty string, so the payload always
            // carries both appIds and accountIds.
            if (isChannel){
                payload.put("appIds", StringUtils.join(selectedItems, ","));
                payload.put("accountIds", "");
            } else {
                payload.put("appIds", "");
                payload.put("accountIds", StringUtils.join(selectedItems, ","));
            }

            // The signing key is the static shared key followed by the device id, and the same
            // device id is also sent as plain text in the query string.
            String sharedSecurityKey = JWTHelper.sharedKey + deviceId;
            String jwtMsg = JWTHelper.generateJWTString(sharedSecurityKey, payload.toString().trim());
            // The signed payload travels in the mobileData query parameter, and both values are
            // appended directly to the endpoint.
            url = url + "?deviceId=" + deviceId + "&mobileData=" + jwtMsg.trim();

            lt = new LoadToast(activity);
            lt.setText(activity.getString(R.string.assign_mod));
            lt.setTranslationY(400);
            lt.show();

            JsonObjectRequest jsObjRequest = new JsonObjectRequest
                    (Request.Method.GET, url.trim(), null, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                try {
                                    // Any non-null result from RequestHelper counts as success
                                    // here; no status value is compared.
                                    String result = RequestHelper.parseResponse(response);
                                    if (result != null) {
                                        // The success dialog is posted through runOnUiThread, and
                                        // the toast is marked successful right after posting it.
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                NotificationsUtils.showDialogWithPlainMessage(activity,
                                                        activity.getResources().getString(R.string.info),
                                                        activity.getResources().getString(R.string.mod_assigned));
                                            }
                                        });
                                        lt.success();
                                    } else {
                                        dismissLoadingWithError();
                                    }
                                } catch (JSONException e1) {
                                    dismissLoadingWithError();
                                }
                            } else {
                                dismissLoadingWithError();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // On a network error the user gets this dialog and then the generic
                            // one from dismissLoadingWithError, so two dialogs are shown.
                            NotificationsUtils.showDialogWithPlainMessageNoAction(activity,
                                    activity.getResources().getString(R.string.info),
                                    activity.getResources().getString(R.string.err_mod_assigned));
                            dismissLoadingWithError();
                        }
                    });
            // Queued on the shared request queue; execute returns before any response arrives.
            RequestManager.getRequestQueue().add(jsObjRequest);
        } catch (JSONException e) {
            // A JSONException while filling the payload happens before the toast is created, so it
            // is only printed and no request is queued.
            e.printStackTrace();
        }
    }

    /**
     * Marks the toast as failed once and clears it, but always shows the generic assignment error
     * dialog, even when the toast is already gone.
     */
    private void dismissLoadingWithError(){
        if (lt != null){
            lt.error();
            lt = null;
        }
        NotificationsUtils.showDialogWithPlainMessage(activity,
                activity.getResources().getString(R.string.info),
                activity.getResources().getString(R.string.error_assigining_mods));

    }

}
