/*
 * Signs a logout request, sends it, and on success clears the stored login state and returns to
 * the login screen. The constructor loads the logged user from the database. logout first checks
 * the network, then reads the device id from preferences and the token. It signs both with a
 * timestamp, using the shared key plus the device id, and sends the result as GET query
 * parameters. A parsed reply clears both preference files, the database login, analytics and the
 * Pusher connection before LoginActivity starts; every failure path ends in errorLogout.
 */
package com.bravazo.mod.rest;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.ActivityCompat;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bravazo.android.loadinglibrary.LoadToast;
import com.bravazo.mod.LoginActivity;
import com.bravazo.mod.BravazoApplication;
import com.bravazo.mod.R;
import com.bravazo.mod.main.storage.DatabaseHelper;
import com.bravazo.mod.network.JWTHelper;
import com.bravazo.mod.network.RequestManager;
import com.bravazo.mod.rest.domain.User;
import com.bravazo.mod.utils.AnalyticsUtils;
import com.bravazo.mod.utils.DateAndPrefsUtils;
import com.bravazo.mod.utils.GeneralUtils;
import com.bravazo.mod.utils.NetworkUtils;
import com.bravazo.mod.utils.NotificationsUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class LogoutUser{

    private Activity activity;
    private User loggedUser;
    private LoadToast lt;

    public LogoutUser(Activity activity) {
        this.activity = activity;
        // Loaded once at construction; its account id and default community short name are
        // reported to analytics on successful logout.
        loggedUser =  DatabaseHelper.getLoggedUser(activity);
    }

    public void logout() {
        // When offline, only a dialog is shown: no request is sent and no toast is created, so lt
        // stays null.
        if (NetworkUtils.isNetworkAvailable(activity)) {
            // Read from the "deviceId" key that login saved, so the signing key here matches the
            // one used at login.
            String deviceId = DateAndPrefsUtils.getStringDataFromPrefs(activity, "deviceId");
            String token = GeneralUtils.getToken(activity);

            try {
                JSONObject payload = new JSONObject();
                payload.put("token", token);
                payload.put("deviceId", deviceId);
                payload.put("timestamp", new Date().getTime());

                String sharedSecurityKey = JWTHelper.sharedKey + deviceId;
                String jwtMsg =JWTHelper.generateJWTString(sharedSecurityKey,payload.toString().trim());
                // The signed data and device id are sent as query parameters of a GET, with no
                // request body.
                String url = Constants.LOGOUT + "?deviceId="+deviceId+"&mobileData="+jwtMsg.trim();

                // The toast is created only after signing succeeds, so a JSONException before this
                // point reaches errorLogout with lt still null.
                lt = new LoadToast(activity);
                lt.setText(activity.getString(R.string.logout_msg));
                lt.setTranslationY(400);
                lt.show();

                JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url.trim(), null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response != null) {
                            try {
                                // A null result goes to errorLogout with no state cleared. An
                                // exception partway through the cleanup also goes to errorLogout,
                                // and the steps already done stay done.
                                String result = RequestHelper.parseResponse(response);
                                if (result != null) {

                                    // Get the shared preferences object
                                    SharedPreferences sharedpreferences = activity.getSharedPreferences("BravazoModeratorPrefs", Context.MODE_PRIVATE);
                                    // Get the active account shared preferences object
                                    SharedPreferences activeSharedpreferences = activity.getSharedPreferences("BravazoActiveModeratorPrefs", Context.MODE_PRIVATE);
                                    // Logout
                                    GeneralUtils.logout(sharedpreferences, activeSharedpreferences);

                                    // Logout from the database
                                    DatabaseHelper.logoutUser(activity);

                                    // Register the analytics logout action.
                                    AnalyticsUtils.registerLogout(loggedUser.getAccountId(), loggedUser.getDefaultCommunityShortName());

                                    // Flush the analytics info.
                                    BravazoApplication.flushAnalytics();

                                    PusherHelper.quitPusher();

                                    // Back to the login screen.
                                    ActivityCompat.startActivity(activity, new Intent(activity, LoginActivity.class), null);
                                    // The current activity is finished after starting
                                    // LoginActivity, so Back does not return to the logged-out
                                    // screen.
                                    activity.finish();
                                    lt.success();
                                } else {
                                    errorLogout();
                                }
                            } catch (Exception e) {
                                errorLogout();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        errorLogout();
                    }
                });

                RequestManager.getRequestQueue().add(jsObjRequest);
            } catch (JSONException e) {
                errorLogout();
            }
        } else {
            NotificationsUtils.showDialogWithPlainMessage(activity, activity.getResources().getString(R.string.wops), activity.getResources().getString(R.string.no_network));
        }
    }
    /**
     * Marks the toast as failed when one exists and shows the logout error dialog; stored login
     * state is left as it was.
     */
    private void errorLogout() {

        if(lt!=null){
            lt.error();
        }
            NotificationsUtils.showDialogWithPlainMessage(activity, activity.getResources().getString(R.string.wops),
                    activity.getResources().getString(R.string.err_logout));
    }

}
