/*
 * Shows the transcript of one question conversation and lets the logged-in moderator reply, attach
 * a gallery image, subscribe to or leave its realtime channel, invite members or groups, and close
 * or reopen it. onCreateView reads the arguments and sets up the toolbar, input and mention
 * autocomplete, then GetQTranscript queues a request whose response replaces chatBlocks, builds a
 * ChatAdapter and hands it to the list; onLoadMore repeats that request with a larger page size.
 * Replies go out through ReplyChat, and new posts arrive as EventBus events that are inserted on
 * the UI thread. Each of the three request kinds signs a JSON payload as a JWT keyed by
 * JWTHelper.sharedKey plus the device id and sends it in the query string. The static
 * conversationId and currentlyRunning are shared by all instances and checked by the event
 * handlers.
 */
package com.bravazo.mod.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.cocosw.bottomsheet.BottomSheet;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bravazo.mod.CloseQuestionsAction;
import com.bravazo.mod.rest.Constants;
import com.bravazo.mod.InviteMembersActivity;
import com.bravazo.mod.InviteMembersAndGroupsToQuestionActivity;
import com.bravazo.mod.R;
import com.bravazo.mod.adapter.AdapterHelper;
import com.bravazo.mod.adapter.ChatAdapter;
import com.bravazo.mod.adapter.FakeChatAdapter;
import com.bravazo.mod.customviews.TopLoadMoreListView;
import com.bravazo.mod.logutils.LogUtils;
import com.bravazo.mod.main.events.CloseConversationEvent;
import com.bravazo.mod.main.events.QuestionChatEvent;
import com.bravazo.mod.main.events.ReopenConversationEvent;
import com.bravazo.mod.main.storage.DatabaseHelper;
import com.bravazo.mod.network.JWTHelper;
import com.bravazo.mod.network.RequestManager;
import com.bravazo.mod.rest.PusherHelper;
import com.bravazo.mod.rest.ReopenConversationTask;
import com.bravazo.mod.rest.RequestHelper;
import com.bravazo.mod.rest.SendDmImageAsyncTask;
import com.bravazo.mod.rest.domain.Assignee;
import com.bravazo.mod.rest.domain.Author;
import com.bravazo.mod.rest.domain.Chat;
import com.bravazo.mod.rest.domain.Moderator;
import com.bravazo.mod.rest.domain.User;
import com.bravazo.mod.utils.AnalyticsUtils;
import com.bravazo.mod.utils.DateAndPrefsUtils;
import com.bravazo.mod.utils.GeneralUtils;
import com.bravazo.mod.utils.NetworkUtils;
import com.bravazo.mod.utils.NotificationsUtils;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as click listener for the send and shortcut buttons, through onClick, and as the list's
 * listener for loading older rows, through onLoadMore. Its fields are filled partly from the
 * arguments and partly from the transcript response, so several are only complete after the first
 * response arrives.
 */
public class CoreQAChatFragment extends Fragment implements View.OnClickListener, TopLoadMoreListView.OnTopLoadMoreListener {
 

    /**
     * Request code for the gallery pick, matched against requestCode in onActivityResult;
     * CLOSE_REQUEST below is the other code checked there.
     */
    private static int RESULT_LOAD_IMG = 0;

    /**
     * Stays null until a transcript response with rows builds it; the reply and event handlers
     * check it for null, so posts received before then do not reach the list.
     */
    public ChatAdapter adapter;
    private ListView fakeChatListView;
    private View rootView;

    /**
     * Static, so one value is shared by all instances: set from the arguments, overwritten by the
     * transcript response's conversation root and by setConversationId, and compared with each
     * incoming event's id.
     */
    public static String conversationId;
    /**
     * True between onStart or onResume and onStop or onDestroy; close and reopen events are
     * ignored while it is false.
     */
    public static boolean currentlyRunning = false;

    /**
     * Rows shown by the adapter. Each transcript response replaces the whole list, while incoming
     * posts and the local closed-conversation item are inserted at index 0.
     */
    private List<Chat> chatBlocks = new ArrayList<Chat>();
    /**
     * ip, phone and landingPage come only from the transcript response and feed the visitor info
     * dialog; copyQId is the "id" argument, parsed to an int for the invite screens.
     */
    private String imgDecodableString, ip, phone, copyQId, authorEmail, authorName, contentQ = null, landingPage;
    /**
     * questionStatus chooses between the reopen view and the chat input in onCreateView and
     * defaults to OPEN_Q; appId starts from the arguments and is replaced by the root chat's app
     * id once the transcript loads.
     */
    private int questionStatus = Constants.OPEN_Q, appId, subscribersNr = 0, postId, qNiceId=0;
    private Assignee[] assignee = null;
    private BottomSheet.Builder bottomSheet;

    RelativeLayout bottomLayout;
    MultiAutoCompleteTextView chatTxt;
    Button shortcutBtn, chatBtn, reopenBtn;
    private List<Integer> selectedIds = null;
    /**
     * coreQA comes from the arguments and adds postId, type and pending to each reply payload;
     * replying is cleared on each accepted chat event.
     */
    private boolean currentUserIsSubscribed = false, replying=false, active=true, coreQA;
    TopLoadMoreListView chatListView;
    private static final int CLOSE_REQUEST = 1;
    /**
     * Page size of the next transcript request. It starts at 20 and grows by 20 each time a
     * request is built, so the size actually sent is the value before that increment.
     */
    private int count=20;
    private User loggedUser;

    /**
     * Both menu items are null until onCreateOptionsMenu runs; hiding them after a close result
     * then throws, which the inner catch in onActivityResult logs.
     */
    private MenuItem subscribersNrItem;
    private MenuItem addMoreModeratorsItem;
    /**
     * Moderators offered by the mention autocomplete, loaded from the local database in
     * onCreateView.
     */
    private Moderator[] mods = new Moderator[0];
    private InputMethodManager imm;
    private ActionBar mActionBar;
    private Assignee[] assignees = new Assignee[0];
    /**
     * lastSeenIndex counts the reading position from the end of the list and top holds that row's
     * pixel offset; -1 means no load-more has happened, so the restore step in the response is
     * skipped. totalCount holds the response's "total".
     */
    private int lastSeenIndex=-1, top = -1, totalCount = 0;
    /**
     * Cleared once the last request already asked for at least the total number of rows, and
     * handed to the list after each response so it stops asking.
     */
    private boolean canLoadMore = true;
    private ProgressBar mProgress;

