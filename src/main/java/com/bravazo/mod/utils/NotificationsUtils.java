/*
 * Builds the moderator app's user-facing messages: Material dialogs for plain messages, visitor
 * details, mute options, channel creation, member lists, direct messages and a welcome summary,
 * plus in-app slide messages and system notifications. createExternalNotification is the entry
 * point for push events. It reads the logged-in user's sound, vibration and all-day settings, then
 * routes by event type to one private builder, which makes a PendingIntent to MainActivity and
 * posts through NotificationManager. Mute state is a "PUBBLEMOD"+appId key in SharedPreferences,
 * saved from the mute dialog and read again when group chat pushes arrive. Builders that share a
 * notification id replace each other's notification, and builders that share a request code and
 * action share one PendingIntent whose extras the latest call overwrites.
 */
package com.bravazo.mod.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.beardedhen.androidbootstrap.BootstrapButton;
import com.devspark.appmsg.AppMsg;
import com.bravazo.mod.InviteMembersActivity;
import com.bravazo.mod.rest.Constants;
import com.bravazo.mod.MainActivity;
import com.bravazo.mod.R;
import com.bravazo.mod.adapter.OnlineListAdapter;
import com.bravazo.mod.customviews.CircleImageView;
import com.bravazo.mod.logutils.LogUtils;
import com.bravazo.mod.main.storage.DatabaseHelper;
import com.bravazo.mod.network.ImageCacheManager;
import com.bravazo.mod.rest.CreateGroup;
import com.bravazo.mod.rest.DirectMessageTranscript;
import com.bravazo.mod.rest.domain.App;
import com.bravazo.mod.rest.domain.Assignee;
import com.bravazo.mod.rest.domain.AttachmentPost;
import com.bravazo.mod.rest.domain.Author;
import com.bravazo.mod.rest.domain.DirectApp;
import com.bravazo.mod.rest.domain.Moderator;
import com.bravazo.mod.rest.domain.PusherEvent;
import com.bravazo.mod.rest.domain.User;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * All members are static, so the fields muted and privacyCheck hold one value for every dialog
 * opened through this class. The dialog methods build views and should be called on the main
 * thread. createInnerAppNotification and showProgress move their own work onto it.
 */
public class NotificationsUtils {

    /**
     * Android reads this as alternating off/on times: wait 0 ms, vibrate 200 ms, then pause 500
     * ms. Builders pass it only when vibration is wanted and pass null otherwise, and the info
     * notifications pass it unconditionally.
     */
    private static final long[] vibratePattern = {0, 200, 500};
    /**
     * Shared by every createNewChannel dialog; each new dialog starts it from its own switch, so
     * a dialog whose switch is not touched sends that switch's state.
     */
    static boolean privacyCheck = false;
    /**
     * Mute flag for the channel the mute dialog is showing. showMuteDialogOptions recomputes it
     * from SharedPreferences on each call, and its selection callback overwrites it before saving.
     * The value therefore only describes the most recently opened mute dialog.
     */
    private static boolean muted;
    /**
     * Light-themed dialog whose single OK button closes it. Title and content are shown as given,
     * so use showDialogWithPlainMessageNoAction when no button is wanted.
     */
    public static void showDialogWithPlainMessage(final Context context, String title, String content) {
        new MaterialDialog.Builder(context)
                .title(title)
                .content(content)
                .positiveText(android.R.string.ok)
                .theme(Theme.LIGHT)
                .show();
    }
    /**
     * Show a dialog with the contact details of a question's visitor.
     */
    public static void showQuestionDialog(final Context context, String question_object, String question,
                                          String name, String phone, String email, String landing_page, String ip_address){
        // Uses a plain Dialog with question_custom_info_layout, which holds the title, the five
        // detail rows and the OK button that are looked up below by id.
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.question_custom_info_layout);
        TextView title = (TextView)dialog.findViewById(R.id.titleTxt);
        String val="";
        // The title is rendered through Html.fromHtml, so markup in question_object becomes
        // formatting. A null question_object falls back to the no_data_title resource string.
        if(question_object !=null){
            val = question_object;
        }else{
            val = context.getResources().getString(R.string.no_data_title);
        }
        title.setText(Html.fromHtml(val));

        TextView nameTxt=(TextView)dialog.findViewById(R.id.nameTxt);
        String display = (name!=null)?name:context.getResources().getString(R.string.no_name);
        // Concatenating with "" turns the bold Spanned label into a plain String, so the row shows
        // plain text such as "Name: Ann". A null name shows the no_name string instead. The email,
        // page, phone and IP rows below follow the same pattern, each with its own no_* fallback.
        nameTxt.setText(""+(Html.fromHtml("<b>Name: </b>"))+display);

        TextView emailTxt=(TextView)dialog.findViewById(R.id.emailTxt);
        String this_email = (email!=null)?email:context.getResources().getString(R.string.no_email);
        emailTxt.setText(""+(Html.fromHtml("<b>Email: </b>"))+this_email);

        TextView pageTxt=(TextView)dialog.findViewById(R.id.pageTxt);
        // The page row gets the app's blue link colour. After setText, Linkify.ALL scans the
        // current text and makes any web address, email address or phone number in it tappable, so
        // Linkify has to run after the text is set.
        pageTxt.setLinkTextColor(context.getResources().getColor(R.color.bravazo_blue));
        String landing = (landing_page!=null)?landing_page:context.getResources().getString(R.string.no_landing_page);
        pageTxt.setText(""+(Html.fromHtml("<b>Page: </b>"))+landing);
        Linkify.addLinks(pageTxt, Linkify.ALL);

        TextView phoneTxt=(TextView)dialog.findViewById(R.id.phoneTxt);
        String phone_display = (phone!=null)?phone:context.getResources().getString(R.string.no_phone);
        phoneTxt.setText(""+(Html.fromHtml("<b>Phone: </b>"))+phone_display);

        TextView ipTxt=(TextView)dialog.findViewById(R.id.ipTxt);
        String ip = (ip_address!=null)?ip_address:context.getResources().getString(R.string.no_ip);
        ipTxt.setText(""+(Html.fromHtml("<b>IP: </b>"))+ip);

