/*
 * Signs a login request, sends it through Volley, and turns the signed reply into a saved token, a
 * filled-in user and a list of communities. The constructor shows a loading toast at once, and
 * login then queues the request and returns. On a 200 reply the data is unsigned with the same key
 * that signed the request. The token and device id go to preferences, and the account and
 * community arrays fill the static loggedUser and userCommunities. With more than one community
 * the user picks one through chooseCommunity; otherwise proceedWithAuth stores the user and opens
 * MainActivity.
 */
package com.bravazo.mod.rest;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bravazo.android.loadinglibrary.LoadToast;
import com.bravazo.mod.MainActivity;
import com.bravazo.mod.R;
import com.bravazo.mod.logutils.LogUtils;
import com.bravazo.mod.main.storage.DatabaseHelper;
import com.bravazo.mod.network.JWTHelper;
import com.bravazo.mod.network.RequestManager;
import com.bravazo.mod.rest.domain.Community;
import com.bravazo.mod.rest.domain.User;
import com.bravazo.mod.utils.AnalyticsUtils;
import com.bravazo.mod.utils.DateAndPrefsUtils;
import com.bravazo.mod.utils.GeneralUtils;
import com.bravazo.mod.utils.NotificationsUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginUser {


    /**
     * Filled by getCommunitiesData in reply order. communityNames keeps the short names at
     * matching indexes and feeds the spinner, and the confirm button maps a chosen short name back
     * to its Community by scanning this list.
     */
    private List<Community> userCommunities = new ArrayList<Community>();
    private List<String> communityNames = new ArrayList<String>();

    /**
     * Set to true by the spinner listener; chooseCommunity returns its value as it stands when the
     * listeners are installed, not after a later pick.
     */
    private boolean selected = false;

    private Activity activity;
    private LinearLayout loginPanel, communityPanel;

    private String email;
    private String password;
    /**
     * Generated once per instance. The same value is part of the signing key, is sent in the body,
     * unsigns the reply and is saved to preferences, so all four uses must match.
     */
    private String deviceId;
    private String selectedCommunity;
    /**
     * Stays null until a 200 reply carrying a "token" is parsed; proceedWithAuth does nothing
     * while it is null.
     */
    private String token;

    /**
     * Static, so every LoginUser instance shares one account object; getUserAccountData writes
     * into it rather than making a new one.
     */
    private static User loggedUser = new User();
    private LoadToast lt;

    /**
     * The toast is shown here, before login is called, and is later resolved to success or error
     * by the reply handlers.
     */
    public LoginUser(Activity mainActivity, String email, String password, LinearLayout loginPanel, LinearLayout communityPanel) {
        this.activity = mainActivity;
        this.email = email;
        this.password = password;
        this.deviceId = GeneralUtils.generateDeviceId();
        this.loginPanel = loginPanel;
        this.communityPanel = communityPanel;
        lt = new LoadToast(activity);
        lt.setText(activity.getString(R.string.loggin_msg));
        lt.setTranslationY(400);
        lt.show();
    }

    /**
     * Only builds and queues the request; all screen changes happen later in the Volley listeners.
     */
    public void login() {

        JSONObject payload = new JSONObject();
        try {
            payload.put("email", email.toLowerCase());
            payload.put("password", password);
            payload.put("deviceId", deviceId);
            // Millisecond time from Date.getTime, placed inside the signed payload.
            payload.put("timestamp", new Date().getTime());

            // The signing key is the shared key with this device id appended; onResponse rebuilds
            // the same string to unsign the reply.
            String sharedSecurityKey = JWTHelper.sharedKey + deviceId;

            String jwtMsg = JWTHelper.generateJWTString(sharedSecurityKey, payload.toString().trim());
            String url = Constants.LOGIN;
            // The signed payload carries the password, so it goes in the POST body, not the URL.
            JSONObject body = new JSONObject();
            body.put("deviceId", deviceId);
            body.put("mobileData", jwtMsg.trim());

            // deviceId travels twice: in clear in the body and inside the signed mobileData.
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, url.trim(), body, new Response.Listener<JSONObject>() {


                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // Success needs a numeric "code" of 200 in the body. A missing "code"
                        // throws JSONException, which reaches the catch and shows the same error
                        // dialog.
                        if (response != null && response.getInt("code") == 200) {
                            // A null result skips all parsing, so token and the community lists
                            // stay as they were.
                            String result = RequestHelper.parseResponse(response);
                            if (result != null) {
                                //Parsing the response with JWT
                                String data = JWTHelper.parseJWT(JWTHelper.sharedKey + deviceId, result);
                                JSONObject obj = new JSONObject(data);
                                // getString throws when "token" is absent, which routes control to
                                // the error dialog.
                                token = obj.getString("token");

                                SharedPreferences sharedpreferences = activity.getSharedPreferences("BravazoModeratorPrefs", Context.MODE_PRIVATE);

                                DateAndPrefsUtils.saveToPrefs(activity, sharedpreferences, token, "token");
                                // Saved under the key "deviceId", the same key LogoutUser reads,
                                // so logout can rebuild the signing key.
                                DateAndPrefsUtils.saveToPrefs(activity, sharedpreferences, deviceId, "deviceId");

                                JSONObject accountObj = obj.getJSONObject("account");
                                loggedUser = getUserAccountData(accountObj);

                                JSONArray communityArray = obj.getJSONArray("communities");

                                getCommunitiesData(communityArray);
                                // The size test alone decides the path. For example, 3 communities
                                // show the picker, 1 is picked automatically, and 0 falls through
                                // to the check after this block.
                                if (!userCommunities.isEmpty() && userCommunities.size() > 1) {
                                    //show the panel to choose the community
                                    loginPanel.setVisibility(View.GONE);
                                    communityPanel.setVisibility(View.VISIBLE);
                                    chooseCommunity(activity);
                                    // Fullscreen is switched on only for the picker path.
                                    activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                                } else if (!userCommunities.isEmpty()) {
                                    //just select the first community as default
                                    loggedUser.setDefaultCommunityId(userCommunities.get(0).getCommunityId());
                                    loggedUser.setDefaultCommunityShortName(userCommunities.get(0).getShortName());
                                    // With a single community it becomes the default, and the app
                                    // moves on without asking.
                                    proceedWithAuth(loggedUser, token);
                                }

                                // Register login analytics event.
                                AnalyticsUtils.registerLogin(loggedUser);
                                // The success toast also appears on the picker path, before the
                                // user has chosen.
                                lt.success();

                            }
                        } else {
                            NotificationsUtils.showDialogWithPlainMessage(activity, activity.getResources().getString(R.string.wops), activity.getResources().getString(R.string.err_login));
                            lt.error();
                        }
                        // Runs after both 200 and non-200 replies. With no communities it calls
                        // proceedWithAuth, which acts only when a token was set. For example, a
                        // 200 reply with an empty "communities" array saves the user and opens
                        // MainActivity with no default community, while a non-200 reply leaves
                        // token null and nothing happens.
                        if (userCommunities.isEmpty()) {
                            proceedWithAuth(loggedUser, token);
                        }

                    } catch (JSONException e) {
                        NotificationsUtils.showDialogWithPlainMessage(activity, activity.getResources().getString(R.string.wops), activity.getResources().getString(R.string.err_login));
                        lt.error();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("PUBBLEMOD", error.toString());
                    NotificationsUtils.showDialogWithPlainMessage(activity, activity.getResources().getString(R.string.wops), activity.getResources().getString(R.string.err_login));
                    lt.error();
                }
            });
            RequestManager.getRequestQueue().add(jsObjRequest);
        } catch (JSONException e) {
        }
    }

    /**
     * Reads every key as required: a missing "avatar", "bio", "id", "name" or "shortName" throws
     * JSONException and ends the loop. Items added before that point stay in both lists. Each call
     * appends to the lists without clearing them.
     */
    public void getCommunitiesData(JSONArray dataArray) throws JSONException {

        for (int i = 0; i < dataArray.length(); i++) {
            JSONObject communityObj = dataArray.getJSONObject(i);
            if (communityObj != null) {

                String avatar = communityObj.getString("avatar");
                String bio = communityObj.getString("bio");
                int communityId = communityObj.getInt("id");
                String name = communityObj.getString("name");
                String shortName = communityObj.getString("shortName");

                Community community = new Community();
                community.setCommunityId(communityId);
                community.setName(name);
                community.setShortName(shortName);
                community.setBio(bio);
                community.setAvatar(avatar);
                userCommunities.add(community);
                communityNames.add(shortName);
            }
        }
        // Passes the userCommunities list itself to the user.
        loggedUser.setCommunities(userCommunities);
    }

    /**
     * Acts only with a non-null token and user. It saves the communities, turns on four
     * notification settings, stores the user, sets the "after_login" flag to 1, then starts
     * MainActivity. All storing happens before the activity switch.
     */
    private void proceedWithAuth(User loggedUser, String token) {
        if (token != null && loggedUser != null) {

            //saving the communities so we can refresh top panels
            DatabaseHelper.saveCommunities(userCommunities, activity);

            if (loggedUser != null) {
                //enable notification sound, vibrate and allow notifaications at all times
                loggedUser.setSystemNotificationAllowed(true);
                loggedUser.setNotificationAllDayAllowed(true);
                loggedUser.setNotificationSound(true);
                loggedUser.setNotificationVibrate(true);

                //Save the user object
                DatabaseHelper.newUser(loggedUser);

                //Mark that a login has just happened
                DateAndPrefsUtils.saveIntToPrefs(activity, "after_login", 1);

                // Finishing the login activity takes it off the back stack, so Back from
                // MainActivity does not return to it.
                activity.startActivity(new Intent(activity, MainActivity.class));
                activity.finish();
            }
        }
    }

    /**
     * Fills the static loggedUser and returns it, even for null input. Any exception, such as a
     * missing key or a wrong type, is logged, and fields set before the failure keep their new
     * values while later ones keep their old ones.
     */
    private User getUserAccountData(JSONObject userObj) {

        if (userObj != null) {
            try {
                String userAvatar = userObj.getString("avatar");
                if (userAvatar != null) {
                    String avatar = GeneralUtils.getUserAvatar(userAvatar, null);
                    loggedUser.setAvatar(avatar);
                } else {
                    loggedUser.setAvatar("");
                }

                // The "alias" value is stored both as name and as alias, and the account id is set
                // twice from the same "id".
                loggedUser.setName(userObj.getString("alias"));
                loggedUser.setAccountId(userObj.getInt("id"));
                loggedUser.setEmail(userObj.getString("email"));
                loggedUser.setIp(userObj.getString("ip"));
                loggedUser.setBio(userObj.getString("bio"));
                loggedUser.setAccountId(userObj.getInt("id"));
                loggedUser.setAlias(userObj.getString("alias"));
                loggedUser.setShortName(userObj.getString("shortName"));

            } catch (Exception e) {
                LogUtils.log(e.getMessage());
            }
        }
        return loggedUser;
    }

    /**
     * Binds the spinner to communityNames and wires the confirm button; the real choice is made
     * later in the click handler.
     */
    public boolean chooseCommunity(final Activity activity) {

        TextView descriptionTxt = (TextView) communityPanel.findViewById(R.id.channelDescriptionTxt);
        GeneralUtils.overrideFonts(activity, descriptionTxt, true);

        final Spinner communitySpinner = (Spinner) communityPanel.findViewById(R.id.communitySpinner);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(activity, R.layout.community_spinner_item, communityNames);
        // Drop down layout style
        dataAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        communitySpinner.setAdapter(dataAdapter);

        communitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Stores the displayed short name, not an id; the button handler maps it back to a
                // Community.
                selectedCommunity = parent.getItemAtPosition(position).toString();
                selected = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

        Button selectedCommunityBtn = (Button) communityPanel.findViewById(R.id.selectedCommunityBtn);
        selectedCommunityBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Until the spinner reports an item, pressing the button only shows the "choose
                // community" toast.
                if (selectedCommunity != null) {
                    for (Community comm : userCommunities) {
                        // The first community with a matching short name wins, so with duplicate
                        // short names the earlier entry is used. If none matches, the defaults
                        // stay unchanged and proceedWithAuth still runs.
                        if (comm.getShortName().equals(selectedCommunity)) {
                            loggedUser.setDefaultCommunityId(comm.getCommunityId());
                            loggedUser.setDefaultCommunityShortName(comm.getShortName());
                            break;
                        }
                    }
                    proceedWithAuth(loggedUser, token);
                } else {
                    Toast.makeText(activity, activity.getResources().getString(R.string.choose_community), Toast.LENGTH_LONG).show();
                }
            }
        });

        return selected;
    }

}
