/*
 * Reactivates an archived channel on the server and, on success, updates local state and the chat
 * input views. openConversation signs a payload of token, device id, timestamp and app id into a
 * JWT, sends it in the query string of a GET request, and shows a LoadToast while waiting. When
 * the reply status is "200", it marks the channel active in the database and posts a
 * RefreshLeftMenuEvent for the apps list. It then re-enables the input views passed to the
 * constructor, but only if all three are non-null. Any other outcome marks the toast as failed,
 * and only a non-200 status also shows a dialog.
 */
package com.bravazo.mod.rest;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bravazo.android.loadinglibrary.LoadToast;
import com.bravazo.mod.R;
import com.bravazo.mod.main.events.RefreshLeftMenuEvent;
import com.bravazo.mod.main.storage.DatabaseHelper;
import com.bravazo.mod.network.JWTHelper;
import com.bravazo.mod.network.RequestManager;
import com.bravazo.mod.utils.NotificationsUtils;

import de.greenrobot.event.EventBus;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ChannelOperations {

    /**
     * Looked up once in the constructor; openConversation uses its own appId parameter, which
     * hides this field.
     */
    private int appId;
    private Activity activity;
    private String token;
    private String deviceId;
    private EditText chatTxt;
    private Button chatBtn;
    private Button shortcutBtn;

    /**
     * The three views may be null; in that case a successful call changes only the server and
     * database state.
     */
    public ChannelOperations(Activity activity, String token, String deviceId, EditText chatTxt,
                             Button chatBtn, Button shortcutBtn) {
        this.activity = activity;
        this.token = token;
        this.deviceId = deviceId;
        this.chatBtn = chatBtn;
        this.chatTxt = chatTxt;
        this.shortcutBtn = shortcutBtn;
        this.appId = DatabaseHelper.getContactAppId(this.activity);
    }

    public void openConversation(final int appId) {
        String url = Constants.OPEN_CHANNEL;
        JSONObject payload = new JSONObject();
        try {
            payload.put(Constants.TOKEN, token);
            payload.put(Constants.DEVICEID, deviceId);
            payload.put("timestamp", new Date().getTime());
            // The app id goes into the payload as a string, not a number.
            payload.put("appId", String.valueOf(appId));

            String sharedSecurityKey = JWTHelper.sharedKey + deviceId;
            String jwtMsg = JWTHelper.generateJWTString(sharedSecurityKey, payload.toString().trim());
            url = url + "?deviceId=" + deviceId + "&mobileData=" + jwtMsg.trim();

            // A new final toast is made on each call so the anonymous listeners can finish it.
            final LoadToast lt = new LoadToast(activity);
            lt.setText(activity.getString(R.string.dearchiving));
            lt.setTranslationY(400);
            lt.show();

            JsonObjectRequest jsObjRequest = new JsonObjectRequest
                    (Request.Method.GET, url.trim(), null, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                try {
                                    String result = RequestHelper.parseResponse(response);
                                    // Success needs a status equal to "200", ignoring case; a null
                                    // or any other result shows the dearchive error dialog.
                                    if (result != null && result.equalsIgnoreCase(Constants.STATUS_200)) {
                                        // The database flag is updated before the refresh event is
                                        // posted.
                                        DatabaseHelper.updateActiveStatusOfChannel(appId, activity, true);
                                        //Refresh menu after app is activated
                                        EventBus.getDefault().post(new RefreshLeftMenuEvent(activity, Constants.LISTVIEW_APPS));
                                        if (chatTxt != null
                                                && chatBtn != null
                                                && shortcutBtn != null) {
                                            //Activate ui input
                                            chatTxt.setEnabled(true);
                                            chatTxt.setVisibility(View.VISIBLE);
                                            // Clears any text left in the field and restores the
                                            // normal text colour and hint, replacing the
                                            // archived-state look.
                                            chatTxt.setText("");
                                            chatTxt.setTextColor(activity.getResources().getColor(R.color.chat_black));
                                            chatTxt.setHint(activity.getResources().getString(R.string.send_message));
                                            chatBtn.setVisibility(View.VISIBLE);
                                            shortcutBtn.setVisibility(View.VISIBLE);
                                        }
                                        lt.success();
                                    } else {
                                        NotificationsUtils.showDialogWithPlainMessage(activity,
                                                activity.getResources().getString(R.string.wops),
                                                activity.getResources().getString(R.string.err_channel_dearchived));
                                        lt.error();
                                    }
                                } catch (JSONException e1) { lt.error(); }
                            } else {
                                lt.error();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            lt.error();
                        }
                    });
            // The request runs asynchronously. A JSONException while building the payload is
            // swallowed by the empty catch before the toast exists, so nothing is shown and
            // nothing is queued.
            RequestManager.getRequestQueue().add(jsObjRequest);
        } catch (JSONException e) { }
    }

}
