/*
 * onCreate reads the avatar URL, user id, app id and app name from the extras and binds the views.
 * It registers this activity as the listener for both buttons, then sets the avatar and title. If
 * appId is positive, it also looks up the stored DM channel for that app to show the online or
 * offline status. onClick sends the typed text through a DirectMessageTranscript built from the
 * direct app shared by the shown user and the logged-in user. When the text is empty nothing is
 * sent, and a dialog reports a missing network or any failure during sending.
 */
package com.bravazo.mod;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.bravazo.mod.customviews.CircleImageView;
import com.bravazo.mod.rest.Constants;
import com.bravazo.mod.main.storage.DatabaseHelper;
import com.bravazo.mod.network.ImageCacheManager;
import com.bravazo.mod.rest.DirectMessageTranscript;
import com.bravazo.mod.rest.domain.DirectApp;
import com.bravazo.mod.rest.domain.User;
import com.bravazo.mod.utils.GeneralUtils;
import com.bravazo.mod.utils.NetworkUtils;
import com.bravazo.mod.utils.NotificationsUtils;

/**
 * Shows another user's avatar, the app name and online state, and sends that user a direct message
 * from the send button; the invite button offers that user a channel (InviteToChannelActivity).
 */
public class DisplayUserActivity extends Activity implements View.OnClickListener {

    private String avatarUrl;
    private CircleImageView icon;
    private BootstrapButton sendMsg;
    private EditText sendTxt;
    private TextView msgSentTxt;
    private TextView title;
    private TextView status;
    private int userId;
    private int appId;
    private String appName;
    /**
     * Set only when appId is positive and a stored channel exists; it is used only for the status
     * label.
     */
    private DirectApp currentDirectApp;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.user_display);

        // Without extras, userId and appId stay 0 and the strings stay null.
        android.os.Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            avatarUrl = bundle.getString("avatarUrl");
            userId = bundle.getInt("userId");
            appId = bundle.getInt("appId");
            appName = bundle.getString("appName");

        }

        icon = (CircleImageView) findViewById(R.id.user_icon);
        sendTxt = (EditText) findViewById(R.id.messageTxt);
        sendMsg = (BootstrapButton) findViewById(R.id.sendBtn);

        msgSentTxt = (TextView) findViewById(R.id.msgSentTxt);
        title = (TextView) findViewById(R.id.title);
        status = (TextView) findViewById(R.id.status);

        sendMsg.setOnClickListener(DisplayUserActivity.this);
        View inviteBtn = findViewById(R.id.inviteToChannelBtn);
        // The invite button is made visible here, and both buttons route to this activity's
        // onClick, which dispatches on the view id.
        inviteBtn.setVisibility(View.VISIBLE);
        inviteBtn.setOnClickListener(DisplayUserActivity.this);
        setAvatar(avatarUrl);
        // A null app name shows an empty title.
        title.setText(appName != null ? appName : "");

        // When appId is 0, the lookup is skipped and the status keeps its layout text.
        if (appId > 0) {
            currentDirectApp = DatabaseHelper.getDMChannel(this, appId);
            if (currentDirectApp != null) {
                status.setText(currentDirectApp.getOnline() ? getResources().getString(R.string.online) : getResources().getString(R.string.offline));
            }
        }
    }

    private void setAvatar(String value) {
        // Requests the avatar at size "100"; a null result selects the fallback image below.
        String avatar = GeneralUtils.getUserAvatar(value, "100");
        if (avatar != null) {
            icon.setImageUrl(avatar, ImageCacheManager.getInstance().getImageLoader());
        }
        else {
            // Fall back to the default avatar image
            icon.setImageUrl(Constants.MEDIA_URL + "/2015/06/10/19ca0537de3ea12344e43abf765df559.png?"+100, ImageCacheManager.getInstance().getImageLoader());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sendBtn:
                // The length check uses the untrimmed text; for example, "  " passes here and is
                // sent as an empty string after trim.
                if (sendTxt.getText().toString().length()>0) {

                    if(NetworkUtils.isNetworkAvailable(DisplayUserActivity.this)) {
                        try {
                            User loggedUser = DatabaseHelper.getLoggedUser(getApplicationContext());
                            // The direct app is found by the shown user's id and the logged-in
                            // user's account id. A null user or app throws inside this try and
                            // leads to the error dialog.
                            DirectApp dmApp = DatabaseHelper.getDirectAppByUserId(DisplayUserActivity.this, userId, loggedUser.getAccountId());
                            // The transcript receives the send button, input field and sent label
                            // as well as the message, so sending is left entirely to it.
                            DirectMessageTranscript dmTranscript = new DirectMessageTranscript(DisplayUserActivity.this, dmApp.getId(), sendTxt.getText().toString().trim(), loggedUser, dmApp.getShortName(), "DM", sendMsg, sendTxt, msgSentTxt);
                            dmTranscript.send();

                        } catch (Exception e) {
                            NotificationsUtils.showDialogWithPlainMessage(DisplayUserActivity.this,
                                    getResources().getString(R.string.wops),
                                    getResources().getString(R.string.err_sending_msg));
                        }
                    }else{
                        // Shown instead of sending when no network is available; the typed text is
                        // kept.
                        NotificationsUtils.showDialogWithPlainMessage(DisplayUserActivity.this,
                                getResources().getString(R.string.wops),
                                getResources().getString(R.string.no_network));
                    }
                }

                break;

            case R.id.inviteToChannelBtn:
                Intent intent = new Intent(this, InviteToChannelActivity.class);
                // Only the user id is passed on to the invite screen.
                intent.putExtra("userId", userId);
                startActivity(intent);
                break;
        }
    }
}