        // The layout's OK button is the only control that closes the dialog from inside its
        // content.
        Button dialogButton = (Button) dialog.findViewById(R.id.dialogButtonOK);
        // if button is clicked, close the custom dialog
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
    /**
     * Opens nothing for an appId of zero or below. The list shows the turnmuteoff items when the
     * channel is currently muted and the turnmuteon items otherwise, with nothing preselected
     * (-1).
     */
    public static void showMuteDialogOptions(final Context context, final int appId, final boolean messengerChannel ){
        if(appId>0) {
            SharedPreferences sharedpreferences = context.getSharedPreferences("BravazoModeratorPrefs", Context.MODE_PRIVATE);
            Map<String, ?> allEntries = sharedpreferences.getAll();
            // mute state is derived from the stored preference of this channel only
            muted = false;
            // Only the presence of the key counts, whatever value it stores: for appId 12 the key
            // is "PUBBLEMOD12". createExternalNotification checks the same key to silence group
            // chat pushes.
            for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
                if(entry.getKey().equals("PUBBLEMOD"+String.valueOf(appId))){
                    muted = true;
                }
            }
            new MaterialDialog.Builder(context)
                    .title("Mute channel options")
                    .positiveText(android.R.string.ok)
                    .negativeText(android.R.string.cancel)
                    .theme(Theme.LIGHT)
                    .items(muted?R.array.turnmuteoff:R.array.turnmuteon)
                    .itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
                        @Override
                        public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                            // Only an item whose text is exactly "Unmute" unmutes, and any other
                            // selection mutes. When messengerChannel is true, infoNotification
                            // posts a persistent system notification confirming the new state.
                            if (text.equals("Unmute")) {
                                muted = false;
                                if(messengerChannel){
                                    NotificationsUtils.infoNotification(context, "You are subscribed to Messenger again. You will be notified of all incoming questions.", "Chat Moderator");
                                }
                            } else {
                                muted = true;
                                if(messengerChannel){
                                    NotificationsUtils.infoNotification(context, "Messenger is muted until you change this setting. You will not be notified of any incoming questions.", "Chat Moderator");
                                }
                            }
                            // Persists the choice so the next dialog and
                            // createExternalNotification both see it. Returning true lets the
                            // dialog accept the selection.
                            GeneralUtils.saveMuteOptions(context, appId, muted);
                            return true;
                        }
                    })
                    .show();
        }

    }
    /**
     * Same as showDialogWithPlainMessage but with no buttons, so the user closes it by tapping
     * outside or pressing Back.
     */
    public static void showDialogWithPlainMessageNoAction(final Context context, String title, String content) {
        new MaterialDialog.Builder(context)
                .title(title)
                .content(content)
                .theme(Theme.LIGHT)
                .show();
    }
    /**
     * Show slide notification in app. Can be used like toast in android.
     * @param context activity showing the message.
     * @param msg message to be seen by user.
     */
    public static void createInnerAppNotification(final Activity context, final String msg){
        // Posting to the main looper lets callers on any thread, such as push handlers, show the
        // message. The runnable runs later, so this method returns before the message appears.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The style gives a 5000 ms duration and a green background, but setDuration
                    // below changes the duration to 10000 ms before show. Any exception while
                    // building or showing the message is caught and ignored without logging.
                    AppMsg.Style style = new AppMsg.Style(5000, R.color.green);
                    AppMsg appMsg = AppMsg.makeText(context, Html.fromHtml(msg), style, R.layout.sticky);
                    // The sticky layout has a remove button that cancels the message through
                    // CancelAppMsg. Tapping the message text itself opens MainActivity with the
                    // action "newQuestion".
                    appMsg.getView().findViewById(R.id.remove_btn).setOnClickListener(new CancelAppMsg(appMsg));
                    appMsg.getView().findViewById(android.R.id.message).setOnClickListener(new View.OnClickListener() {@Override
                    public void onClick(View v) {
                        // tapping the message opens the main screen with new questions
                        try{
                            String action = "newQuestion";
                            Intent launchIntent = new Intent(Intent.ACTION_MAIN);
                            launchIntent.setAction(action);
                            launchIntent.setClass(context, MainActivity.class);
                            // CLEAR_TOP together with SINGLE_TOP brings an existing MainActivity
                            // to the front and delivers the intent to it, instead of stacking a
                            // new copy on top.
                            launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            context.startActivity(launchIntent);
                        }catch(Exception e){
                            LogUtils.log("Open active items exception: " + e.getMessage());
                        }

                    }
                    });
                    appMsg = appMsg==null?AppMsg.makeText(context, Html.fromHtml(msg), style):appMsg;
                    // Priority, bottom gravity, duration and slide animations are set before show,
                    // because the message takes them when it is displayed.
                    appMsg.setPriority(1);
                    appMsg.setLayoutGravity(Gravity.BOTTOM);
                    appMsg.setDuration(10000);
                    appMsg.setAnimation(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                    appMsg.show();
                }catch(Exception e){

                }

            }
        });


    }
    /**
     * Returns a new array one element longer, with value in the last slot. The input array is not
     * changed, so callers must use the result. Example: [3, 5] with 7 gives [3, 5, 7], and an
     * empty array gives [7]. A null array throws NullPointerException when its length is read.
     */
    public static int[] append(int[] array, int value)
    {
        int N = array.length;
        array = Arrays.copyOf(array, N+1);
        array[N] = value;
        return array;
    }
    /**
     * Create the new group to which you can invite other users. Apply in segment/events channel.
     * @param activity Activity from which we are calling Materialdialog.
     * @param communityId id of a community.
     * @param accountId account id.
     * @param communityShortname shortname of a community.
     */
    public static void createNewChannel(final Activity activity, final int communityId, final int accountId, final String communityShortname){
        // The builder's button callback only dismisses. Further down, after show, the positive
        // button gets its own click listener, and that listener is where the group is created.
        MaterialDialog dialog = new MaterialDialog.Builder(activity)
                .customView(R.layout.create_channel, true)
                .positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel)
                .theme(Theme.LIGHT).callback(
                        new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                dialog.dismiss();
                            }

                            @Override
                            public void onNegative(MaterialDialog dialog) {
                                dialog.dismiss();
                            }

                        })
                .build();

        // The positive button is fetched before show so that the text watcher and the later click
        // listener both act on this same view.
        final View positiveAction = dialog.getActionButton(DialogAction.POSITIVE);

        final EditText createChannelTxt = (EditText)dialog.getCustomView().findViewById(R.id.channelTxt);
        GeneralUtils.overrideFonts(activity, createChannelTxt, false);
        final TextView labelTxt = (TextView)dialog.findViewById(R.id.groupLabel);
        GeneralUtils.overrideFonts(activity, labelTxt, false);
        Switch privacySwitch = (Switch)dialog.findViewById(R.id.privacySwitch);
        privacyCheck = privacySwitch.isChecked();
        // Toggling updates the shared flag and the label together: private_title when on,
        // public_title when off. The label keeps its layout text until the first toggle.
        privacySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    privacyCheck = true;
                    labelTxt.setText(activity.getResources().getString(R.string.private_title));
                }else{
                    privacyCheck = false;
                    labelTxt.setText(activity.getResources().getString(R.string.public_title));
                }
            }
        });
        // The watcher reacts only to edits, so the button's state before the first keystroke is
        // set separately after show.
        createChannelTxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                // Enables OK only when the trimmed name is non-empty. For example "   " disables
                // it and " a " enables it.
                positiveAction.setEnabled(charSequence.toString().trim().length() > 0);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        dialog.show();
        // Forces OK on right after show, so it can be tapped before any typing. A blank name is
        // then caught by the check in the click listener.
        positiveAction.setEnabled(true);

        // A View holds one OnClickListener, so this listener replaces the one the dialog set on
        // its positive button. Closing the dialog on OK is therefore decided here.
        positiveAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks the untrimmed length, so a name of only spaces would pass this check. The
                // watcher disables the button once such text is typed. CreateGroup receives the
                // raw text, the community id and short name, and the account id.
                if (createChannelTxt.getText().toString().length() > 0) {
                    CreateGroup createGroup = new CreateGroup(activity, communityId, createChannelTxt.getText().toString(), accountId, communityShortname);
                    // Sends the shared privacyCheck value, so the privacy chosen is whatever this
                    // dialog's switch last set.
                    createGroup.create(privacyCheck, accountId);
                    // Closes only once a group is created; an empty name keeps it open with the error.
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                } else {
                    createChannelTxt.setError(activity.getString(R.string.write_channel_name));
                }

            }
        });
    }
    /**
     * Check and display all members related to one app/channel
     * @param activity Activity from which we are calling Materialdialog.
     * @param mods array list of moderators.
     * @param communityId id of a community.
     * @param appId app id channel.
     * @param appName app name channel.
     */
    public static void showAppUsers(final Activity activity, final List<Moderator> mods, final String description ,
                                    final int communityId, final int appId, final String appName, boolean status){
        // Lists a channel's members and offers an invite action. status picks the public_channel
        // or private_channel label, followed by the member count, for example "(4)".
        final MaterialDialog dialog = new MaterialDialog.Builder(activity)
                .customView(R.layout.dialog_customview, true)
                .positiveText(activity.getResources().getString(R.string.invite_action))
                .negativeText(R.string.cancel)
                .theme(Theme.LIGHT)
                .build();
        TextView descriptionTxt = (TextView)dialog.getCustomView().findViewById(R.id.descriptionTxt);
        GeneralUtils.overrideFonts(activity, descriptionTxt, false);
        final int count = mods.size();
        if(status){
            descriptionTxt.setText(activity.getResources().getString(R.string.public_channel) + " ("+count+")");
        }else{
            descriptionTxt.setText(activity.getResources().getString(R.string.private_channel) + " ("+count+")");
        }
        final View positiveAction = dialog.getActionButton(DialogAction.POSITIVE);
        final View negativeAction = dialog.getActionButton(DialogAction.NEGATIVE);

        final ListView userList = (ListView)dialog.getCustomView().findViewById(R.id.userList);

        final TextView titleTxt = (TextView)dialog.getCustomView().findViewById(R.id.titleTxt);
        // The channel name is upper-cased, so "sales" shows as "SALES CHANNEL".
        titleTxt.setText(appName.toUpperCase() + " CHANNEL");

        // Cancel and invite each get their own listener. The invite handler does not dismiss, so
        // this dialog stays behind InviteMembersActivity.
        negativeAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        positiveAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, InviteMembersActivity.class);
                Bundle b = new Bundle();
                b.putInt("appId", appId);
                // Html.fromHtml(...).toString() turns entities into plain characters and drops
                // tags. Example: "# a&amp;b" becomes "# a&b". A null name is sent as "#".
                b.putString("channelName", Html.fromHtml(appName!=null?"# "+appName:"#").toString());
                b.putBoolean("groupType", false);
                b.putString("subtitle", activity.getString(R.string.choose_members));
                intent.putExtras(b);
                ActivityCompat.startActivity(activity, intent, null);
            }
        });

        // The adapter gets the member list, the list view, both ids, the name, true and a null
        // conversation id. showQuestionSubscribers passes a conversation id in that last slot
        // instead.
        OnlineListAdapter usersAdapter = new OnlineListAdapter(activity,mods,userList, communityId, appId, appName, true, null);

        userList.setAdapter(usersAdapter);
        // Sizes the list to five rows. Row 0 is built and measured without constraints by
        // measure(0, 0), and its height times 5 becomes the list height: a 72 px row gives a 360
        // px list.
        View listChild= usersAdapter.getView(0, null, userList);
        listChild.measure(0, 0);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, listChild.getMeasuredHeight()*5);
        userList.setLayoutParams(param);

        dialog.show();
    }
    /**
     * Follows the same pattern as showAppUsers for a question's subscribers. It shows three rows
     * and sends the conversation id with the invite.
     */
    public static void showQuestionSubscribers(final Activity activity, final List<Moderator> mods, final List<Moderator> onlineMods,
                                               final int communityId, final int appId, final String appName,
                                               final String conversationId, final String createStart,
                                               final String question){
        final MaterialDialog dialog = new MaterialDialog.Builder(activity)
                .customView(R.layout.dialog_members, true)
                .positiveText(activity.getResources().getString(R.string.invite_action))
                .negativeText(R.string.cancel)
                .theme(Theme.LIGHT)
                .build();
        TextView countTxt = (TextView)dialog.getCustomView().findViewById(R.id.countTxt);
        GeneralUtils.overrideFonts(activity, countTxt, false);
        int count = 0;
        // The count is written only for a non-null, non-empty list. Otherwise countTxt keeps the
        // text from its layout.
        if(mods != null && !mods.isEmpty()){
            count = mods.size();
            countTxt.setText(""+count);
        }

        TextView titleTxt = (TextView)dialog.getCustomView().findViewById(R.id.titleTxt);

        // The title is the question followed by the channel name, for example "Price? Sales", or
        // only the channel name when question is null.
        String title = question!=null?question+" "+appName:appName;
        titleTxt.setText(title);
        final View positiveAction = dialog.getActionButton(DialogAction.POSITIVE);
        final View negativeAction = dialog.getActionButton(DialogAction.NEGATIVE);

        final ListView userList = (ListView)dialog.getCustomView().findViewById(R.id.userList);

        negativeAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        positiveAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, InviteMembersActivity.class);
                Bundle b = new Bundle();
                b.putInt("appId", appId);
                b.putString("conversationId", conversationId);
                // Same HTML-to-text conversion as in showAppUsers, with " (visitor)" appended, for
                // example "# Sales (visitor)". A null appName gives "#".
                b.putString("channelName", Html.fromHtml(appName!=null?"# "+appName+" (visitor)":"#").toString());
                b.putBoolean("groupType", false);
                intent.putExtras(b);
                ActivityCompat.startActivity(activity, intent, null);
            }
        });

        OnlineListAdapter usersAdapter = new OnlineListAdapter(activity,mods,userList, communityId, appId, appName, true, conversationId);

        userList.setAdapter(usersAdapter);
        View listChild= usersAdapter.getView(0, null, userList);
        listChild.measure(0, 0);
        // Three rows of the measured first-row height: 72 px rows give 216 px.
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, listChild.getMeasuredHeight()*3);
        userList.setLayoutParams(param);

        dialog.show();
    }
    /**
     * Display member direct message dialog where you can send private message to any member in the community.
     * @param activity Activity from which we are calling Materialdialog.
     *
     */
    public static void displayDm(final Activity activity, String avatar, final int userId,
                                 final int appId, String appName, final DirectApp currentDirectApp){
        // The dialog has no buttons. It closes by an outside tap or Back, and sending happens only
        // through the send button in the layout.
        final MaterialDialog dialog = new MaterialDialog.Builder(activity)
                .customView(R.layout.user_display, true)
                .theme(Theme.LIGHT)
                .build();
        CircleImageView icon = (CircleImageView)dialog.getCustomView().findViewById(R.id.user_icon);

        final EditText sendTxt = (EditText)dialog.getCustomView().findViewById(R.id.messageTxt);
        final BootstrapButton sendMsg = (BootstrapButton)dialog.getCustomView().findViewById(R.id.sendBtn);
        final TextView msgSentTxt = (TextView)dialog.getCustomView().findViewById(R.id.msgSentTxt);
        TextView title = (TextView)dialog.getCustomView().findViewById(R.id.title);
        TextView status = (TextView)dialog.getCustomView().findViewById(R.id.status);

        // avatar may be a bare path or a full URL; setAvatar turns either into a loadable address.
        NotificationsUtils.setAvatar(avatar, icon);
        title.setText(appName!=null?appName:"");
        sendMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a network, an error dialog with no_network is shown and nothing is sent.
                if(NetworkUtils.isNetworkAvailable(activity)){
                    try {
                        User loggedUser = DatabaseHelper.getLoggedUser(activity);
                        // Sending needs a direct app whose user id, parsed as an integer, differs
                        // from the logged-in account id, so a message to yourself shows
                        // err_sending_msg. A non-numeric id or a null logged-in user throws, and
                        // the catch shows the same error.
                        if(currentDirectApp!=null && Integer.parseInt(currentDirectApp.getUserId())!=loggedUser.getAccountId()){
                            // DirectMessageTranscript gets the trimmed text, the direct app's id
                            // and short name, the type "DM", and the send button, text field and
                            // msgSentTxt views; send() starts the delivery.
                            DirectMessageTranscript replyToDM = new DirectMessageTranscript(activity, currentDirectApp.getId(),
                                    sendTxt.getText().toString().trim(), loggedUser, currentDirectApp.getShortName(),
                                    "DM", sendMsg, sendTxt, msgSentTxt);
                            replyToDM.send();
                        }else{
                            NotificationsUtils.showDialogWithPlainMessage(activity,
                                    activity.getResources().getString(R.string.wops),
                                    activity.getResources().getString(R.string.err_sending_msg));
                        }
                    }catch(Exception e){
                        NotificationsUtils.showDialogWithPlainMessage(activity,
                                activity.getResources().getString(R.string.wops),
                                activity.getResources().getString(R.string.err_sending_msg));
                    }
                }else{
                    NotificationsUtils.showDialogWithPlainMessage(activity,
                            activity.getResources().getString(R.string.wops),
                            activity.getResources().getString(R.string.no_network));
                }
            }
        });

        // The online/offline label is set only when appId is positive and a direct app is given.
        // Otherwise status keeps its layout text.
        if(appId>0 && currentDirectApp!=null){
            status.setText( currentDirectApp.getOnline()?
                    activity.getResources().getString(R.string.online):
                    activity.getResources().getString(R.string.offline));
        }

        dialog.show();
    }
    /**
     * Summarises open work after login. A count of zero or below shows no_open_questions or
     * no_community_open_questions instead of a number.
     */
    public static void showWelcomeDialog(final Activity activity, int myCount, int allOpenQuestionsCount){
        final MaterialDialog dialog = new MaterialDialog.Builder(activity)
                .customView(R.layout.user_stats, true)
                .theme(Theme.LIGHT)
                .build();
        TextView myQuestionsTxt = (TextView)dialog.getCustomView().findViewById(R.id.myQuestionsTxt);
        TextView totalQuestionsTxt = (TextView)dialog.getCustomView().findViewById(R.id.totalQuestionsTxt);
        Button nextBtn = (Button)dialog.getCustomView().findViewById(R.id.nextBtn);
        GeneralUtils.overrideFonts(activity.getApplicationContext(), myQuestionsTxt, false);
        GeneralUtils.overrideFonts(activity.getApplicationContext(), totalQuestionsTxt, false);

        if(myCount>0){
            // myCount 3 gives "You have 3 Questions left to work on." and allOpenQuestionsCount 40
            // gives "There are 40 Questions in the community."
            myQuestionsTxt.setText("You have "+myCount + " Questions left to work on.");
        }else{
            myQuestionsTxt.setText(activity.getResources().getString(R.string.no_open_questions));
        }
        if(allOpenQuestionsCount>0){
            totalQuestionsTxt.setText("There are "+allOpenQuestionsCount+ " Questions in the community.");
        }else{
            totalQuestionsTxt.setText(activity.getResources().getString(R.string.no_community_open_questions));
        }

        nextBtn.setOnClickListener(new View.OnClickListener() {@Override
        public void onClick(View v) {
            // Only the next button writes 0 under "after_login". Closing the dialog by Back or an
            // outside tap leaves that preference unchanged.
            DateAndPrefsUtils.saveIntToPrefs(activity, "after_login", 0);
            dialog.dismiss();
        }
        });
        dialog.show();
    }
    /**
     * Attach a member's avatar to the imageView
     * @param avatar id of a avatar.
     * @param icon instance of CircleImageView we want to set the avatar to.
     *
     */
    public static void setAvatar(String avatar, CircleImageView icon){
        // A value that already contains Constants.MEDIA_URL is used as is. Anything else is
        // treated as a path under it with "?100" appended, so "u/7.png" becomes MEDIA_URL +
        // "/u/7.png?100". A null avatar loads a fixed default image under MEDIA_URL. Every image
        // goes through the shared ImageCacheManager loader.
        if(avatar!=null){
            icon.setImageUrl(!avatar.contains(Constants.MEDIA_URL)?Constants.MEDIA_URL+"/"+avatar+"?100":avatar, ImageCacheManager.getInstance().getImageLoader());
        }else{
            icon.setImageUrl(Constants.MEDIA_URL + "/2015/06/10/19ca0537de3ea12344e43abf765df559.png?100", ImageCacheManager.getInstance().getImageLoader());
        }
    }
    /**
     * Generate an external notification when not in app.
     * @param context main app context.
     * @param event push event data.
     * @param type type of a push event.
     * @param count unused.
     */
    public static void createExternalNotification(Context context, final PusherEvent event, String type, final int count) {
        // All three settings default to true when no user is logged in, so notifications still
        // sound, vibrate and pass the all-day check.
        boolean sound = true, vibrate=true, allowed=true;
        User me = DatabaseHelper.getLoggedUser(context);
        if(me!=null){
            sound = me.isNotificationSound();
            vibrate = me.isNotificationVibrate();
            allowed = me.isNotificationAllDayAllowed();
        }

        if(context!=null){
            // Nothing is posted while GeneralUtils.isBravazoRunning reports the app as running, or
            // when the all-day setting is off. Types not matched below are ignored. type must be
            // non-null, since equals is called on it.
            if(!GeneralUtils.isBravazoRunning(context) && allowed){
                // "N" goes to subscribedToAChannel. For "C", the empty-conversation test has to
                // come before the plain "C" test: a null or empty conversation id goes to
                // gotADirectMessage, and any other "C" event goes to groupChatMessage.
                if (type.equals("N")) {
                    subscribedToAChannel(context, event, sound, vibrate);
                } else if (type.equals("C") && (event.getConversationId()==null || event.getConversationId().length()==0)) {
                    gotADirectMessage(context, event, sound, vibrate);
                }else if (type.equals("C")) {
                    // A muted channel still gets a notification, only without sound and vibration.
                    // For example, if "PUBBLEMOD12" is stored, a chat event for app 12 posts
                    // silently.
                    SharedPreferences sharedpreferences = context.getSharedPreferences("BravazoModeratorPrefs", Context.MODE_PRIVATE);
                    Map<String, ?> allEntries = sharedpreferences.getAll();
                    for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
                        if(entry.getKey().equals("PUBBLEMOD"+String.valueOf(event.getAppId()))){
                            sound = false;
                            vibrate = false;
                        }
                    }
                    groupChatMessage(context, event, sound, vibrate);
                } else if (type.equals("question.chat")) {
                    // Gives Notification when incomming message for ongoing Question
                    questionChatNotification(context, event, sound, vibrate);
                }else if (type.equals("mod.subscribed")) {
                    // Gives Notification when a question is assigned
                    assignedQuestion(context, event, false, sound, vibrate);
                }
                else if (type.equals("mod.update.subscribed")) {
                    // Gives Notification when subscribers of a question change
                    assignedQuestion(context, event, true, sound, vibrate);
                }
                else if (type.equals("question.chat.ended")) {
                    // Gives Notification when a question is resolved
                    questionEndChatNotification(context, event, sound, vibrate);
                } else if (type.equals("question.chat.reopened")) {
                    // Gives Notification when question is reopened
                    questionReopenedNotification(context, event, sound, vibrate);
                } else if (type.equals("Q")) {
                    // Gives Notification For new Question
                    newQuestionNotification(context, event, sound, vibrate);
                }
            }
        }

    }

    /**
     * Notification id shared by assignedQuestion and showInfoNotification, so a new notification
     * from either replaces whatever is shown under id 1.
     */
    private static final int SIMPLE_NOTIFICATION_ID = 1;

    /**
     * Escapes the message before Html.fromHtml, so markup is shown as literal text: "<b>hi</b>"
     * displays as "<b>hi</b>", not in bold. The caller chooses the icon and accent colour, and
     * vibration uses vibratePattern or nothing.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static Notification createLollipopNotification(Context context, String title, PendingIntent pIntent, String message, Uri alarmSound, boolean vibrate, int color, int icon){
        return new Notification.Builder(context)
                .setContentTitle(title)
                .setContentText(Html.fromHtml(StringEscapeUtils.escapeHtml4(message)))
                .setContentIntent(pIntent)
                .setSound(alarmSound)
                .setSmallIcon(icon)
                .setLights(Color.GREEN, 200, 200)
                .setColor(color)
                .setVibrate(vibrate? vibratePattern:null)
                .setAutoCancel(true)
                .build();
    }
    /**
     * Unlike the Lollipop helper, this parses the message as HTML for the content and big-text
     * views, while the ticker gets the raw string. setOnlyAlertOnce keeps re-posts under a shown
     * id silent.
     */
    private static Notification createNotification(Context context, String title, PendingIntent pIntent, String message, Uri alarmSound, boolean vibrate){
        return new Notification.Builder(context)
                .setContentTitle(title)
                .setContentText(Html.fromHtml(message))
                .setContentIntent(pIntent)
                .setSound(alarmSound)
                .setSmallIcon(R.drawable.question_ico)
                .setLights(Color.GREEN, 200, 200)
                .setTicker(message)
                .setVibrate(vibrate? vibratePattern:null)
                .setStyle(new Notification.BigTextStyle()
                        .bigText(Html.fromHtml(message)))
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .build();
    }

    /**
     * Assigned a question to you.
     * @param context main app context.
     * @param event push event data.
     * @boolean updateAssignees update current assignees to the question.
     * @boolean sound sounds in app.
     * @boolean vibrate enabled/disabled.
     */
    private static void assignedQuestion(final Context context, final PusherEvent event, boolean updateAssignees, boolean sound, boolean vibrate){
        // Any exception is caught and only logged, so no notification appears. That includes a
        // null author, which fails when its alias is read, and an empty assignee array.
        try{
            Intent intent = new Intent(context, MainActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("conversationId", event.getConversationId());
            bundle.putInt("appId", event.getAppId());
            bundle.putInt("postId", event.getId());
            bundle.putString("author_name", event.getAuthor().getAlias());
            bundle.putString("author_email", event.getAuthor().getEmail());
            intent.putExtras(bundle);
            intent.setAction("assignedQuestion");


            // Request code 0 with action "assignedQuestion": all assignment notifications share
            // one PendingIntent. FLAG_UPDATE_CURRENT replaces its extras with the latest event's,
            // so the tap target always carries the most recent question.
            PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Assignee[] assignees = null;
            Assignee assignee = null;
            if(event.getAssignees()!=null){
                assignees = event.getAssignees();
                // The last assignee in the array is reported, so [5, 9] looks up moderator 9.
                // Without an assignee list, an empty Assignee's id is looked up instead. An empty
                // array fails on index -1 and reaches the catch.
                assignee = assignees[assignees.length-1];
            }else{
                assignee = new Assignee();
            }
            final Moderator subscriber = DatabaseHelper.findModeratorById(context, assignee.getId());
            // For updates the message reads alias + " subscribed to " + " '" + content + "'". For
            // example, "Ann subscribed to  'Price?'" has two spaces where the literals join, and
            // an unknown moderator gives an empty alias. Otherwise the message is " 'Price?'". The
            // Spanned parts are joined into a String, so only their text survives.
            String message = updateAssignees?Html.fromHtml(subscriber!=null?subscriber.getAlias():"")
                    +" subscribed to "+" '"+Html.fromHtml(event.getContent()) + "'":
                    " '" + Html.fromHtml(event.getContent()) + "'";
            String alias = "New question";
            if(event.getAuthor()!=null){
                alias = event.getAuthor().getAlias();
            }
            // The title is "New subscribers to question #42" for updates. Otherwise it is the
            // author's alias converted to plain text.
            String title = updateAssignees?"New subscribers to question #"+event.getId():Html.fromHtml(alias).toString();
            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Notification noti = null;

            // Lollipop and later add the blue accent and high priority. The second setTicker call
            // replaces the first, so the ticker is "ticker". Older versions use setOnlyAlertOnce
            // instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                noti = new Notification.Builder(context)
                        .setContentTitle(title)
                        .setContentText(Html.fromHtml(message))
                        .setContentIntent(pIntent)
                        .setSound(alarmSound)
                        .setSmallIcon(R.drawable.question_ico)
                        .setLights(Color.GREEN, 200, 200)
                        .setTicker("Update. "+Html.fromHtml(event.getContent())+ "...")
                        .setColor(context.getResources().getColor(R.color.bravazo_blue))
                        .setVibrate(vibrate? vibratePattern:null)
                        .setStyle(new Notification.BigTextStyle()
                                .bigText(Html.fromHtml(message)))
                        .setAutoCancel(true)
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setTicker("ticker")
                        .build();
            } else {
                noti = new Notification.Builder(context)
                        .setContentTitle(title)
                        .setContentText(Html.fromHtml(message))
                        .setContentIntent(pIntent)
                        .setSound(alarmSound)
                        .setSmallIcon(R.drawable.question_ico)
                        .setLights(Color.GREEN, 200, 200)
                        .setTicker("Update. "+Html.fromHtml(event.getContent())+ "...")
                        .setVibrate(vibrate? vibratePattern:null)
                        .setStyle(new Notification.BigTextStyle()
                                .bigText(Html.fromHtml(message)))
                        .setAutoCancel(true)
                        .setOnlyAlertOnce(true)
                        .build();
            }

            if(noti!=null){
                final NotificationManager notificationManager = (NotificationManager)
                        context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Same effect as setAutoCancel(true): the notification is removed when tapped.
                noti.flags |= Notification.FLAG_AUTO_CANCEL;

                notificationManager.notify(SIMPLE_NOTIFICATION_ID, noti);
            }
        }catch(Exception e){
            LogUtils.log("Error showing notification on question assign.");
        }


    }

    /**
     * Create/update a question chat comment.
     * @param context main app context.
     * @param event push event data.
     * @boolean sound sounds in app.
     * @boolean vibrate enabled/disabled.
     */
    private static void questionChatNotification(Context context, final PusherEvent event,
                                                 boolean sound, boolean vibrate){
        try {
            // Posts by bot authors produce no notification at all. A null author throws here, and
            // the exception is logged.
            boolean isBot = DatabaseHelper.isUserBot(event.getAuthor().getId(), context);
            if(!isBot){
                Bundle bundle = new Bundle();
                bundle.putString("conversationId", event.getConversationId());
                bundle.putInt("appId", event.getAppId());
                bundle.putInt("postId", event.getId());
                bundle.putString("author_name", event.getAuthor().getAlias());
                bundle.putString("author_email", event.getAuthor().getEmail());
                String action = "questionChatNotification";
                Intent alertIntent = new Intent(Intent.ACTION_MAIN);
                alertIntent.putExtras(bundle);
                alertIntent.setAction(action);
                alertIntent.setClass(context, MainActivity.class);
                alertIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // The request code is event.getId() and the same id is passed to notify. Comments
                // on different posts therefore get separate notifications and tap intents, and a
                // repeat for the same id replaces its predecessor.
                PendingIntent pIntent =PendingIntent.getActivity(context, event.getId(), alertIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                Uri alarmSound = null;
                if(sound){
                    alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                }
                // A null content becomes "". The ticker below still reads event.getContent()
                // directly.
                String content = event.getContent()!=null?event.getContent():"";
                if(event.getAttachments()!=null){
                    for(AttachmentPost post : event.getAttachments()){
                        // If any attachment has type "post", ignoring case, the text becomes a
                        // reference such as "on Question #42", or "on Question #" when the id is
                        // not positive.
                        if(post.getType().equalsIgnoreCase("post")){
                            content ="on Question #"+(event.getId()>0?event.getId():"");
                        }
                    }
                }
                // For example "New comment from Ann". A null alias leaves "New comment ".
                String name = "New comment "+(event.getAuthor().getAlias()!=null?"from "+Html.fromHtml(event.getAuthor().getAlias()):"");
                Notification noti = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    noti = new Notification.Builder(context)
                            .setContentTitle(name)
                            .setContentText(Html.fromHtml(content!=null?content:""))
                            .setContentIntent(pIntent)
                            .setSound(alarmSound)
                            .setSmallIcon(R.drawable.question_chat_ico)
                            .setLights(Color.GREEN, 200, 200)
                            .setTicker("Update. "+Html.fromHtml(event.getContent())+ "...")
                            .setColor(context.getResources().getColor(R.color.bravazo_blue))
                            .setVibrate(vibrate? vibratePattern:null)
                            .setStyle(new Notification.BigTextStyle()
                                    .bigText(Html.fromHtml(content)))
                            .setAutoCancel(true)
                            .build();

                } else {
                    noti = new Notification.Builder(context)
                            .setContentTitle(name)
                            .setContentText(Html.fromHtml(content!=null?content:""))
                            .setContentIntent(pIntent)
                            .setSound(alarmSound)
                            .setSmallIcon(R.drawable.question_chat_ico)
                            .setLights(Color.GREEN, 200, 200)
                            .setTicker("Update. "+Html.fromHtml(event.getContent())+ "...")
                            .setVibrate(vibrate? vibratePattern:null)
                            .setStyle(new Notification.BigTextStyle()
                                    .bigText(Html.fromHtml(content)))
                            .setAutoCancel(true)
                            .build();
                }
                if(noti!=null){
                    final NotificationManager notificationManager = (NotificationManager)
                            context.getSystemService(Context.NOTIFICATION_SERVICE);
                    noti.flags |= Notification.FLAG_AUTO_CANCEL;

                    notificationManager.notify(event.getId(), noti);
                }
            }

        } catch (Exception e) {
            LogUtils.log("Error questionChatNotification: " + e.getMessage());
        }
    }

    /**
     * Create mew question notification.
     * @param context main app context.
     * @param event push event data.
     * @boolean sound sounds in app.
     * @boolean vibrate enabled/disabled.
     */
    public static void newQuestionNotification(Context context, final PusherEvent event, boolean sound, boolean vibrate){
        // Public, so callers outside the push path can post a new-question notification with their
        // own sound and vibration choice. Any failure, such as a null author, is logged and
        // nothing is shown.
        try {
            Bundle bundle = new Bundle();
            bundle.putString("conversationId", event.getConversationId());
            bundle.putInt("appId", event.getAppId());
            bundle.putString("author_name", event.getAuthor().getAlias());
            bundle.putString("author_email", event.getAuthor().getEmail());
            bundle.putInt("status", event.getStatus());
            String action = "newQuestionNotification";
            Intent alertIntent = new Intent(Intent.ACTION_MAIN);
            alertIntent.putExtras(bundle);
            alertIntent.setAction(action);
            alertIntent.setClass(context, MainActivity.class);
            // CLEAR_TOP and SINGLE_TOP reuse a running MainActivity. The request code and the
            // notify id are both event.getId(), so each question keeps its own notification and
            // tap intent.
            alertIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pIntent =PendingIntent.getActivity(context, event.getId(), alertIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Uri alarmSound = null;
            if(sound){
                alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }
            // For example "New question by Ann", or "New question " when the alias is null.
            String name = "New question "+(event.getAuthor().getAlias()!=null?"by "+Html.fromHtml(event.getAuthor().getAlias()):"");
            Notification notification = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // On Lollipop and later the notification joins the group "questions" and is
                // flagged as the group summary. The big-text view repeats the title line rather
                // than the question, and the later setTicker call wins.
                notification = new Notification.Builder(context)
                        .setContentTitle(name)
                        .setContentText(Html.fromHtml(event.getContent()))
                        .setTicker(Html.fromHtml(event.getContent()))
                        .setContentIntent(pIntent)
                        .setSound(alarmSound)
                        .setSmallIcon(R.drawable.question_ico)
                        .setLights(Color.GREEN, 200, 200)
                        .setTicker("Update. "+Html.fromHtml(event.getContent())+ "...")
                        .setColor(context.getResources().getColor(R.color.bravazo_blue))
                        .setVibrate(vibrate? vibratePattern:null)
                        .setStyle(new Notification.BigTextStyle()
                                .bigText(Html.fromHtml(name)))
                        .setAutoCancel(true)
                        .setGroup("questions")
                        .setGroupSummary(true)
                        .build();

            } else {
                notification = new Notification.Builder(context)
                        .setContentTitle(name)
                        .setContentText(Html.fromHtml(event.getContent()))
                        .setContentIntent(pIntent)
                        .setSound(alarmSound)
                        .setSmallIcon(R.drawable.question_ico)
                        .setLights(Color.GREEN, 200, 200)
                        .setTicker("Update. "+Html.fromHtml(event.getContent())+ "...")
                        .setVibrate(vibrate? vibratePattern:null)
                        .setStyle(new Notification.BigTextStyle()
                                .bigText(Html.fromHtml(name)))
                        .setAutoCancel(true)
                        .build();
            }
            if(notification!=null){
                final NotificationManager notificationManager = (NotificationManager)
                        context.getSystemService(Context.NOTIFICATION_SERVICE);
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                notificationManager.notify(event.getId(), notification);
            }

        } catch (Exception e) {
            LogUtils.log("Error newQuestionNotification. "+e.getMessage());
        }
    }

    /**
     * Notification when question is reopened.
     * @param context main app context.
     * @param event push event data.
     * @boolean sound sounds in app.
     * @boolean vibrate enabled/disabled.
     */
    private static void  questionReopenedNotification(Context context, final PusherEvent event, boolean sound, boolean vibrate){
        // The default tone is always set here, whatever sound says, while vibration still follows
        // vibrate.
        try {
            Bundle bundle = new Bundle();
            bundle.putString("conversationId", event.getConversationId());
            bundle.putInt("appId", event.getAppId());
            bundle.putString("author_name", event.getAuthor().getAlias());
            bundle.putString("author_email", event.getAuthor().getEmail());
            bundle.putInt("status", event.getStatus());
            // Action "questionEndChatNotification" with request code -1: every reopen notification
            // shares this PendingIntent, and each call replaces its extras with the latest
            // event's.
            String action = "questionEndChatNotification";
            Intent alertIntent = new Intent(Intent.ACTION_MAIN);
            alertIntent.putExtras(bundle);
            alertIntent.setAction(action);
            alertIntent.setClass(context, MainActivity.class);
            alertIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pIntent =PendingIntent.getActivity(context, -1, alertIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Uri alarmSound  = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            // Id 42 gives "Question #42 is reopened." for the expanded view, while the collapsed
            // text is the question content.
            String name = "Question #"+event.getId() +" is reopened.";
            Notification noti = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                noti = new Notification.Builder(context)
                        .setContentTitle("Question #" + event.getId())
                        .setContentText(Html.fromHtml(event.getContent()))
                        .setContentIntent(pIntent)
                        .setSound(alarmSound)
                        .setSmallIcon(R.drawable.question_ico)
                        .setLights(Color.GREEN, 200, 200)
                        .setTicker("Question #"+event.getId())
                        .setColor(context.getResources().getColor(R.color.bravazo_blue))
                        .setVibrate(vibrate? vibratePattern:null)
                        .setStyle(new Notification.BigTextStyle()
                                .bigText(Html.fromHtml(name)))
                        .setAutoCancel(true)
                        .build();

            } else {
                noti = new Notification.Builder(context)
                        .setContentTitle("Question #" + event.getId())
                        .setContentText(Html.fromHtml(event.getContent()))
                        .setContentIntent(pIntent)
                        .setSound(alarmSound)
                        .setSmallIcon(R.drawable.question_ico)
                        .setTicker("Question #"+event.getId())
                        .setLights(Color.GREEN, 200, 200)
                        .setVibrate(vibrate? vibratePattern:null)
                        .setStyle(new Notification.BigTextStyle()
                                .bigText(Html.fromHtml(name)))
                        .setAutoCancel(true)
                        .build();
            }
            if(noti!=null){
                final NotificationManager notificationManager = (NotificationManager)
                        context.getSystemService(Context.NOTIFICATION_SERVICE);
                noti.flags |= Notification.FLAG_AUTO_CANCEL;
                // Shares Constants.QUESTION_CHAT_NOTIFICATION with questionEndChatNotification and
                // infoNotification, so whichever of them posts last replaces the notification
                // shown under that id.
                notificationManager.notify(Constants.QUESTION_CHAT_NOTIFICATION, noti);
            }

        } catch (Exception e) {
            LogUtils.log("Error questionEndChatNotification " + e.getMessage());
        }
    }

    /**
     * Notification when question is resolved.
     * @param context main app context.
     * @param event push event data.
     * @boolean sound sounds in app.
     * @boolean vibrate enabled/disabled.
     */
    private static void  questionEndChatNotification(Context context, final PusherEvent event, boolean sound, boolean vibrate){
        try {
            Uri alarmSound = null;
            Bundle bundle = new Bundle();
            bundle.putString("conversationId", event.getConversationId());
            bundle.putInt("appId", event.getAppId());
            bundle.putString("author_name", event.getAuthor().getAlias());
            bundle.putString("author_email", event.getAuthor().getEmail());
            bundle.putInt("status", event.getStatus());
            String action = "questionChatNotification";
            Intent alertIntent = new Intent(Intent.ACTION_MAIN);
            alertIntent.putExtras(bundle);
            alertIntent.setAction(action);
            alertIntent.setClass(context, MainActivity.class);
            alertIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code -1 and action "questionChatNotification": every resolved notification
            // shares one PendingIntent, and the later call's extras replace the earlier ones.
            PendingIntent pIntent =PendingIntent.getActivity(context, -1, alertIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // The tone is added only when sound is on. Vibration follows vibrate separately.
            if(sound){
                alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }
            Notification noti = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Id 42 gives the title "Question #42 got resolved." and content text ending in
                // "...". The accent colour is green rather than blue.
                noti = new Notification.Builder(context)
                        .setContentTitle("Question #" + event.getId() + " got resolved.")
                        .setContentText(Html.fromHtml(event.getContent())+ "...")
                        .setContentIntent(pIntent)
                        .setSound(alarmSound)
                        .setSmallIcon(R.drawable.question_ico)
                        .setLights(Color.GREEN, 200, 200)
                        .setTicker("Question #" + event.getId()+" got resolved.")
                        .setColor(context.getResources().getColor(R.color.green))
                        .setVibrate(vibrate? vibratePattern:null)
                        .setAutoCancel(true)
                        .build();

            } else {
                noti = new Notification.Builder(context)
                        .setContentTitle("Question #" + event.getId() + " got resolved.")
                        .setContentText(Html.fromHtml(event.getContent())+ "...")
                        .setContentIntent(pIntent)
                        .setSound(alarmSound)
                        .setSmallIcon(R.drawable.question_ico)
                        .setLights(Color.GREEN, 200, 200)
                        .setTicker(Html.fromHtml("Question #"+event.getId() + " got resolved."))
                        .setVibrate(vibrate? vibratePattern:null)
                        .setAutoCancel(true)
                        .build();
            }
            if(noti!=null){
                final NotificationManager notificationManager = (NotificationManager)
                        context.getSystemService(Context.NOTIFICATION_SERVICE);
                noti.flags |= Notification.FLAG_AUTO_CANCEL;
                notificationManager.notify(Constants.QUESTION_CHAT_NOTIFICATION, noti);
            }

        } catch (Exception e) {
            LogUtils.log("Error questionEndChatNotification " + e.getMessage());
        }
    }

    /**
     * Notification for a group chat channel message.
     * @param context main app context.
     * @param event push event data.
     * @boolean sound sounds in app.
     * @boolean vibrate enabled/disabled.
     */
    private static void groupChatMessage(Context context, final PusherEvent event, boolean sound, boolean vibrate){
        // If the channel is not in the database, groupApp stays null and the intent has no extras.
        // The title line then throws, the catch logs the error, and nothing is posted.
        try {
            Uri alarmSound = null;
            Intent toChannel = new Intent(context, MainActivity.class);
            App groupApp = DatabaseHelper.getChatChannel(event.getAppId());
            if(groupApp!=null){
                Bundle channelData = new Bundle();
                channelData.putInt("externalGroupId", event.getAppId());
                channelData.putInt("externalType", event.getChildType());
                channelData.putIntArray("subscriberNr", groupApp.getSubscribers());
                channelData.putBoolean("amISubscribed", groupApp.getSubscribed());
                channelData.putString("externalGroupName", groupApp.getName());
                channelData.putString("externalShortName", groupApp.getShortName());
                channelData.putString("communityId", String.valueOf(DatabaseHelper.getCommunityId()));
                // A second put under "externalType" replaces the event's child type, so the extra
                // always ends up as 2.
                channelData.putInt("externalType", 2);
                toChannel.putExtras(channelData);
            }
            // Request code 3 with no action: every channel message shares one PendingIntent, whose
            // extras are updated to the latest channel.
            PendingIntent pIntent =PendingIntent.getActivity(context, 3, toChannel, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            if(sound){
                alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }

            // The text is HTML-escaped and then decoded by fromHtml, so it shows literally: alias
            // "Ann" and content "a<b" give "Ann: a<b". A null content appears as "Ann: null".
            String message = StringEscapeUtils.escapeHtml4(event.getAuthor().getAlias()+": "+event.getContent());
            Notification noti = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                noti = new Notification.Builder(context)
                        .setContentTitle(Html.fromHtml("Channel "+groupApp.getName()))
                        .setContentText(Html.fromHtml(message).toString())
                        .setContentIntent(pIntent)
                        .setSound(alarmSound)
                        .setSmallIcon(R.drawable.group_ico)
                        .setLights(Color.GREEN, 200, 200)
                        .setTicker(Html.fromHtml(message))
                        .setColor(context.getResources().getColor(R.color.bravazo_blue))
                        .setVibrate(vibrate? vibratePattern:null)
                        .setAutoCancel(true)
                        .setStyle(new Notification.BigTextStyle()
                                .bigText(Html.fromHtml(message))
                        )
                        .build();

            } else {
                noti = new Notification.Builder(context)
                        .setContentTitle(Html.fromHtml("Channel "+groupApp.getName()))
                        .setContentText(Html.fromHtml(message).toString())
                        .setContentIntent(pIntent)
                        .setSound(alarmSound)
                        .setSmallIcon(R.drawable.group_ico)
                        .setLights(Color.GREEN, 200, 200)
                        .setTicker(Html.fromHtml(message))
                        .setVibrate(vibrate? vibratePattern:null)
                        .setAutoCancel(true)
                        .setStyle(new Notification.BigTextStyle()
                                .bigText(Html.fromHtml(message)))
                        .build();
            }
            if(noti!=null){
                final NotificationManager notificationManager = (NotificationManager)
                        context.getSystemService(Context.NOTIFICATION_SERVICE);
                noti.flags |= Notification.FLAG_AUTO_CANCEL;
                // One id serves all channel messages, so a new message replaces the previous
                // channel notification instead of stacking.
                notificationManager.notify(Constants.CHANNEL_NOTIFICATION, noti);
            }

        } catch (Exception e) {
            LogUtils.log("Error making notification for chat channel. " + e.getMessage());
        }
    }

    /**
     * Notification received when you get a message.
     * @param context main app context.
     * @param event push event data.
     * @boolean sound sounds in app.
     * @boolean vibrate enabled/disabled.
     */
    private static void gotADirectMessage(Context context, final PusherEvent event, boolean sound, boolean vibrate){
        try {
            Uri alarmSound = null;
            Author author = event.getAuthor();
            // Bot authors get no notification. "externalDMUserId" and "appId" both take
            // event.getAppId(), and "lastRead" is the posting time in epoch milliseconds.
            boolean isBot = DatabaseHelper.isUserBot(author.getId(), context);
            if(!isBot){
                Intent toMember = new Intent(context, MainActivity.class);
                Bundle memberData = new Bundle();
                memberData.putInt("externalDMUserId", event.getAppId());
                memberData.putString("externalDMAvatar", author.getAvatar());
                memberData.putInt("externalType", event.getChildType());
                memberData.putLong("lastRead", (new Date()).getTime());
                memberData.putInt("communityId", DatabaseHelper.getCommunityId());
                memberData.putInt("appId", event.getAppId());
                memberData.putString("externalDMName", author.getAlias());
                toMember.putExtras(memberData);

                // Request code 4 with no action, shared by every direct-message notification.
                // FLAG_UPDATE_CURRENT keeps the latest sender's extras, which matches the single
                // DM_NOTIFICATION id below.
                PendingIntent pIntent =PendingIntent.getActivity(context, 4, toMember, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                if(sound){
                    alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                }

                Notification noti = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // The content is escaped and then decoded, so it reads literally. The ticker
                    // instead runs the content through fromHtml twice, which drops any tags.
                    noti = new Notification.Builder(context)
                            .setContentTitle(Html.fromHtml("@"+author.getAlias()))
                            .setContentText(Html.fromHtml(StringEscapeUtils.escapeHtml4(event.getContent())).toString())
                            .setContentIntent(pIntent)
                            .setSound(alarmSound)
                            .setSmallIcon(R.drawable.no_data)
                            .setLights(Color.GREEN, 200, 200)
                            .setTicker(Html.fromHtml(author.getAlias()+": "+Html.fromHtml(event.getContent())))
                            .setColor(context.getResources().getColor(R.color.bravazo_blue))
                            .setVibrate(vibrate? vibratePattern:null)
                            .setAutoCancel(true)
                            .build();

                } else {
                    noti = new Notification.Builder(context)
                            .setContentTitle(Html.fromHtml("@"+author.getAlias()))
                            .setContentText(Html.fromHtml(StringEscapeUtils.escapeHtml4(event.getContent())).toString())
                            .setContentIntent(pIntent)
                            .setSound(alarmSound)
                            .setSmallIcon(R.drawable.no_data)
                            .setLights(Color.GREEN, 200, 200)
                            .setTicker(Html.fromHtml(author.getAlias()+": "+Html.fromHtml(event.getContent())))
                            .setVibrate(vibrate? vibratePattern:null)
                            .setAutoCancel(true)
                            .build();
                }
                if(noti!=null){
                    final NotificationManager notificationManager = (NotificationManager)
                            context.getSystemService(Context.NOTIFICATION_SERVICE);
                    noti.flags |= Notification.FLAG_AUTO_CANCEL;
                    notificationManager.notify(Constants.DM_NOTIFICATION, noti);
                }
            }
        } catch (Exception e) {
            LogUtils.log("Error creating notification. "+e.getMessage());
        }
    }

    /**
     * Notification received when you subscribe to some channel.
     * @param context main app context.
     * @param event push event data.
     * @boolean sound sounds in app.
     * @boolean vibrate enabled/disabled.
     */
    private static void subscribedToAChannel(Context context, final PusherEvent event, boolean sound, boolean vibrate){
        // There is no try/catch here. A channel missing from the database makes groupApp null, and
        // leaves the intent without the channel's extras. A null subscriber list is sent as an
        // empty array.
        Uri alarmSound = null;
        App groupApp = DatabaseHelper.getChatChannel(event.getAppId());

        Intent intent = new Intent(context, MainActivity.class);
        Bundle bundle = new Bundle();

        // The group id is set before the channel lookup result is checked, so it is present even
        // when the channel is unknown.
        bundle.putInt("groupId", event.getId());
        if(groupApp!=null){
            bundle.putIntArray("subscriberNr", groupApp.getSubscribers()!=null?groupApp.getSubscribers():new int[0]);
            bundle.putBoolean("amISubscribed", groupApp.getSubscribed());
            bundle.putString("groupAppName", groupApp.getName());
            bundle.putString("shortName", groupApp.getShortName());
            bundle.putString("communityId", String.valueOf(DatabaseHelper.getCommunityId()));
            bundle.putBoolean("active", groupApp.getActive());
        }

        intent.putExtras(bundle);
        // Request code 0 with no action: every subscription notification shares one
        // PendingIntent, and FLAG_UPDATE_CURRENT keeps only the latest channel's extras.
        PendingIntent pIntent =PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if(sound){
            alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }

        Notification noti = null;
        // Lollipop and later show the content with "..." appended and blink the light 200 ms on,
        // 100 ms off. Older versions append the channel name instead, or nothing when it is
        // unknown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            noti = new Notification.Builder(context)
                    .setContentTitle("Update")
                    .setContentText(Html.fromHtml(event.getContent())+ "...")
                    .setContentIntent(pIntent)
                    .setSound(alarmSound)
                    .setSmallIcon(R.drawable.info)
                    .setLights(Color.GREEN, 200, 100)
                    .setTicker("Update. "+Html.fromHtml(event.getContent())+ "...")
                    .setColor(context.getResources().getColor(R.color.bravazo_blue))
                    .setVibrate(vibrate? vibratePattern:null)
                    .setAutoCancel(true)
                    .build();

        } else {
            noti = new Notification.Builder(context)
                    .setContentTitle("Update")
                    .setContentText(Html.fromHtml(event.getContent() +" "+ (groupApp!=null?groupApp.getName():"")))
                    .setContentIntent(pIntent)
                    .setSound(alarmSound)
                    .setSmallIcon(R.drawable.info)
                    .setLights(Color.GREEN, 200, 200)
                    .setTicker("Update. "+Html.fromHtml(event.getContent())+ "...")
                    .setVibrate(vibrate? vibratePattern:null)
                    .setAutoCancel(true)
                    .build();
        }
        if(noti!=null){
            final NotificationManager notificationManager = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
            noti.flags |= Notification.FLAG_AUTO_CANCEL;
            // Posts under Constants.NOTIFICATION, replacing any earlier subscription update.
            notificationManager.notify(Constants.NOTIFICATION, noti);
        }
    }

    /**
     * Basic notification which is again not in app.
     * @param context main app context.
     * @param message msg to display to user.
     */
    public static void showInfoNotification(Context context, String message) {
        // Info notification with no tap intent. It always sounds and vibrates and shares id 1 with
        // assignedQuestion. Lollipop and later use the info icon and high priority; older versions
        // use the question icon and alert only once. Failures are logged.
        try {
            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            Notification noti = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                noti = new Notification.Builder(context)
                        .setContentTitle("Info")
                        .setContentText(Html.fromHtml(message))
                        .setSound(alarmSound)
                        .setSmallIcon(R.drawable.info)
                        .setLights(Color.GREEN, 200, 200)
                        .setColor(context.getResources().getColor(R.color.bravazo_blue))
                        .setVibrate(vibratePattern)
                        .setAutoCancel(true)
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setTicker("ticker")
                        .build();

            } else {
                noti = new Notification.Builder(context)
                        .setContentTitle("Info")
                        .setContentText(Html.fromHtml(message))
                        .setSound(alarmSound)
                        .setSmallIcon(R.drawable.question_ico)
                        .setLights(Color.GREEN, 200, 200)
                        .setVibrate(vibratePattern)
                        .setAutoCancel(true)
                        .setOnlyAlertOnce(true)
                        .build();
            }
            if(noti!=null){
                final NotificationManager notificationManager = (NotificationManager)
                        context.getSystemService(Context.NOTIFICATION_SERVICE);
                noti.flags |= Notification.FLAG_AUTO_CANCEL;
                notificationManager.notify(SIMPLE_NOTIFICATION_ID, noti);
            }
        } catch (Exception e) {
            LogUtils.log("Error showing notification.");
        }



    }
    /**
     * Returns a copy of b with the items of a removed, matched with Moderator.equals. remove drops
     * one occurrence for each item of a, so b = [x, y, y] and a = [y] give [x, y]. Neither input
     * list is changed.
     */
    private static List<Moderator> elementsNotIn(final List<Moderator> a, final List<Moderator> b) {
        List<Moderator> r = new LinkedList<Moderator>(b);
        for (final Moderator k : a) {
            if (r.contains(k)) {
                r.remove(k);
            }
        }
        return r;
    }

    /**
     * Aliases of the moderators in listB that are not in listA, in listB's order: listA [Ann] and
     * listB [Ann, Bo] give ["Bo"]. The result is empty when every member of listB is matched.
     */
    public static List<String> divider(List<Moderator> listA, List<Moderator> listB) {
        List<String> rtnList = new LinkedList<String>();
        List<Moderator> diff = elementsNotIn(listA,listB);
        for(Moderator mod: diff){
            rtnList.add(mod.getAlias());
        }
      return rtnList;
    }

    /**
     * Does nothing when the activity or the bar is null. runOnUiThread runs the work at once on
     * the UI thread and posts it otherwise, so any thread may call this.
     */
    public static void showProgress(final Activity context, final boolean show, final ProgressBar progressView) {
        if(context!=null && progressView!=null){
            try{
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On API 13 and later the bar animates alpha to 1 or 0 over the system's
                        // short animation time. Visibility is set both before the animation and in
                        // onAnimationEnd, so it settles on the requested state. Older versions
                        // only switch visibility.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                            int shortAnimTime = context.getResources().getInteger(android.R.integer.config_shortAnimTime);

                            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
                            progressView.animate().setDuration(shortAnimTime).alpha(
                                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    progressView.setVisibility(show ? View.VISIBLE : View.GONE);
                                }
                            });
                        } else {
                            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
                        }
                    }
                });

            }catch(Exception e){
                LogUtils.log("Error showing progress because of "+e.getMessage());
            }
        }
    }
    /**
     * Tapping opens MainActivity, but setAutoCancel(false) and the absent FLAG_AUTO_CANCEL keep
     * the notification in the shade until it is cleared or replaced. Sound and vibration ignore
     * the user's settings.
     */
    public static void infoNotification(Context context, String message, String title){
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setClass(context, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code -1 with action MAIN. The action keeps this PendingIntent separate from
            // the other -1 intents, whose actions differ.
            PendingIntent pIntent =PendingIntent.getActivity(context, -1, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            Notification noti = new Notification.Builder(context)
                    .setContentTitle(title)
                    .setContentText(Html.fromHtml(message))
                    .setContentIntent(pIntent)
                    .setSound(alarmSound)
                    .setSmallIcon(R.drawable.ico_sys)
                    .setLights(Color.GREEN, 200, 200)
                    .setVibrate(vibratePattern)
                    .setAutoCancel(false)
                    .build();
            if(noti!=null){
                final NotificationManager notificationManager = (NotificationManager)
                        context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Uses QUESTION_CHAT_NOTIFICATION, so a later resolved or reopened notification
                // replaces this one, and this one replaces them.
                notificationManager.notify(Constants.QUESTION_CHAT_NOTIFICATION, noti);
            }
        } catch (Exception e) {
            LogUtils.log("Error infoNotification " + e.getMessage());
        }

    }
    /**
     * Click listener bound to a single AppMsg. createInnerAppNotification attaches it to the
     * sticky layout's remove button, so a tap cancels that one message.
     */
    static class CancelAppMsg implements View.OnClickListener {

        private final AppMsg mAppMsg;

        CancelAppMsg(AppMsg appMsg) {
            mAppMsg = appMsg;
        }

        @Override public void onClick(View v) {
            mAppMsg.cancel();
        }

    }


}
