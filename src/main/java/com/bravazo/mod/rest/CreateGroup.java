/*
 * Creates a new channel in a community with one signed GET request. create builds the payload,
 * composeUrl signs it into a JWT with the shared key plus the device id, and initLoading shows a
 * LoadToast. The Volley listener then handles the reply. On status "200" it reads the new
 * objectId, then updateLocalData subscribes the logged-in user locally and posts a menu refresh,
 * analytics are reported, and the toast is marked successful. The toast field lt is shared by
 * these steps and cleared by dismissLoadingWithError.
 */
package com.bravazo.mod.rest;

import android.app.Activity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bravazo.android.loadinglibrary.LoadToast;
import com.bravazo.mod.R;
import com.bravazo.mod.logutils.LogUtils;
import com.bravazo.mod.main.events.RefreshLeftMenuEvent;
import com.bravazo.mod.main.storage.DatabaseHelper;
import com.bravazo.mod.network.JWTHelper;
import com.bravazo.mod.network.RequestManager;
import com.bravazo.mod.utils.AnalyticsUtils;
import com.bravazo.mod.utils.DateAndPrefsUtils;
import com.bravazo.mod.utils.GeneralUtils;
import com.bravazo.mod.utils.NotificationsUtils;

import de.greenrobot.event.EventBus;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateGroup {

    private int communityId;
    private String name;
    /**
     * Used only for the analytics report after a successful creation, as is accountId.
     */
    private String communityShortname;
    private Activity activity;
    private int accountId;
    private LoadToast lt;

    public CreateGroup(Activity activity, int communityId, String name, int accountId, String communityShortName) {
        this.activity = activity;
        this.communityId = communityId;
        this.name = name;
        this.accountId = accountId;
        this.communityShortname = communityShortName;
    }

    /**
     * The payload's "open" field is the negation of the open argument, so passing true sends
     * open=false.
     */
    public void create(boolean open, final int loggedUserId) {
        String url = Constants.CREATE_GROUP;
        String deviceId = DateAndPrefsUtils.getStringDataFromPrefs(activity, Constants.DEVICEID);
        String token = GeneralUtils.getToken(activity);
        JSONObject payload = new JSONObject();
        try {
            payload.put(Constants.TOKEN, token);
            payload.put("communityId", communityId);
            payload.put("name", name);
            payload.put("open", !open);
            payload.put(Constants.DEVICEID, deviceId);
            payload.put("timestamp", new Date().getTime());

            // If signing fails, composeUrl returns the bare endpoint, and the request is still
            // sent without any query string.
            url = composeUrl(url, deviceId, payload.toString().trim());


            // The toast is shown before the request is queued, so both listeners can find it in
            // lt.
            initLoading();
            JsonObjectRequest jsObjRequest = new JsonObjectRequest
                    (Request.Method.GET, url.trim(), null, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                try {
                                    String result = RequestHelper.parseResponse(response);

                                    if (result != null && result.equals(Constants.STATUS_200)){
                                        // A missing objectId makes getInt throw before any local
                                        // change; the catch below then fails the toast and shows
                                        // the new-channel error.
                                        int appId = response.getInt("objectId");
                                        updateLocalData(appId, loggedUserId);

                                        //Report
                                        AnalyticsUtils.createNewChannel(accountId, communityShortname);

                                        if (lt != null){
                                            lt.success();
                                        }

                                    } else {
                                        // Any status other than exactly "200" shows the
                                        // error_double_new_channel message through
                                        // DateAndPrefsUtils, and the toast is left as it is.
                                        DateAndPrefsUtils.showDialogWithPlainMessage(activity,
                                                activity.getResources().getString(R.string.wops),
                                                activity.getResources().getString(R.string.error_double_new_channel));
                                    }
                                }catch (Exception e1){
                                    dismissLoadingWithError();
                                    NotificationsUtils.showDialogWithPlainMessage(activity,
                                            activity.getResources().getString(R.string.wops),
                                            activity.getResources().getString(R.string.error_new_channel));
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A network error only marks the toast as failed, with no dialog.
                            dismissLoadingWithError();
                        }
                    });
            RequestManager.getRequestQueue().add(jsObjRequest);
        } catch (JSONException e) {
            dismissLoadingWithError();
            e.printStackTrace();
        }
    }

    /**
     * Builds a new toast on each call and replaces any earlier reference in lt.
     */
    private void initLoading(){
        lt = new LoadToast(activity);
        lt.setText(activity.getString(R.string.create_channel));
        lt.setTranslationY(400);
        lt.show();
    }

    /**
     * Sets lt to null after error, and the success path checks for null before calling success.
     */
    private void dismissLoadingWithError(){
        if (lt != null){
            lt.error();
            lt = null;
        }
    }

    /**
     * Catches any exception from signing and returns the url unchanged, for example CREATE_GROUP
     * with no query string.
     */
    private String composeUrl(String url, String deviceId, String payload){
        try {
            String sharedSecurityKey = JWTHelper.sharedKey + deviceId;
            String jwtMsg = JWTHelper.generateJWTString(sharedSecurityKey, payload);
            url = url + "?deviceId=" + deviceId + "&mobileData=" + jwtMsg.trim();
        } catch (Exception e){
            LogUtils.log("Error composing URL for creating a new channel.");
        }
        return url;
    }

    private void updateLocalData(int appId, int loggedUserId){
        try {
            // Passes null as the third argument. If this call throws, the refresh event is not
            // posted, and the catch logs an empty message.
            DatabaseHelper.updateAppSubscribers(appId, activity, null, loggedUserId);
            EventBus.getDefault().post(new RefreshLeftMenuEvent(activity, Constants.LISTVIEW_APPS));
        } catch (Exception e) { LogUtils.log("");}
    }

}