    /**
     * Builds the screen in a fixed order: inflate, show the placeholder list, register for events,
     * then, only with a network, read the arguments, wire listeners, load the user and moderators,
     * subscribe, set up autocomplete and the bottom bar, and finally queue the first transcript
     * request. Without a network the container is replaced by ErrorFragment and none of the
     * listeners are set.
     */
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.q_chat, container, false);

        chatListView = (TopLoadMoreListView) rootView.findViewById(R.id.chatList);
        shortcutBtn = (Button) rootView.findViewById(R.id.questionShortcutBtn);
        chatTxt = (MultiAutoCompleteTextView) rootView.findViewById(R.id.messageTxt);
        chatBtn = (Button) rootView.findViewById(R.id.chatBtn);
        reopenBtn = (Button) rootView.findViewById(R.id.reopenBtn);
        bottomLayout = (RelativeLayout) rootView.findViewById(R.id.bottom_layout);

        // The placeholder rows stay visible until a transcript response hides them.
        showFakeDataWhileLoading();

        // Paired with unregister in onDestroyView, so the onEvent methods only run while this view
        // exists.
        EventBus.getDefault().register(this);

        setHasOptionsMenu(true);

        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // ADJUST_PAN pans the window rather than resizing it, so the focused input stays above the
        // soft keyboard.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        if(NetworkUtils.isNetworkAvailable(getActivity())) {
            Bundle bundle = getArguments();
            // Without arguments the static conversationId keeps whatever an earlier instance or
            // setConversationId left there, and the toolbar is not set up.
            if (bundle != null) {
                getDataFromBundle(bundle);
                initToolbar();
            }

            addListeners();
            GeneralUtils.overrideFonts(getActivity(), chatTxt, false);
            mProgress = (ProgressBar) rootView.findViewById(R.id.loadingBar);
            // The logged user supplies the account, community and name used by replies, uploads,
            // the replying notice, reopen, close and analytics, so it must be loaded before any of
            // them run.
            loggedUser = DatabaseHelper.getLoggedUser(getActivity());
            List<Moderator> moderators = DatabaseHelper.getModerators(getActivity());
            mods = moderators.toArray(new Moderator[moderators.size()]);

            // Joins the realtime channel for this conversation at once and marks the user as
            // subscribed, so the shortcut sheet offers the unsubscribe menu.
            if (conversationId != null) {
                PusherHelper.connectConversationChannel(conversationId);
                currentUserIsSubscribed = true;
            }

            if (imm != null) {
                imm.showSoftInput(chatTxt, 0);
            }

            if (mods != null) {
                // Suggestions appear after one typed character, and the tokeniser from
                // GeneralUtils lets one message carry several mentions.
                ArrayAdapter<Moderator> adapter =
                        new ArrayAdapter<Moderator>(getActivity(), android.R.layout.simple_dropdown_item_1line, mods);
                chatTxt.setAdapter(adapter);
                chatTxt.setThreshold(1);
                GeneralUtils.addTokeniser(chatTxt);
            }

            // Send starts disabled; activateSendButton turns it on once text is typed.
            chatBtn.setEnabled(false);
            chatBtn.setBackground(getActivity().getResources().getDrawable(R.drawable.ic_send_disabled));

            // A closed question shows only the reopen button; open and in-progress questions show
            // the input with a send button that sends; any other status leaves the layout as
            // inflated.
            if(questionStatus == Constants.CLOSED_Q){
                showReopenBtn();
            }else if (questionStatus == Constants.OPEN_Q || questionStatus == Constants.INPROGRESS_Q){
                showChatBtn(false);
            }

            // The response is handled later by the Volley listener, after this method has already
            // returned the view.
            CoreQAChatFragment.GetQTranscript task = new CoreQAChatFragment.GetQTranscript(getActivity(),conversationId, appId,chatListView);
            task.getConversation();
        }
        else{
            noData();
        }
        return rootView;
    }

    /**
     * Gives the FakeChatAdapter six empty strings to draw in the placeholder list, so the screen
     * is not blank while the transcript loads.
     */
    private void showFakeDataWhileLoading() {
        fakeChatListView = (ListView) rootView.findViewById(R.id.fakeChatList);

        List<String> dummyData = new ArrayList<>();
        // i runs from 0 to 5 inclusive, giving six rows.
        for(int i=0; i<=5; i++){
            dummyData.add("");
        }
        FakeChatAdapter fakeAdapter = new FakeChatAdapter(getActivity(), dummyData, fakeChatListView);
        fakeChatListView.setAdapter(fakeAdapter);
    }

    /**
     * Toggle send button depending on the text entered
     * @param chatTxt
     */
    private void activateSendButton(MultiAutoCompleteTextView chatTxt) {
        // Called from all three TextWatcher callbacks. Any character, spaces included, enables the
        // button; the text is trimmed only later, in replyToQuestion.
        if (chatTxt.getText().toString().length() > 0) {
            chatBtn.setEnabled(true);
            chatBtn.setBackground(getActivity().getResources().getDrawable(R.drawable.ic_send));
        } else {
            chatBtn.setEnabled(false);
            chatBtn.setBackground(getActivity().getResources().getDrawable(R.drawable.ic_send_disabled));
        }
    }

    /**
     * Missing keys give Bundle defaults: null for strings, 0 for ints and false for coreQA. A
     * qNiceId of 0 drops the "Q" prefix from the toolbar title.
     */
    private void getDataFromBundle(Bundle bundle) {
        conversationId = bundle.getString("conversationId");
        postId = bundle.getInt("postId");
        appId = bundle.getInt("appId");
        authorEmail = bundle.getString("author_email");
        authorName = bundle.getString("author_name");
        phone = bundle.getString("phone");
        copyQId = bundle.getString("id");
        questionStatus = bundle.getInt("status");
        contentQ = bundle.getString("content");
        qNiceId = bundle.getInt("qNiceId");
        coreQA = bundle.getBoolean("coreQA");
    }

    /**
     * With qNiceId 12 and author name Ann the title reads "Q12 Ann"; with qNiceId 0 it is just
     * "Ann". The subtitle shows the email in small type, or a single space when there is none.
     */
    private void initToolbar() {
        mActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();   // Getting Activity's ActionBar
        if (mActionBar != null) {
            if(qNiceId>0){
                mActionBar.setTitle("Q" + qNiceId + " " + authorName);
            }
            else {
                mActionBar.setTitle(authorName);
            }
            mActionBar.setSubtitle(authorEmail!=null? Html.fromHtml("<small>" + this.authorEmail + "</small>"): " ");
        }
    }

    /**
     * setOnClickListener keeps only the last listener, so showChatBtn and showReopenBtn, which may
     * run after this in onCreateView, replace these listeners with their own.
     */
    private void addListeners() {
        chatBtn.setOnClickListener(this);
        chatBtn.setActivated(true);
        // Slides the bottom bar in from below as the screen opens.
        bottomLayout.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.abc_slide_in_bottom));
        reopenBtn.setOnClickListener(this);
        shortcutBtn.setOnClickListener(this);
        chatListView.setOnTopLoadMoreListener(this);
        // The keyboard's send action goes through sendMessage, the same path as the send button,
        // and only that action is consumed.
        chatTxt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    sendMessage();
                    handled = true;
                }
                return handled;
            }
        });
        // All three callbacks re-check the text so the button state follows every edit, including
        // deletes and pastes.
        chatTxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                activateSendButton(chatTxt);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                activateSendButton(chatTxt);
            }

            @Override
            public void afterTextChanged(Editable s) {
                activateSendButton(chatTxt);
            }
        });
    }

    /**
     * Copies the given parcelables into the question assignees array.
     *
     * @param assigneesArray
     */
    private void populateQuestionAssignees(Parcelable[] assigneesArray) {
        // A null array leaves the previous assignees in place; an empty one gives an empty array.
        // Each element is cast to Assignee, so the array must hold only Assignee objects.
        if (assigneesArray != null) {
            assignees = new Assignee[assigneesArray.length];
            if (assigneesArray != null && assigneesArray.length>0) {
                for (int i = 0; i < assigneesArray.length; i++) {
                    assignees[i] = (Assignee) assigneesArray[i];
                }
            }
        }
    }

    /**
     * Swaps the input for the reopen button. Tapping reopen starts ReopenConversationTask and
     * shows the input at once without waiting for it; showChatBtn(true) then makes the send button
     * return to this reopen view instead of sending, until showChatBtn(false) runs, for example
     * from a ReopenConversationEvent.
     */
    private void showReopenBtn() {
        chatBtn.setVisibility(View.GONE);
        chatTxt.setVisibility(View.GONE);
        reopenBtn.setVisibility(View.VISIBLE);
        // This later call wins over the GONE above, so the text field keeps its space in the
        // layout while hidden.
        chatTxt.setVisibility(View.INVISIBLE);
        shortcutBtn.setVisibility(View.INVISIBLE);

        reopenBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReopenConversationTask reopenTask = new ReopenConversationTask(getActivity(), appId, conversationId, chatBtn, chatTxt, shortcutBtn, loggedUser.getAccountId(), loggedUser.getDefaultCommunityShortName());
                reopenTask.execute();
                showChatBtn(true);
            }
        });
    }

    /**
     * showReopenBtn picks what the send button does: true switches back to the reopen view, false
     * sends. The button is enabled even with empty text until the next edit runs
     * activateSendButton; sendMessage still ignores empty text.
     */
    private void showChatBtn(final boolean showReopenBtn) {
        chatBtn.setVisibility(View.VISIBLE);
        reopenBtn.setVisibility(View.GONE);
        chatTxt.setVisibility(View.VISIBLE);
        shortcutBtn.setVisibility(View.VISIBLE);
        chatBtn.setEnabled(true);

        chatBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(showReopenBtn){
                    showReopenBtn();
                }else {
                    sendMessage();
                }
            }
        });
    }

    /**
     * Shows ErrorFragment in R.id.frame_container in place of whatever is there; with no
     * FragmentManager nothing happens.
     */
    private void noData(){

        Fragment fragment = new ErrorFragment();
        FragmentManager fragmentManager = getFragmentManager();
        if (fragment != null && fragmentManager != null) {
            fragmentManager
                    .beginTransaction()
                    .replace(R.id.frame_container, fragment).commit();
        }
    }

    /**
     * Sends a signed request telling the server the user is replying in this conversation. The
     * response goes through RequestHelper.parseResponse with its result unused, and errors are
     * ignored; the reply itself is sent separately either way.
     */
    private void notifyPusherUserIsReplying(){
        String url = Constants.REPLYING_IN_CHAT;
        String deviceId = DateAndPrefsUtils.getStringDataFromPrefs(getActivity(), "deviceId");
        String token = GeneralUtils.getToken(getActivity());
        try {
            JSONObject payload = new JSONObject();
            payload.put("conversationId", conversationId);
            payload.put("appId", appId);
            payload.put("postId", copyQId);
            payload.put("accountId", loggedUser.getAccountId());
            payload.put("token", token);
            payload.put("deviceId", deviceId);
            payload.put("timestamp", new Date().getTime());
            // The signing key is JWTHelper.sharedKey with the device id appended, the same scheme
            // as the reply and transcript requests.
            String sharedSecurityKey = JWTHelper.sharedKey + deviceId;
            String jwtMsg = JWTHelper.generateJWTString(sharedSecurityKey, payload.toString().trim());

            // The device id travels in plain form beside the JWT, which goes in the mobileData
            // query parameter.
            url = url + "?deviceId=" + deviceId + "&mobileData=" + jwtMsg.trim();
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(
                    com.android.volley.Request.Method.GET, url.trim(), null,
                    new com.android.volley.Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response)
                        {
                            if(response!=null){
                                try {
                                    RequestHelper.parseResponse(response);
                                } catch (JSONException ignored) {
                                }
                            }
                        }
                    }, new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });

            RequestManager.getRequestQueue().add(jsObjRequest);

        } catch (JSONException e) {
        }
    }

    /**
     * Empty text sends nothing. The replying notice is queued before the reply, but both go
     * through the Volley queue and their responses arrive independently.
     */
    private void sendMessage(){
        if (chatTxt.getText().toString().length() > 0) {
            notifyPusherUserIsReplying();
            replyToQuestion();
        }
    }

	/**
	 * Not a Fragment callback; it finishes the host activity, which closes this screen with it.
	 */
	public void onBackPressed(){
		getActivity().finish();
	}

	/**
	 * The chatBtn case runs only while this fragment is still chatBtn's listener, which
	 * showChatBtn replaces.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.questionShortcutBtn:
            bottomSheet = new BottomSheet.Builder(getActivity());
            // The sheet offers the unsubscribe menu when subscribed and the plain list otherwise,
            // so its content follows currentUserIsSubscribed.
            if(currentUserIsSubscribed)
                bottomSheet.sheet(R.menu.unsubscribe_list);
            else
                bottomSheet.sheet(R.menu.list);

            bottomSheet.listener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch(which){
                        case R.id.uploadImage:
                            importImageFromGallery();
                            break;
                        case R.id.subscribe:
                            // Subscribing needs a positive app id and a conversation id; the
                            // boolean returned by connectConversationChannel becomes the new
                            // subscription state.
                            if ( appId > 0 && conversationId != null) {
                                currentUserIsSubscribed = PusherHelper.connectConversationChannel(String.valueOf(conversationId));
                            }
                            break;
                        case R.id.unsubscribe:
                            if ( appId > 0) {
                                // Leaves the channel, shows the no_updates message and marks the
                                // user unsubscribed, so the next sheet shows the subscribe list.
                                PusherHelper.unSubscribeConversationChannel(String.valueOf(conversationId));
                                NotificationsUtils.showDialogWithPlainMessage(getActivity(), getActivity().getResources().getString(R.string.info),
                                        getActivity().getResources().getString(R.string.no_updates));
                                currentUserIsSubscribed = false;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }).show();
			break;
		case R.id.chatBtn:
			sendMessage();
			break;
		}
	}

	/**
	 * ACTION_PICK on external image storage lets the user choose one image; the result comes back
	 * to onActivityResult under RESULT_LOAD_IMG.
	 */
	public void importImageFromGallery(){
        Intent galleryIntent = new Intent(
                Intent.ACTION_PICK,
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(galleryIntent, RESULT_LOAD_IMG);
    }

    /**
     * Handles two independent cases in one method: a successful gallery pick with data, and the
     * close request. The else branch shows the choose-image toast for every result that is not
     * such a pick, and the close check below runs regardless of the first.
     */
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		try{
			if (requestCode == RESULT_LOAD_IMG && resultCode == Activity.RESULT_OK
					&& data != null) {

				Uri selectedImage = data.getData();
                getImageFromData(selectedImage);
                // imgDecodableString is the file path read from MediaStore, null if the query fails;
                // a null path decodes to no bitmap, so nothing is uploaded.
                Bitmap bitmap = GeneralUtils.resizeBitmap(BitmapFactory.decodeFile(imgDecodableString));

                // The picked image, passed through GeneralUtils.resizeBitmap, is uploaded by
                // SendDmImageAsyncTask set up with this conversation, the user's account and
                // community, the file path as content, REPLY_TO_CHAT as url and the progress bar.
                if(bitmap!=null){
                    List<Bitmap> attachments = new ArrayList<>();
                    attachments.add(bitmap);

                    SendDmImageAsyncTask imgUploadTask = new SendDmImageAsyncTask();
                    imgUploadTask.context = getActivity();
                    imgUploadTask.appId = appId;
                    imgUploadTask.accountId = loggedUser.getAccountId();
                    imgUploadTask.communityShortName = loggedUser.getDefaultCommunityShortName();
                    imgUploadTask.communityId = loggedUser.getDefaultCommunityId();
                    imgUploadTask.content = imgDecodableString;
                    imgUploadTask.conversationId = conversationId;
                    imgUploadTask.attachedBitmaps = attachments;
                    imgUploadTask.url = Constants.REPLY_TO_CHAT;
                    imgUploadTask.progressBar = mProgress;
                    imgUploadTask.execute();

                }
                // Logged for each successful pick, whether or not a bitmap was decoded and
                // uploaded.
                AnalyticsUtils.uploadFileInQuestion(conversationId, loggedUser.getAccountId(), appId, loggedUser.getDefaultCommunityShortName());
			}
            else {
				Toast.makeText(getActivity(),
						getActivity().getResources().getString(R.string.choose_image), Toast.LENGTH_LONG).show();
			}

            // After a close result: a confirmation dialog, the reopen view, and a local "C" item
            // with the logged user as author and the closed-conversation label as content, added
            // at index 0.
            if (requestCode == CLOSE_REQUEST) {
                try{
                    NotificationsUtils.showDialogWithPlainMessage(getActivity(), getResources().getString(R.string.success_action), getResources().getString(R.string.closed_conversation));
                showReopenBtn();

                Chat q = new Chat(conversationId);
                q.setType("C");
                q.setAuthor(new Moderator(loggedUser.getAccountId(), loggedUser.getName(), loggedUser.getAvatar()));
                q.setContent(Html.fromHtml(getResources().getString(R.string.closed_conversation_label)).toString());

                if(adapter!=null){
                    // An empty list just gains the item; otherwise it goes in at index 0 and the
                    // list moves to the last position. The local item is only shown when an
                    // adapter exists.
                    if(chatBlocks.size()==0)
                        chatBlocks.add(q);
                    else{
                        chatBlocks.add(0, q);
                        chatListView.setSelection(adapter.getCount()-1);
                    }
                    adapter.notifyDataSetChanged();
                    chatListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                }
                // Inviting and the subscriber list are hidden for a closed conversation.
                addMoreModeratorsItem.setVisible(false);
                subscribersNrItem.setVisible(false);

                }catch(Exception e){
                    LogUtils.log("Error on rendering user message on question."+e.getMessage());
                }
            }
		} catch (Exception e) {
			// Any other failure in this method is only logged.
			LogUtils.log(e.getMessage());
		}
	}

    /**
     * Reads the file path of the picked image from the MediaStore DATA column of the first row. If
     * the query returns no cursor or the row cannot be read, the exception is logged and the path
     * stays null.
     */
    private void getImageFromData(Uri selectedImage) {
        // No earlier pick's path is left to upload when this one cannot be read.
        imgDecodableString = null;
        try{
            String[] filePathColumn = { MediaStore.Images.Media.DATA };

            // Get the cursor
            Cursor cursor = getActivity().getContentResolver().query(
                    selectedImage, filePathColumn, null, null, null);
            // Move to first row
            cursor.moveToFirst();

            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            imgDecodableString = cursor.getString(columnIndex);
            cursor.close();
        }catch(Exception e){
            LogUtils.log("Error getting image from data in question chat fragment");
        }
    }

    /**
     * Non-static inner class, so send reads the fragment's loggedUser, coreQA, postId, adapter and
     * chatTxt directly. The constructor keeps only the activity, conversation id, app id, content,
     * type and button; the list and text parameters are not stored.
     */
    public class ReplyChat {
        public String content;
        public String type;
        public String postToType;
        /**
         * Holds the app id passed to the constructor; it goes into the payload as appId.
         */
        public int postTo;
        public Button chatBtn;
        private String url;
        private Activity activity;
        private String conversationId;

        public ReplyChat(Activity activity, String conversationId, int appId, ListView chatListView, EditText chatTxt, String content, String type, Button chatBtn) {
            this.activity = activity;
            this.conversationId = conversationId;
            this.postTo = appId;
            this.content = content;
            this.type = type;
            this.chatBtn = chatBtn;
        }

        /**
         * Builds and signs the payload, disables the button, then queues a GET; the listener
         * re-enables the button on a parsed response, and showError does so on a failure.
         */
        public void send() {

            try {
                 url = Constants.COMMUNITY_QA_REPLY;
                 String deviceId = DateAndPrefsUtils.getStringDataFromPrefs(activity, "deviceId");
                 String token = GeneralUtils.getToken(activity);
                 JSONObject payload = new JSONObject();
                 payload.put("conversationId", conversationId);
                 payload.put("communityId", loggedUser.getDefaultCommunityId());
                 // The HTML content is turned into styled text before going into the payload.
                 payload.put("content", Html.fromHtml(content));
                 payload.put("appId", postTo);
                 // Only core Q&A replies carry postId, type "A" and pending true; other replies
                 // send no type field.
                 if(coreQA) {
                     payload.put("postId", postId);
                     payload.put("type", "A");
                     payload.put("pending", true);
                 }
                 payload.put("token", token);
                 payload.put("deviceId", deviceId);
                 payload.put("timestamp", new Date().getTime());
                 String sharedSecurityKey = JWTHelper.sharedKey + deviceId;
                 String jwtMsg = JWTHelper.generateJWTString(sharedSecurityKey, payload.toString().trim());

                 url = url + "?deviceId=" + deviceId + "&mobileData=" + jwtMsg.trim();
                 // Disabled while the request is pending so the same text cannot be sent twice.
                 if (chatBtn != null) {
                     chatBtn.setEnabled(false);
                     chatBtn.setBackground(getActivity().getResources().getDrawable(R.drawable.ic_send_disabled));
                 }
                JsonObjectRequest jsObjRequest = new JsonObjectRequest(
                        com.android.volley.Request.Method.GET, url.trim(), null,
                        new com.android.volley.Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response)
                            {
                                if(response!=null){
                                    try {
                                        // A non-null parse result leads to
                                        // connectConversationChannel being called again and to the
                                        // returned "data", if any, being parsed as a Chat.
                                        String result = RequestHelper.parseResponse(response);
                                            if (result != null) {

                                                PusherHelper.connectConversationChannel(conversationId);

                                                if (!response.isNull("data")) {
                                                    JSONObject dataObj = response.getJSONObject("data");
                                                    Gson gson = new Gson();
                                                    Chat chat = gson.fromJson(dataObj.toString(), Chat.class);
                                                    if (chat != null && adapter != null && chatListView != null) {
                                                        chatTxt.setText("");
                                                        // Only the parsed object's content is rewritten
                                                        // here; it is not added to chatBlocks, which gains
                                                        // posts through onEvent and transcript loads.
                                                        chat.setContent(AdapterHelper.parseChatAttachments(chat.getAttachments(), chat.getContent()));
                                                        adapter.notifyDataSetChanged();
                                                        chatListView.setSelection(adapter.getCount() - 1);
                                                        chatListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                                                    }
                                                    AnalyticsUtils.coreQAChat(loggedUser.getAccountId(), appId, loggedUser.getDefaultCommunityShortName());
                                                }
                                            }

                                        // Reached for any non-null response, so the button comes
                                        // back even when the parse result was null; a null
                                        // response skips all of this and leaves the button
                                        // disabled.
                                        if (ReplyChat.this.chatBtn != null) {
                                            ReplyChat.this.chatBtn.setEnabled(true);
                                            ReplyChat.this.chatBtn.setBackground(activity.getResources().getDrawable(R.drawable.ic_send));
                                        }
                                    } catch (JSONException e) {
                                        // A malformed response is handled like a network error:
                                        // button back on and an error snackbar.
                                        showError(ReplyChat.this.chatBtn);
                                    }
                                }
                            }
                        }, new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showError(ReplyChat.this.chatBtn);
                        LogUtils.log("Question chat fragment error on reply: " + error.getMessage());
                    }
                });

                RequestManager.getRequestQueue().add(jsObjRequest);
            } catch (JSONException e) {
                // The payload is built before the button is disabled, so here showError only
                // re-enables it and shows the snackbar.
                showError(chatBtn);
            }
        }
    }

    /**
     * The text is trimmed here, so leading and trailing spaces are not sent; type "C" is stored on
     * ReplyChat.
     */
    private void replyToQuestion() {
        CoreQAChatFragment.ReplyChat replyChat = new CoreQAChatFragment.ReplyChat(getActivity(), conversationId, appId, chatListView, chatTxt, chatTxt.getText().toString().trim(), "C", chatBtn);
        replyChat.send();
    }

    /**
     * Being static, it changes the conversation id for every instance and for the event checks.
     */
    public static void setConversationId(String conversationId) {
        CoreQAChatFragment.conversationId = conversationId;
    }

    /**
     * Records this class name as the last activity in the app's private preferences each time the
     * screen pauses.
     */
    @Override
    public void onPause() {
        super.onPause();
        // commit writes synchronously before the fragment is paused.
        SharedPreferences prefs = getActivity().getSharedPreferences("BravazoModeratorPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("lastActivity", CoreQAChatFragment.this.getClass().getName());
        editor.commit();
    }

    /**
     * onStart and onResume set the flag after the superclass call; onStop clears it before, and
     * onDestroy after.
     */
    @Override
    public void onStart() {
        super.onStart();
        currentlyRunning = true;
    }

    @Override
    public void onStop() {
        currentlyRunning = false;
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        currentlyRunning = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        currentlyRunning = true;
    }

    /**
     * Accepts only post types C, F, A and S for the shown conversation. The message is unescaped
     * from HTML and the author mapped to a Moderator; any exception, such as a null type or id, is
     * logged and the event dropped.
     */
    public void onEvent(final QuestionChatEvent event) {
        try {
            if ((event.getType().equals("C") || event.getType().equals("F") ||
                    event.getType().equals("A") || event.getType().equals("S")) &&
                    event.getConversationId().equals(conversationId)) {

                final Chat newChatItem = new Chat(event.getAppId(), Html.fromHtml(event.getMessage()).toString(), event.getDateCreated(),
                        new Moderator(event.getAuthor().getId(), event.getAuthor().getAlias(), event.getAuthor().getAvatar()), false);

                newChatItem.setAttachments(event.getAttachmentPosts());

                // Skipped until the first transcript response builds the adapter.
                if (adapter != null && newChatItem != null) {
                    replying = false;
                    // Skips the update once the fragment is detached, since getActivity() would
                    // be null.
                    if (isAdded()) {
                        // greenrobot EventBus calls onEvent on the posting thread, so the list's data
                        // and views are changed on the UI thread.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // New posts are inserted at index 0, the newest end of the list, as
                                // is the closed-conversation item. The list is then scrolled to the
                                // last adapter position.
                                chatBlocks.add(0, newChatItem);
                                // The subtitle shows "last activity at" with the formatted time
                                // when getTime returns text, and falls back to the author's email,
                                // or a space, otherwise.
                                String lastUpdated = DateAndPrefsUtils.getTime(newChatItem.getLastUpdated());
                                if (lastUpdated != null && lastUpdated.length() > 0) {
                                    mActionBar.setSubtitle(lastUpdated != null ? Html.fromHtml("<small>" + "last activity at " + lastUpdated + "</small>") : "");
                                } else {
                                    mActionBar.setSubtitle(authorEmail != null ? Html.fromHtml("<small>" + CoreQAChatFragment.this.authorEmail + "</small>") : " ");
                                }
                                adapter.notifyDataSetChanged();
                                chatListView.setSelection(adapter.getCount() - 1);
                                chatListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                            }
                        });
                    }
                }
            }
        }catch(Exception e){
            LogUtils.log("Error on question chat: "+e.getMessage());
        }
    }

    /**
     * Switches to the reopen view when a close event for the shown conversation arrives while the
     * screen is running; any exception, including a missing activity, is swallowed.
     */
    public void onEvent(CloseConversationEvent event) {
        try {
                if (currentlyRunning && event.getConversationId().equals(conversationId)) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showReopenBtn();
                        }
                    });
                }
        }catch (Exception e){}
    }

    /**
     * A reopen event for the shown conversation restores the input with a send button that sends,
     * through showChatBtn(false).
     */
    public void onEvent(ReopenConversationEvent event) {
        if (currentlyRunning && event.getConversationId().equals(conversationId)) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showChatBtn(false);
                }
            });
        }
    }

	/**
	 * Removes any items already in the menu before inflating menu_question, then keeps the
	 * subscribers and invite items so a close result can hide them.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
		inflater.inflate(R.menu.menu_question, menu);
        subscribersNrItem = menu.findItem(R.id.subscribersMenuItem);
        subscribersNrItem.setIcon(getResources().getDrawable(R.drawable.user));
        addMoreModeratorsItem = menu.findItem(R.id.action_invite_more);
        MenuItem infoItem = menu.findItem(R.id.infoMenuItem);
		super.onCreateOptionsMenu(menu, inflater);
	}

    /**
     * Handled items break out and still return the superclass result; unhandled items return it
     * directly.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.subscribersMenuItem:
                showUserList();
                break;
            case R.id.infoMenuItem:
                // With qNiceId 7 the dialog title reads "Q7 - Visitor Info"; a null question
                // content is shown as an empty string.
                NotificationsUtils.showQuestionDialog(getActivity(), "Q" + qNiceId + " - Visitor Info", contentQ != null ? contentQ : "", authorName, phone, authorEmail, landingPage, ip);
                break;
            case R.id.inviteMembersMenuItem: {
                Intent intent = new Intent(getActivity(), InviteMembersActivity.class);

                Bundle bundle = new Bundle();
                bundle.putInt("origin", 20);
                // questionId is left out here when there is no id argument, while the groups
                // screen below gets 0 instead. Both screens receive the current assignees.
                if (copyQId != null)
                    bundle.putInt("questionId", Integer.parseInt(copyQId));
                bundle.putString("conversationId", conversationId);
                bundle.putInt("appId", appId);
                bundle.putParcelableArray("assignees", assignees);
                intent.putExtras(bundle);
                ActivityCompat.startActivity(getActivity(), intent, null);
            }
            break;
            case R.id.inviteGroupsMenuItem: {
                Intent intentGroup = new Intent(getActivity(), InviteMembersAndGroupsToQuestionActivity.class);

                Bundle bundleGroup = new Bundle();
                bundleGroup.putInt("origin", 20);
                bundleGroup.putInt("questionId", copyQId != null ? Integer.parseInt(copyQId) : 0);
                bundleGroup.putString("conversationId", conversationId);
                bundleGroup.putInt("appId", appId);
                bundleGroup.putParcelableArray("assignees", assignees);
                intentGroup.putExtras(bundleGroup);
                ActivityCompat.startActivity(getActivity(), intentGroup, null);
            }
            break;
            // Starts the close action, then toggles the bottom bar from the send button's state:
            // enabled gives the reopen view, disabled gives the input with a send button that
            // switches back to the reopen view.
            case R.id.closeConversation: {
                CloseQuestionsAction closeQuestion = new CloseQuestionsAction(getActivity(), appId, loggedUser.getAccountId(), loggedUser.getDefaultCommunityShortName(), conversationId, loggedUser);
                closeQuestion.closeConversation();
                if(chatBtn.isEnabled()){
                    showReopenBtn();
                }
                else{
                    showChatBtn(true);
                }
                break;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
		return super.onOptionsItemSelected(item);
	}

    /**
     * Maps each assignee to a moderator from the local database, skipping ids it does not know.
     * With none found it shows the no_members message; otherwise it reads the online ids from
     * preferences and opens the subscriber dialog with the "Q" number, logging any error.
     */
    private void showUserList() {
        ArrayList<Moderator> moderators = new ArrayList<>();
        if (assignees != null) {
            for (int i = 0; i < assignees.length; i++) {
                Assignee ass = assignees[i];
                Moderator mod = DatabaseHelper.findModeratorById(getActivity(), ass.getId());
                if (mod != null)
                    moderators.add(mod);
            }
        }
        if(moderators.size()>0) {
            try {
                ArrayList<String> list = DateAndPrefsUtils.getStringArrayPref(getActivity(), "onlineIds");
                List<Moderator> onlineUsers = DatabaseHelper.getOnlineModerators(getActivity(), list);
                NotificationsUtils.showQuestionSubscribers(getActivity(), moderators, onlineUsers,
                        loggedUser.getDefaultCommunityId(), appId, authorName,
                        conversationId, null, "Q" + qNiceId);
            } catch (Exception e) {
                LogUtils.log("Error saving users in prefferences" + e.getMessage());
            }
        }else{
            NotificationsUtils.showDialogWithPlainMessage(getActivity(), getResources().getString(R.string.info), getResources().getString(R.string.no_members));
        }
    }

    /**
     * Puts the send button back in its enabled state and shows the error_sending_message snackbar.
     */
    private void showError(Button chatBtn) {
        // Nothing happens without a button or once the view is gone, including no snackbar.
        if (chatBtn != null && rootView != null) {
            chatBtn.setEnabled(true);
            chatBtn.setBackground(getActivity().getResources().getDrawable(R.drawable.ic_send));
            Snackbar.make(rootView, getActivity().getResources().getString(R.string.error_sending_message), Snackbar.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onLoadMore() {
        // Runs another transcript request with the grown page size. The row the user reads,
        // counted from the newest, and its offset are kept: once the request returns, its response
        // re-enables loading if more rows remain and puts that row back in place.
        lastSeenIndex = chatListView.getCount() - chatListView.getFirstVisiblePosition();
        // Pixel offset of the first visible row, or 0 when the list has no children.
        top = chatListView.getChildAt(0) != null ? chatListView.getChildAt(0).getTop() : 0;
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Built on the background thread, but getConversation only assembles the request
                // and adds it to the Volley queue, whose listener does the UI work.
                CoreQAChatFragment.GetQTranscript task = new CoreQAChatFragment.GetQTranscript(getActivity(),conversationId, appId,chatListView);
                task.getConversation();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // getConversation only queued the request, so this runs before its response.
                adapter.notifyDataSetChanged();
                super.onPostExecute(result);
            }

        };
        task.execute();
    }

    /**
     * Non-static inner class: the response writes straight into the fragment's fields, including
     * chatBlocks, adapter, conversationId, appId, landingPage, phone, ip and canLoadMore, and
     * reads count, postId, qNiceId and mActionBar.
     */
    public class GetQTranscript {
        private Activity activity;
        private String conversationId;
        private int appId;
        private TopLoadMoreListView chatListView;

        public GetQTranscript(Activity activity, String conversationId, int appId, TopLoadMoreListView chatListView) {
            this.activity = activity;
            this.conversationId = conversationId;
            this.appId = appId;
            this.chatListView = chatListView;
        }

        /**
         * Builds and signs the transcript request for the current page size, grows count, and
         * queues it; everything else happens in the response listener.
         */
        public void getConversation() {
            if (Looper.getMainLooper() == null) {
                Looper.prepare();
            }

            String url = Constants.Q_CONVERSATION;
            String deviceId = DateAndPrefsUtils.getStringDataFromPrefs(activity, "deviceId");
            String token = GeneralUtils.getToken(activity);

            JSONObject payload = new JSONObject();
            try {
                payload.put("token", token);
                payload.put("deviceId", deviceId);
                // Asks for posts of the listed types for this conversation and post, sorted by id,
                // at most count rows.
                payload.put("postTypes", "Q,A,C,S,F,A,E,P,K");
                payload.put("appId", appId);
                payload.put("sort", "id");
                payload.put("pageSize", count);
                payload.put("conversationId", conversationId);
                payload.put("postId", postId);
                payload.put("timestamp", new Date().getTime());

                String sharedSecurityKey = JWTHelper.sharedKey + deviceId;
                String jwtMsg = JWTHelper.generateJWTString(sharedSecurityKey, payload.toString().trim());

                url = url + "?deviceId=" + deviceId + "&mobileData=" + jwtMsg.trim();
                // The page size grows by 20 before the response arrives, so the check below
                // compares the size of this request, count - 20, with the total. For example, the
                // first call asks for 20 rows and leaves count at 40; with a total of 35, 20 < 35
                // lets the next load ask for 40.
                count = count + 20;
                JsonObjectRequest jsObjRequest = new JsonObjectRequest(
                        com.android.volley.Request.Method.GET, url.trim(), null,
                        new com.android.volley.Response.Listener<JSONObject>() {
                            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                            @SuppressWarnings("unchecked")
                            @Override
                            public void onResponse(JSONObject response) {
                                if(response!=null){
                                    try {
                                        // Each response replaces chatBlocks with its "data" array,
                                        // so after a load-more the list is rebuilt from the
                                        // response rather than appended to.
                                        String result = RequestHelper.tempParseResponse(response);
                                        if (result != null) {
                                            JSONObject obj = new JSONObject(result);

                                            if (obj.has("data") && !obj.isNull("data")) {
                                                JSONArray dataArray = obj.getJSONArray("data");
                                                Gson gson = new Gson();
                                                Type listType = new TypeToken<List<Chat>>() {
                                                }.getType();

                                                chatBlocks = gson.fromJson(dataArray.toString(), listType);
                                                fakeChatListView.setVisibility(View.GONE);
                                                chatListView.setVisibility(View.VISIBLE);

                                            }
                                            // The root is read from the raw response, while "data"
                                            // and "total" come from the parsed result.
                                            if (response.has("conversationRoot") && !response.isNull("conversationRoot")) {
                                                JSONObject conversationRootObj = response.getJSONObject("conversationRoot");
                                                Gson gsonAssignees = new Gson();
                                                Type listType = new TypeToken<Assignee[]>() {
                                                }.getType();
                                                // getJSONArray throws when "assignees" is missing,
                                                // and the JSONException skips the rest of the root,
                                                // the total and the canLoadMore update, leaving only
                                                // the log line.
                                                Assignee[] parselableAssignees = gsonAssignees.fromJson(conversationRootObj.getJSONArray("assignees").toString(), listType);
                                                populateQuestionAssignees(parselableAssignees);
                                                // Overwrites the static conversation id with the
                                                // server's value.
                                                conversationId = conversationRootObj.getString("conversationId");
                                                landingPage = conversationRootObj.getString("landingPage");

                                                Gson gsonAuthor = new Gson();
                                                Author author = gsonAuthor.fromJson(conversationRootObj.getJSONObject("author").toString(), Author.class);
                                                if (author != null) {
                                                    // Author has no phone field; the root's author carries it.
                                                    phone = conversationRootObj.getJSONObject("author").optString("phone", null);
                                                    ip = author.getIp();
                                                }
                                                Gson gson = new Gson();
                                                Chat chat = gson.fromJson(conversationRootObj.toString(), Chat.class);

                                                if (chat != null) {
                                                    if(qNiceId>0){
                                                        mActionBar.setTitle("Q" + qNiceId + " " + chat.getAuthor().getAlias());
                                                    }else{
                                                        mActionBar.setTitle(chat.getAuthor().getAlias());
                                                    }

                                                    // Later requests use this app id from the root chat.
                                                    appId = chat.getAppId();
                                                    subscribersNr = chat.getAssignees() != null ? chat.getAssignees().length : 0;
                                                    assignee = chat.getAssignees() != null ? chat.getAssignees() : new Assignee[0];

                                                    String lastUpdated =   DateAndPrefsUtils.getTime(chat.getLastUpdated());
                                                    if(lastUpdated!=null && lastUpdated.length()>0){
                                                        mActionBar.setSubtitle(lastUpdated != null ? Html.fromHtml("<small>" + "last activity at " + lastUpdated + "</small>") : "");
                                                    }else{
                                                        mActionBar.setSubtitle(authorEmail!=null? Html.fromHtml("<small>" + authorEmail + "</small>"): " ");
                                                    }
                                                    // A closed status in the root switches to the reopen
                                                    // view even if the arguments said open.
                                                    if(conversationRootObj.has("status") && conversationRootObj.getInt("status") == Constants.CLOSED_Q){
                                                        showReopenBtn();
                                                    }
                                                }
                                            }
                                            totalCount = obj.getInt("total");
                                            // Example: the second request asks for 40 rows and
                                            // leaves count at 60; with a total of 35, 60 - 20 = 40
                                            // is at least 35, so no more loads are offered.
                                            if(count - 20>=totalCount)
                                                canLoadMore=false;
                                        }
                                    } catch (JSONException e1) {
                                        LogUtils.log("Error loading question conversation");
                                    }
                                }
                                // Runs even after a parse failure, building an adapter from
                                // whatever chatBlocks already holds; only an empty list falls
                                // through to the no-data text.
                                if (!chatBlocks.isEmpty() && activity!=null) {
                                    // A new adapter is built on each response, replacing the one
                                    // the reply and event handlers use.
                                    adapter = new ChatAdapter(activity, chatBlocks,appId, chatListView);
                                    setConversationId(conversationId);

                                    // activity, not getActivity(), which is null once the user has left.
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            chatListView.setAdapter(adapter);
                                            chatListView.invalidateViews();
                                            chatListView.setVisibility(View.VISIBLE);
                                            chatListView.setSelection(adapter.getCount()-1);
                                            // A load-more ends here, with this response's canLoadMore,
                                            // and keeps the row the user was reading in place.
                                            chatListView.setCanLoadMore(canLoadMore);
                                            chatListView.onLoadMoreComplete();
                                            // Positive only after onLoadMore saved a position;
                                            // posting defers the restore to a later pass of the UI
                                            // thread, after this setAdapter.
                                            if (lastSeenIndex > 0) {
                                                chatListView.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // setSelectionFromTop is called only on API 21 and above.
                                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                                            chatListView.setSelectionFromTop(chatListView.getCount() - lastSeenIndex, top);
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    });
                                }
                                else if (rootView != null) {
                                    // The no-data text replaces the placeholder list, unless the user
                                    // has left and the view is gone.
                                    RelativeLayout defaultLayout = (RelativeLayout) rootView.findViewById(R.id.defaultLayout);
                                    defaultLayout.setVisibility(View.VISIBLE);
                                    TextView noData = (TextView) rootView.findViewById(R.id.author_msg);
                                    noData.setText(getResources().getString(R.string.question_no_data));
                                    GeneralUtils.overrideFonts(getActivity(), noData, false);
                                    fakeChatListView.setVisibility(View.GONE);
                                }
                            }
                        }, new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Logs whether a network was available along with the error message.
                        LogUtils.log(NetworkUtils.isNetworkAvailable(getActivity())+" / "+ "Question Chat error: " + error.getMessage());
                        // A failed load-more lets the list ask again.
                        chatListView.onLoadMoreComplete();
                    }
                });

                // Reached only when the payload was built; a JSONException earlier skips the
                // request and leaves count unchanged.
                RequestManager.getRequestQueue().add(jsObjRequest);
            } catch (JSONException ignored) {
            }
        }
    }

    /**
     * Unregisters from EventBus and drops rootView, so later showError calls and the no-data
     * branch find no view and do nothing.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
        rootView=null;
    }
}
