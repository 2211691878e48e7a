/*
 * Shows one question conversation as a chat for a moderator, who can reply, attach a gallery
 * image, subscribe to or leave its live channel, close or reopen it, and invite members or groups.
 * onCreateView reads the fragment arguments, wires the reply controls and queues a GetQTranscript
 * request. Its response replaces chatBlocks, builds a ChatAdapter and restores the scroll position
 * after a load-more. Replies go out through ReplyChat, and EventBus events add incoming posts or
 * switch between reply and reopen controls. Most requests are signed JWT GETs keyed by the device
 * id. The static conversationId and currentlyRunning are shared by every instance, and the
 * EventBus registration lasts from onCreateView to onDestroyView.
 */
package com.bravazo.mod.fragments;

import android.Manifest;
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
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.android.volley.Request;
import com.android.volley.Response;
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
import com.bravazo.mod.main.events.ReplyingChatEvent;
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

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener for the shortcut and send buttons and
 * TopLoadMoreListView.OnTopLoadMoreListener so that reaching the top of the list calls onLoadMore.
 * conversationId and currentlyRunning are static, so a second instance of this fragment overwrites
 * the values the first one reads in its event handlers.
 */
public class QuestionChatFragment extends Fragment implements View.OnClickListener, TopLoadMoreListView.OnTopLoadMoreListener {


    /**
     * ListView that holds the chat data
     */
    TopLoadMoreListView chatListView;
    /**
     * Button used to send a reply
     */
    Button chatBtn;
    /**
     * Button used to reopen a question
     */
    Button reopenBtn;
    /**
     * Button that opens list of actions available in a conversation
     */
    Button shortcutBtn;
    /**
     * Bottom section where reply action is added
     */
    RelativeLayout bottomLayout;
    /**
     * Conversation id
     */
    public static String conversationId;
    /**
     * flag used to check if the fragment is currently running.
     */
    public static boolean currentlyRunning = false;
    /**
     * Moderator reply content
     */
    MultiAutoCompleteTextView chatTxt;
    /**
     * list that contains all messages of the conversation
     */
    private List<Chat> chatBlocks = new ArrayList<>();
    /**
     * ActionBar reference
     */
    private ActionBar mActionBar;
    /**
     * Reference to the loader
     */
    private ProgressBar mProgress;
    /**
     * Conversation status
     */
    private int questionStatus = Constants.OPEN_Q;
    /**
     * Question id
     */
    private String copyQId;
    /**
     * Conversation number of users
     */
    private int subscribersNr = 0;
    /**
     * Conversation assignees
     */
    private Assignee[] assignee = null;
    /**
     * Recipient post id
     */
    private int postId;
    /**
     * Recipient app id
     */
    private int appId;
    /**
     * Recipient email address
     */
    private String authorEmail;
    /**
     * Recipient name
     */
    private String authorName;
    /**
     * Selected ids
     */
    private List<Integer> selectedIds = null;
    /**
     * Check if current user is subscribed to conversation
     */
    private boolean currentUserIsSubscribed = false;
    /*
    Flag used to check if user performs a new reply
    */
    private boolean replying = false;
    /*
    Reference to the current logged user
     */
    private User loggedUser;
    /**
     * Items count
     */
    private int count = 20;
    /*
    Reference to the root view of the fragment
     */
    private View rootView;
    /**
     * Store decoded image path
     */
    private String imgDecodableString;
    private boolean active = true;
    /**
     * Stores question content
     */
    private String contentQ = null;
    /**
     * Question nice id
     */
    private int qNiceId = 0;
    /**
     * Last seen index: the row read when loading more, counted from the newest row
     */
    private int lastSeenIndex = -1;
    /**
     * Value of the top view
     */
    private int top = -1;
    /**
     * item count
     */
    private int totalCount = 0;
    /**
     * More items can be loaded
     */
    private boolean canLoadMore = true;
    /**
     * Gallery code
     */
    private static int RESULT_LOAD_IMG = 0;
    /**
     * Close conversation request code
     */
    private static final int CLOSE_REQUEST = 1;
    /**
     * Store moderators
     */
    private Moderator[] mods = new Moderator[0];
    /**
     * Store assignees
     */
    private Assignee[] assignees = new Assignee[0];
    /**
     * Bottom sheet used for showing actions
     */
    private BottomSheet.Builder bottomSheet;
    /**
     * Chat adapter
     */
    public ChatAdapter adapter;
    /**
     * Reference to MenuItem to be removed when closing or resolving conversation
     */
    private MenuItem addMoreModeratorsItem;
    /**
     * Reference to MenuItem
     */
    private MenuItem subscribersNrItem;
    /**
     * Keyboard interaction
     */
    private InputMethodManager imm;
    /**
     * Ip
     */
    private String ip;
    /**
     * Phone
     */
    private String phone;
    /**
     * Landing page
     */
    private String landingPage;
    /**
     * List view showing placeholder rows while loading
     */
    private ListView fakeChatListView;

    /**
     * Builds the screen in a fixed order: views are looked up, the placeholder list is shown,
     * events are registered, and then the rest runs only if a network is available. Arguments are
     * read before the toolbar, controls and transcript request, because all of them use the values
     * getDataFromBundle sets. Without a network the content is replaced by ErrorFragment and
     * nothing is loaded.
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
        // The placeholder rows stay visible until a transcript response either hides them or shows
        // the no-data layout.
        showFakeDataWhileLoading();

        // Unregistered in onDestroyView, before rootView is cleared.
        EventBus.getDefault().register(this);
        // Without this call the host never calls onCreateOptionsMenu, and subscribersNrItem and
        // addMoreModeratorsItem stay null.
        setHasOptionsMenu(true);
        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // ADJUST_PAN moves the window so the focused reply field stays above the keyboard, instead
        // of resizing the layout.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            Bundle bundle = this.getArguments();
            if (bundle != null) {
                // Without arguments, questionStatus stays OPEN_Q and conversationId keeps whatever
                // static value an earlier instance left, so the channel and transcript below use
                // that id.
                getDataFromBundle(bundle);
                initToolbar();
            }
            addListeners();
            GeneralUtils.overrideFonts(getActivity(), chatTxt, false);
            // mProgress is set only on this branch. It is later handed to the image upload task.
            mProgress = (ProgressBar) rootView.findViewById(R.id.loadingBar);
            loggedUser = DatabaseHelper.getLoggedUser(getActivity());
            List<Moderator> moderators = DatabaseHelper.getModerators(getActivity());
            mods = moderators.toArray(new Moderator[moderators.size()]);
            // Connecting here marks the user as subscribed, which makes the shortcut sheet offer
            // unsubscribe instead of subscribe.
            if (conversationId != null) {
                PusherHelper.connectConversationChannel(conversationId);
                currentUserIsSubscribed = true;
            }

            if (imm != null) {
                imm.showSoftInput(chatTxt, 0);
            }
            // The moderators from the local database feed the reply field's autocomplete. A
            // threshold of 1 shows suggestions after one typed character.
            if (mods != null) {
                ArrayAdapter<Moderator> adapter = new ArrayAdapter<>(getActivity(),
                        android.R.layout.simple_dropdown_item_1line, mods);
                chatTxt.setAdapter(adapter);
                chatTxt.setThreshold(1);
                GeneralUtils.addTokeniser(chatTxt);
            }
            // The send button starts disabled. The text watcher set up in addListeners enables it
            // once the field has text.
            chatBtn.setEnabled(false);
            chatBtn.setBackground(getActivity().getResources().getDrawable(R.drawable.ic_send_disabled));

            // The status from the arguments picks the controls: closed shows the reopen button,
            // while open or in progress shows the reply controls with send behaviour. Any other
            // value leaves the layout as inflated until the transcript reports a closed status.
            if (questionStatus == Constants.CLOSED_Q) {
                showReopenBtn();
            } else if (questionStatus == Constants.OPEN_Q || questionStatus == Constants.INPROGRESS_Q) {
                showChatBtn(false);
            }
            // The first request uses count, which starts at 20, as the page size. getConversation
            // only queues the request, so the view is returned before any rows exist.
            GetQTranscript task = new GetQTranscript(getActivity(), conversationId, appId,
                    chatListView);
            task.getConversation();

        } else {
            noData();
        }
        return rootView;
    }

    /**
     * Show fake data loader while retreiving the real stuff
     */
    private void showFakeDataWhileLoading() {
        fakeChatListView = (ListView) rootView.findViewById(R.id.fakeChatList);
        List<String> dummyData = new ArrayList<>();
        for (int i = 0; i <= 5; i++) {
            dummyData.add("");
        }
        FakeChatAdapter fakeAdapter = new FakeChatAdapter(getActivity(),
                dummyData, fakeChatListView);
        fakeChatListView.setAdapter(fakeAdapter);
    }

    /*
    Enable or disable the reply button
     */
    private void activateSendButton(MultiAutoCompleteTextView chatTxt) {
        if (chatTxt.getText().toString().length() > 0) {
            chatBtn.setEnabled(true);
            chatBtn.setBackground(getActivity().getResources().getDrawable(R.drawable.ic_send));
        } else {
            chatBtn.setEnabled(false);
            chatBtn.setBackground(getActivity().getResources().getDrawable(R.drawable.ic_send_disabled));
        }
    }

    /**
     * Get Data from passed bundle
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
    }

    /**
     * Show the header with info about the question author
     */
    private void initToolbar() {
        mActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (mActionBar != null) {
            if (qNiceId > 0) {
                mActionBar.setTitle("Q" + qNiceId + " " + authorName);
            } else
                mActionBar.setTitle(authorName);

            mActionBar.setSubtitle(authorEmail != null ? Html.fromHtml("<small>" + authorEmail + "</small>") : " ");
        }
    }

    /**
     * Attach click, editor and text listeners to the reply controls
     */
    private void addListeners() {
        chatBtn.setOnClickListener(this);
        chatBtn.setActivated(true);
        bottomLayout.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.abc_slide_in_bottom));
        reopenBtn.setOnClickListener(this);
        shortcutBtn.setOnClickListener(this);
        chatListView.setOnTopLoadMoreListener(this);
        chatTxt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only IME_ACTION_SEND is consumed. Returning false for any other action lets the
                // field handle it as usual.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    sendMessage();
                    handled = true;
                }
                return handled;
            }
        });
        // All three callbacks run the same check. beforeTextChanged still sees the old text, so it
        // is the afterTextChanged call that reflects the edit just made.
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
     * Show a message and user can go back to previous activity (mostly when zero conversations are
     * found for logged user)
     * Display a info message when no data was retrieved
     */
    private void noData() {
        Fragment fragment = new ErrorFragment();

        FragmentManager fragmentManager = getFragmentManager();

        if (fragment != null && fragmentManager != null) {

            fragmentManager.beginTransaction()
                    .replace(R.id.frame_container, fragment).commit();
        }
    }


    /**
     * Tell the server that the current user is replying
     */
    private void notifyPusherUserIsReplying() {
        String url = Constants.REPLYING_IN_CHAT;
        String deviceId = DateAndPrefsUtils.getStringDataFromPrefs(getActivity(), "deviceId");
        String token = GeneralUtils.getToken(getActivity());
        try {
            //get json object
            JSONObject payload = new JSONObject();
            payload.put("conversationId", conversationId);//conversationId - required
            payload.put("appId", appId);
            // postId here carries copyQId, the string from the "id" argument, not the int postId
            // field.
            payload.put("postId", copyQId);
            payload.put("accountId", loggedUser.getAccountId());
            payload.put("token", token);
            payload.put("deviceId", deviceId);
            // The timestamp is the current time in milliseconds, so two signed payloads built for
            // the same conversation still differ.
            payload.put("timestamp", new Date().getTime());
            String sharedSecurityKey = JWTHelper.sharedKey + deviceId;
            String jwtMsg = JWTHelper.generateJWTString(sharedSecurityKey, payload.toString().trim());
            url += "?deviceId=" + deviceId + "&mobileData=" + jwtMsg.trim();
            JsonObjectRequest jsObjRequest = new JsonObjectRequest
                    (Request.Method.GET, url.trim(), null, new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                try {
                                    RequestHelper.parseResponse(response);
                                } catch (JSONException e) {
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    });
            RequestManager.getRequestQueue().add(jsObjRequest);
        } catch (JSONException e) {
        }
    }


    /**
     * Perform actions on send message
     */
    private void sendMessage() {
        if (chatTxt.getText().toString().length() > 0) {
            notifyPusherUserIsReplying();
            replyToQuestion();
        }

    }

    /**
     * Finishes the host activity outright instead of popping this fragment, so the whole
     * conversation screen closes.
     */
    public void onBackPressed() {
        getActivity().finish();
    }

    /**
     * Get button selected id and perform the required action.
     *
     * @param v
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.questionShortcutBtn:
                bottomSheet = new BottomSheet.Builder(getActivity());

                // The sheet's menu depends on currentUserIsSubscribed, so it offers either
                // unsubscribe or subscribe, never both.
                if (currentUserIsSubscribed) {
                    bottomSheet.sheet(R.menu.unsubscribe_list);
                } else {
                    bottomSheet.sheet(R.menu.list);
                }

                bottomSheet.listener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case R.id.uploadImage:
                                importImageFromGallery();
                                break;
                            case R.id.subscribe:
                                // The flag takes the value returned by connectConversationChannel,
                                // so a failed connection keeps the sheet offering subscribe.
                                if (appId > 0 && conversationId != null) {
                                    currentUserIsSubscribed = PusherHelper.connectConversationChannel(String.valueOf(conversationId));
                                }
                                break;
                            case R.id.unsubscribe:
                                // Leaving the channel also shows a dialog saying no further
                                // updates will arrive. Only appId > 0 is checked here.
                                if (appId > 0) {
                                    PusherHelper.unSubscribeConversationChannel(String.valueOf(conversationId));
                                    NotificationsUtils.showDialogWithPlainMessage(getActivity(),
                                            getActivity().getResources().getString(R.string.info),
                                            getActivity().getResources()
                                                    .getString(R.string.no_updates));
                                    currentUserIsSubscribed = false;
                                }
                                break;
                        }
                    }
                }).show();
                break;
            case R.id.chatBtn:
                sendMessage();
                break;
            default:
                break;
        }

    }


    /**
     * Open gallery on image tap
     */
    public void importImageFromGallery() {
        // Create intent to Open Image applications like Gallery, Google Photos
        Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Start the Intent
        startActivityForResult(galleryIntent, RESULT_LOAD_IMG);
    }

    /**
     * Handle activity results
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // When an Image is picked
            if (requestCode == RESULT_LOAD_IMG && resultCode == Activity.RESULT_OK
                    && null != data) {
                // Get the Image from data
                Uri selectedImage = data.getData();
                // This sets imgDecodableString as a side effect. If the lookup fails the field
                // is null, and a null path makes new File throw NullPointerException, which the
                // outer catch logs.
                getImageFromData(selectedImage);

                // The file is read only after write-external-storage permission is held. Without
                // it, permission is requested and the picked image is not shown, so the user has
                // to pick again.
                if (GeneralUtils.checkPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    File attachedImage = new File(imgDecodableString);
                    if (attachedImage.exists()) {
                        // The preview dialog opens only when GeneralUtils.resizeBitmap returns a
                        // bitmap. A file BitmapFactory cannot decode gets no dialog.
                        Bitmap source = BitmapFactory.decodeFile(imgDecodableString);
                        Bitmap bitmap = GeneralUtils.resizeBitmap(source);
                        if (bitmap != null) {
                            showDialogWithBitmapImages(getActivity(), bitmap);
                        }
                    }
                } else {
                    GeneralUtils.requestPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE, Constants.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                }
                // The upload analytics event is recorded for every successful pick, even when
                // permission was missing or no preview was shown.
                AnalyticsUtils.uploadFileInQuestion(conversationId, loggedUser.getAccountId(),
                        appId, loggedUser.getDefaultCommunityShortName());
            } else {
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.choose_image),
                        Toast.LENGTH_LONG).show();
            }

            // After a close, the fragment shows a success dialog, switches to the reopen layout
            // and adds a local "C" entry authored by the logged user to the transcript. It then
            // hides the invite and subscriber menu items. If the options menu was never created
            // those items are null, and the inner catch logs the exception after the list has
            // already been updated.
            if (requestCode == CLOSE_REQUEST) {
                try {
                    NotificationsUtils.showDialogWithPlainMessage(getActivity(),
                            getResources().getString(R.string.success_action),
                            getResources().getString(R.string.closed_conversation));
                    showReopenBtn();
                    Chat q = new Chat(conversationId);
                    q.setType("C");
                    q.setAuthor(new Moderator(loggedUser.getAccountId(), loggedUser.getName(), loggedUser.getAvatar()));
                    q.setContent(Html.fromHtml(getResources().getString(R.string.closed_conversation_label)).toString());
                    if (adapter != null) {
                        // Both branches put the entry at index 0. Only a non-empty list also moves
                        // the selection to the last row before the refresh.
                        if (chatBlocks.size() == 0) {
                            chatBlocks.add(q);
                        } else {
                            chatBlocks.add(0, q);
                            chatListView.setSelection(adapter.getCount() - 1);
                        }
                        adapter.notifyDataSetChanged();
                        chatListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                    }
                    addMoreModeratorsItem.setVisible(false);
                    subscribersNrItem.setVisible(false);
                } catch (Exception e) {
                    LogUtils.log("Error on rendering user message on question." + e.getMessage());
                }
            }
        } catch (Exception e) {
            LogUtils.log(e.getMessage());
        }
    }


    /**
     * Display image attached in new dialog
     *
     * @param bitmap
     */
    public void showDialogWithBitmapImages(Context c, final Bitmap bitmap) {
        MaterialDialog dialog = new MaterialDialog.Builder(c)
                .customView(R.layout.image_attachment, false)
                .positiveText(R.string.upload)
                .negativeText(android.R.string.cancel)
                .theme(Theme.LIGHT)
                .callback(new MaterialDialog.ButtonCallback() {

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        dialog.dismiss();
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

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.dismiss();
                    }
                })
                .build();
        // The image view is looked up after build(), which is when the custom layout has been
        // inflated into the dialog.
        ImageView attachImg = (ImageView) dialog.findViewById(R.id.attachImg);
        attachImg.setImageBitmap(bitmap);
        dialog.show();
    }

    /**
     * Get image from path and store the result in global field to be accessible inside other methods
     *
     * @param selectedImage
     */
    private void getImageFromData(Uri selectedImage) {
        // The MediaStore DATA column gives a file path. A null cursor or a missing column throws,
        // which is logged here and leaves imgDecodableString null, not an earlier pick's path.
        imgDecodableString = null;
        try {
            // Only the DATA column is requested. An empty result makes getString throw, which
            // reaches the catch with the field still null.
            String[] filePathColumn = {MediaStore.Images.Media.DATA};

            // Get the cursor
            Cursor cursor = getActivity().getContentResolver().query(selectedImage,
                    filePathColumn, null, null, null);
            // Move to first row
            cursor.moveToFirst();

            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            imgDecodableString = cursor.getString(columnIndex);
            cursor.close();
        } catch (Exception e) {
            LogUtils.log("Error getting image from data in question chat fragment");
        }
    }


    /**
     * Reply to Q
     */
    private void replyToQuestion() {
        ReplyChat replyChat = new ReplyChat(getActivity(), conversationId, appId, chatListView,
                chatTxt, chatTxt.getText().toString().trim(), "C", chatBtn);
        replyChat.send();
    }


    /**
     * Send chat data to server
     * and show an error message when sending fails
     */
    public class ReplyChat {
        private Activity activity;
        public String content;
        private String url;
        public String type;
        public int postTo;
        public String postToType;
        public Button chatBtn;
        private String conversationId;

        public ReplyChat(Activity activity, String conversationId, int appId, ListView chatListView,
                         EditText chatTxt, String content, String type, Button chatBtn) {
            this.activity = activity;
            this.conversationId = conversationId;
            this.postTo = appId;
            this.content = content;
            this.type = type;
            this.chatBtn = chatBtn;

        }

        /*
        Send reply to the server and refresh the list on success
         */
        public void send() {
            try {
                url = Constants.REPLY_TO_CHAT;
                String deviceId = DateAndPrefsUtils.getStringDataFromPrefs(activity, "deviceId");
                String token = GeneralUtils.getToken(activity);
                //get json object
                JSONObject payload = new JSONObject();
                payload.put("conversationId", conversationId);//conversationId - required
                payload.put("communityId", loggedUser.getDefaultCommunityId());
                // Html.fromHtml turns the typed text into styled text. JSONObject serializes it
                // through toString, so the server receives the text with its markup applied: for
                // example, "a &amp; b" is sent as "a & b".
                payload.put("content", Html.fromHtml(content));
                payload.put("appId", postTo); // appId   - required
                payload.put("type", type); // type - required.
                payload.put("token", token); // token (moderators token) - required
                payload.put("deviceId", deviceId); // device Id (moderators device) - required
                payload.put("timestamp", new Date().getTime());
                String sharedSecurityKey = JWTHelper.sharedKey + deviceId;
                String jwtMsg = JWTHelper.generateJWTString(sharedSecurityKey, payload.toString().trim());
                url += "?deviceId=" + deviceId + "&mobileData=" + jwtMsg.trim();
                // The button stays disabled while the request is in flight, so a second tap cannot
                // queue the same reply again before the response.
                if (chatBtn != null) {
                    chatBtn.setEnabled(false);
                    chatBtn.setBackground(getActivity().getResources().getDrawable(R.drawable.ic_send_disabled));
                }
                JsonObjectRequest jsObjRequest = new JsonObjectRequest
                        (Request.Method.GET, url.trim(), null, new Response.Listener<JSONObject>() {

                            @Override
                            public void onResponse(JSONObject response) {
                                if (response != null) {
                                    try {
                                        String result = RequestHelper.parseResponse(response);
                                        // Only a non-null result from RequestHelper.parseResponse
                                        // counts as delivered. Without it the field keeps its
                                        // text.
                                        if (result != null) {
                                            PusherHelper.connectConversationChannel(conversationId);
                                            if (!response.isNull("data")) {
                                                    JSONObject dataObj = response.getJSONObject("data");
                                                    Gson gson = new Gson();
                                                    // The returned post is formatted but never added to
                                                    // chatBlocks. Posts enter the list only through
                                                    // onEvent, the close result and a transcript reload,
                                                    // so the refresh below shows whatever chatBlocks
                                                    // already holds.
                                                    Chat chat = gson.fromJson(dataObj.toString(), Chat.class);
                                                    if(chat != null) {
                                                        chatTxt.setText("");//always clear text field on success msg
                                                        chat.setContent(AdapterHelper.parseChatAttachments(chat.getAttachments(), chat.getContent()));
                                                    }
                                                    if (adapter != null && chatListView != null) {
                                                        adapter.notifyDataSetChanged();
                                                        chatListView.setSelection(adapter.getCount() - 1);
                                                        chatListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                                                    }
                                                    AnalyticsUtils.answersQuestions(loggedUser.getAccountId(), appId,
                                                            loggedUser.getDefaultCommunityShortName());

                                            }
                                        }
                                        // The button is re-enabled after any non-null response,
                                        // whether or not the server reported success. A null
                                        // response leaves it disabled.
                                        if (chatBtn != null) {
                                            chatBtn.setEnabled(true);
                                            chatBtn.setBackground(activity.getResources().getDrawable(R.drawable.ic_send));
                                        }
                                    } catch (JSONException e) {
                                        showError(chatBtn);
                                        AnalyticsUtils.errorSendingMessageInQuestionConversation(loggedUser, e.getMessage());
                                    }
                                }
                            }
                        }, new Response.ErrorListener() {

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                showError(ReplyChat.this.chatBtn);
                                LogUtils.log("Question chat fragment error on reply: " + error.getMessage());
                                AnalyticsUtils.errorSendingMessageInQuestionConversation(loggedUser, "Vollery error for conversation " + ReplyChat.this.conversationId);
                            }
                        });
                RequestManager.getRequestQueue().add(jsObjRequest);
            } catch (JSONException e) {
                showError(chatBtn);
                AnalyticsUtils.errorSendingMessageInQuestionConversation(loggedUser, e.getMessage());
            }
        }
    }


    /**
     * Get conversation messages and attach adapter to list view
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
         * Builds and signs the transcript request, and its listener does all the rendering.
         * getConversation returns as soon as the request is queued, whichever thread calls it.
         */
        public void getConversation() {
            if (Looper.getMainLooper() == null) {
                Looper.prepare();
            }
                String url = Constants.Q_CONVERSATION;
                String deviceId = DateAndPrefsUtils.getStringDataFromPrefs(activity, "deviceId");
                String token = GeneralUtils.getToken(activity);
                //get json object
                JSONObject payload = new JSONObject();

                try {
                    payload.put("token", token);
                    payload.put("deviceId", deviceId);
                    payload.put("postTypes", "Q,A,C,F,N,P,E,S,K");
                    payload.put("appId", appId);
                    payload.put("sort", "id");
                    // No offset is sent. Each call asks for a larger page instead, starting from
                    // the newest rows: 20, then 40, then 60.
                    payload.put("pageSize", count);
                    payload.put("conversationId", conversationId);
                    // postId comes from the fragment's field rather than from this object, so the
                    // fields of every transcript load come from the current arguments.
                    payload.put("postId", postId);
                    payload.put("timestamp", new Date().getTime());
                    String sharedSecurityKey = JWTHelper.sharedKey + deviceId;
                    String jwtMsg = JWTHelper.generateJWTString(sharedSecurityKey, payload.toString().trim());
                    url += "?deviceId=" + deviceId + "&mobileData=" + jwtMsg.trim();
                    // count is raised before the response arrives, so the check against total
                    // below takes count - 20, the size of this request. After the first load count
                    // is 40, and canLoadMore is cleared whenever total is 20 or less.
                    count = count + 20;
                    JsonObjectRequest jsObjRequest = new JsonObjectRequest
                            (Request.Method.GET, url.trim(), null, new Response.Listener<JSONObject>() {
                                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                                @Override
                                public void onResponse(JSONObject response) {
                                    if (response != null) {
                                        try {
                                            // The result of RequestHelper.tempParseResponse is
                                            // parsed again as JSON. Its "data" array replaces the
                                            // whole list, and the placeholder is hidden only when
                                            // that array is present.
                                            String result = RequestHelper.tempParseResponse(response);
                                            if (result != null) {
                                                JSONObject obj = new JSONObject(result);
                                                if (obj.has("data") && !obj.isNull("data")) {
                                                    JSONArray dataArray = obj.getJSONArray("data");
                                                    Gson gson = new Gson();
                                                    Type listType = new TypeToken<List<Chat>>() {
                                                    }.getType();
                                                    // chatBlocks is replaced rather than appended to, so
                                                    // local entries added since the last load are in the
                                                    // new list only if the server returns them.
                                                    chatBlocks = gson.fromJson(dataArray.toString(), listType);
                                                    fakeChatListView.setVisibility(View.GONE);
                                                    chatListView.setVisibility(View.VISIBLE);
                                                }
                                                // conversationRoot is read from the raw response,
                                                // while "data" and "total" come from the parsed
                                                // result.
                                                if (response.has("conversationRoot") && !response.isNull("conversationRoot")) {
                                                    JSONObject conversationRootObj = response.getJSONObject("conversationRoot");
                                                    if (conversationRootObj.has("assignees") && !conversationRootObj.isNull("assignees")) {
                                                        Gson gsonAssignees = new Gson();
                                                        Type listType = new TypeToken<Assignee[]>() {
                                                        }.getType();
                                                        Assignee[] parselableAssignees = gsonAssignees.fromJson(conversationRootObj.getJSONArray("assignees").toString(), listType);
                                                        // Only this path fills the assignees array used by
                                                        // the invite screens and the user list. Until it
                                                        // runs, that array stays empty.
                                                        populateQuestionAssignees(parselableAssignees);
                                                    }

                                                    if (conversationRootObj.has("conversationId") && !conversationRootObj.isNull("conversationId")) {
                                                        // This updates GetQTranscript's own id. It reaches
                                                        // the static field only through setConversationId,
                                                        // which runs when the list has rows.
                                                        conversationId = conversationRootObj.getString("conversationId");
                                                    }

                                                    if (conversationRootObj.has("landingPage") && !conversationRootObj.isNull("landingPage")) {
                                                        landingPage = conversationRootObj.getString("landingPage");
                                                    }

                                                    if (conversationRootObj.has("author") && !conversationRootObj.isNull("author")) {
                                                        Gson gsonAuthor = new Gson();
                                                        Author author = gsonAuthor.fromJson(conversationRootObj.getJSONObject("author").toString(), Author.class);
                                                        if (author != null) {
                                                            // Author has no phone field; the root's author carries it.
                                                            phone = conversationRootObj.getJSONObject("author").optString("phone", null);
                                                            ip = author.getIp();
                                                        }
                                                    }

                                                    Gson gson = new Gson();
                                                    Chat chat = gson.fromJson(conversationRootObj.toString(), Chat.class);

                                                    if (chat != null) {
                                                        // From here the title shows the author's alias
                                                        // instead of the name from the arguments, for
                                                        // example "Q42 " followed by the alias when qNiceId
                                                        // is 42.
                                                        if (qNiceId > 0)
                                                            mActionBar.setTitle("Q" + qNiceId + " " + chat.getAuthor().getAlias());
                                                        else
                                                            mActionBar.setTitle(chat.getAuthor().getAlias());

                                                        // The root's app id replaces this loader's appId,
                                                        // and the adapter below is built with it. The
                                                        // fragment's appId field does not change.
                                                        GetQTranscript.this.appId = chat.getAppId();
                                                        subscribersNr = chat.getAssignees() != null ? chat.getAssignees().length : 0;
                                                        assignee = chat.getAssignees() != null ? chat.getAssignees() : new Assignee[0];
                                                        // The subtitle shows "last activity at" with the
                                                        // formatted time when DateAndPrefsUtils.getTime
                                                        // returns text, and otherwise falls back to the
                                                        // email as initToolbar does.
                                                        String lastUpdated = DateAndPrefsUtils.getTime(chat.getLastUpdated());
                                                        if (lastUpdated != null && lastUpdated.length() > 0) {
                                                            mActionBar.setSubtitle(lastUpdated != null ? Html.fromHtml("<small>last activity at " + lastUpdated + "</small>") : "");
                                                        } else {
                                                            mActionBar.setSubtitle(authorEmail != null ? Html.fromHtml("<small>" + authorEmail + "</small>") : " ");
                                                        }
                                                        // closed conversations show the reopen button
                                                        if (conversationRootObj.has("status")) {
                                                            int status = conversationRootObj.getInt("status");
                                                            if (status == Constants.CLOSED_Q) {
                                                                showReopenBtn();
                                                            }
                                                        }
                                                    }
                                                }
                                                // A missing "total" throws, and the catch keeps the
                                                // earlier canLoadMore. For example, with total 35
                                                // the first load checks 20 >= 35 and keeps loading
                                                // on, while the next load checks 40 >= 35 and stops.
                                                totalCount = obj.getInt("total");
                                                if (count - 20 >= totalCount) {
                                                    canLoadMore = false;
                                                }
                                            }
                                        } catch (JSONException e) {
                                            LogUtils.log("Error loading question conversation");
                                        }
                                    }

                                    // A list is shown only when rows exist and the loader still
                                    // has its activity. Otherwise the no-data layout is shown,
                                    // provided the view still exists.
                                    if (!chatBlocks.isEmpty() && activity != null) {
                                        // The adapter field is replaced on every load. onEvent,
                                        // the close result and onPostExecute all work with
                                        // whichever adapter was set last.
                                        adapter = new ChatAdapter(activity, chatBlocks, GetQTranscript.this.appId, GetQTranscript.this.chatListView);
                                        // Copies the loaded id into the static field that the
                                        // event handlers compare against.
                                        setConversationId(conversationId);
                                        // Volley delivers responses on the main thread, so
                                        // runOnUiThread runs this block right away. activity, not
                                        // getActivity(), which is null once the user has left.
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                GetQTranscript.this.chatListView.setAdapter(adapter);
                                                GetQTranscript.this.chatListView.invalidateViews();
                                                GetQTranscript.this.chatListView.setVisibility(View.VISIBLE);
                                                chatListView.setSelection(adapter.getCount() - 1);
                                                // A load-more ends here, with this response's
                                                // canLoadMore, and keeps the row the user was reading
                                                // in place.
                                                chatListView.setCanLoadMore(canLoadMore);
                                                chatListView.onLoadMoreComplete();
                                                // lastSeenIndex stays -1 until the first onLoadMore,
                                                // so the first load skips this. Example: 20 rows
                                                // with row 5 at the top gives lastSeenIndex 15.
                                                // After 40 rows arrive, the selection goes to 40 -
                                                // 15 = 25, the same row, at its old offset top.
                                                if (lastSeenIndex > 0) {
                                                    // post defers the restore until the current UI work
                                                    // has finished, after the list has taken the new
                                                    // adapter and row count.
                                                    chatListView.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // Below Lollipop the position is not restored, and
                                                            // the list stays at the last row chosen above.
                                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                                                chatListView.setSelectionFromTop(chatListView.getCount() - lastSeenIndex, top);
                                                            }
                                                        }
                                                    });
                                                }
                                            }
                                        });

                                    } else if (rootView != null) {
                                        // Unless the user has left and the view is gone.
                                        RelativeLayout noDataLayout = (RelativeLayout) rootView.findViewById(R.id.defaultLayout);
                                        noDataLayout.setVisibility(View.VISIBLE);
                                        TextView noDataTxt = (TextView) rootView.findViewById(R.id.author_msg);
                                        // The no-data text uses the app's font override, the same
                                        // one applied to the reply field.
                                        noDataTxt.setText(getResources()
                                                .getString(R.string.question_no_data));
                                        GeneralUtils.overrideFonts(getActivity(), noDataTxt, false);
                                        fakeChatListView.setVisibility(View.GONE);
                                    }

                                }
                            }, new Response.ErrorListener() {

                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // Only the network state and the error message are logged. The
                                    // list keeps whatever it showed before.
                                    LogUtils.log(NetworkUtils.isNetworkAvailable(getActivity()) + " / Question Chat error: " + error.getMessage());
                                    // A failed load-more lets the list ask again.
                                    chatListView.onLoadMoreComplete();
                                }
                            });
                    RequestManager.getRequestQueue().add(jsObjRequest);
                } catch (JSONException e) {

                }


        }
    }


    /**
     * Writes the static id that every instance's event handlers compare against, so the last
     * instance to set it wins.
     */
    public static void setConversationId(String conversationId) {
        QuestionChatFragment.conversationId = conversationId;
    }

    /**
     * Records this fragment's class name under "lastActivity" in the app's private preferences on
     * every pause. commit writes the value synchronously before returning.
     */
    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences prefs = getActivity().getSharedPreferences("BravazoModeratorPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("lastActivity", getClass().getName());
        editor.commit();

    }

    @Override
    public void onStart() {
        super.onStart();
        // currentlyRunning is true from onStart or onResume until onStop, but for a question chat
        // that replaces another. Only the close and reopen handlers check it.
        currentlyRunning = true;

    }

    /**
     * isRemoving is true when this fragment is being replaced. findFragmentById on its own
     * container id then returns the replacement, which decides whether the flag stays set.
     */
    @Override
    public void onStop() {
        // A question chat that replaces this one has started already, and the flag is now its own.
        if (!isRemoving() || !(getFragmentManager().findFragmentById(getId()) instanceof QuestionChatFragment))
            currentlyRunning = false;
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        currentlyRunning = true;
    }

    /**
     * Add an incoming message of this conversation to the list.
     *
     * @param event
     */
    public void onEvent(QuestionChatEvent event) {
        try {
            if ((event.getType().equals("C") || event.getType().equals("F") || event.getType().equals("S")) &&
                    event.getConversationId().equals(conversationId)) {
                final Chat newChatItem = new Chat(event.getAppId(), Html.fromHtml(event.getMessage()).toString(),
                        event.getDateCreated(), new Moderator(event.getAuthor().getId(), event.getAuthor().getAlias(),
                        event.getAuthor().getAvatar()), false);
                newChatItem.setAttachments(event.getAttachmentPosts());
                if (adapter != null && newChatItem != null) {
                    // A new post ends the "replying" state. The subtitle set by the replying event
                    // is replaced below.
                    replying = false;
                    // When detached neither chatBlocks, the subtitle nor the list is updated. The
                    // list's data, like its views, is changed on the UI thread.
                    if (isAdded())
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // New posts go to index 0, the newest end, the same place as the
                                // local close entry, and the view then scrolls to the last row.
                                chatBlocks.add(0, newChatItem);
                                String lastUpdated = DateAndPrefsUtils.getTime(newChatItem.getLastUpdated());
                                if (lastUpdated != null && lastUpdated.length() > 0) {
                                    mActionBar.setSubtitle(lastUpdated != null ? Html.fromHtml("<small>last activity at " + lastUpdated + "</small>") : "");
                                } else {
                                    mActionBar.setSubtitle(authorEmail != null ? Html.fromHtml("<small>" + authorEmail + "</small>") : " ");
                                }
                                adapter.notifyDataSetChanged();
                                chatListView.setSelection(adapter.getCount() - 1);
                                chatListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                            }
                        });
                }
            }
        } catch (Exception e) {
            LogUtils.log("Error on question chat: " + e.getMessage());
        }
    }


    /**
     * Show in the subtitle who is replying in this conversation, until the next message arrives.
     *
     * @param event
     */
    public void onEvent(final ReplyingChatEvent event) {
        if (event.getAuthor() != null && event.getConversationId() != null
                && event.getConversationId().equals(conversationId) && isAdded()) {
            replying = true;
            final String text = event.getAuthor().getAlias() + " " + getActivity().getResources().getString(R.string.replying);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mActionBar.setSubtitle(Html.fromHtml("<small>" + text + "</small>"));
                }
            });
        }
    }

    /**
     * Conversation close handling
     *
     * @param event
     */
    public void onEvent(CloseConversationEvent event) {
        try {
            if (!currentlyRunning || !event.getConversationId().equals(conversationId))
                return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showReopenBtn();
                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * Conversation reopen handling
     *
     * @param event
     */
    public void onEvent(ReopenConversationEvent event) {
        if (!currentlyRunning || !event.getConversationId().equals(conversationId))
            return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showChatBtn(false);
            }
        });
    }

    /**
     * Hide the reply controls and show the reopen button
     */
    private void showReopenBtn() {
        chatBtn.setVisibility(View.GONE);
        chatTxt.setVisibility(View.GONE);
        reopenBtn.setVisibility(View.VISIBLE);
        chatTxt.setVisibility(View.INVISIBLE);
        shortcutBtn.setVisibility(View.INVISIBLE);
        reopenBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReopenConversationTask reopenTask = new ReopenConversationTask(getActivity(), appId, conversationId, chatBtn,
                        chatTxt, shortcutBtn, loggedUser.getAccountId(), loggedUser.getDefaultCommunityShortName());
                reopenTask.execute();
                showChatBtn(true);
            }
        });
    }

    /**
     * Show send chat button
     *
     * @param showReopenBtn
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
                if (showReopenBtn) {
                    showReopenBtn();
                } else {
                    sendMessage();
                }
            }
        });
    }

    /**
     * Handling options menu (users list, send message to user)
     *
     * @param menu
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.menu_question, menu);
        subscribersNrItem = menu.findItem(R.id.subscribersMenuItem);
        subscribersNrItem.setIcon(getResources().getDrawable(R.drawable.user));
        addMoreModeratorsItem = menu.findItem(R.id.action_invite_more);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Handling the invitation of more users
     *
     * @param item
     * @return
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.subscribersMenuItem:
                showUserList();
                break;
            case R.id.infoMenuItem:
                // The dialog title is "Q" plus qNiceId plus " - Visitor Info". ip and landingPage
                // stay null until a transcript response sets them.
                NotificationsUtils.showQuestionDialog(getActivity(), "Q" + qNiceId + " - Visitor Info", contentQ != null ? contentQ : "",
                        authorName, phone, authorEmail, landingPage, ip);
                break;
            case R.id.inviteMembersMenuItem:
                Intent intent = new Intent(getActivity(), InviteMembersActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("origin", 20);
                if (copyQId != null)
                    bundle.putInt("questionId", Integer.parseInt(copyQId));
                bundle.putString("conversationId", conversationId);
                bundle.putInt("appId", appId);
                // assignees holds what the last transcript response reported, or an empty array
                // before any response.
                bundle.putParcelableArray("assignees", assignees);
                intent.putExtras(bundle);
                ActivityCompat.startActivity(getActivity(), intent, null);
                break;
            case R.id.inviteGroupsMenuItem:
                Intent intentGroup = new Intent(getActivity(), InviteMembersAndGroupsToQuestionActivity.class);
                Bundle bundleGroup = new Bundle();
                bundleGroup.putInt("origin", 20);
                bundleGroup.putInt("questionId", copyQId != null ? Integer.parseInt(copyQId) : 0);
                bundleGroup.putString("conversationId", conversationId);
                bundleGroup.putInt("appId", appId);
                bundleGroup.putParcelableArray("assignees", assignees);
                intentGroup.putExtras(bundleGroup);
                ActivityCompat.startActivity(getActivity(), intentGroup, null);
                break;
            // After the close request is queued, the layout depends on the send button. With text
            // typed it is enabled, so the reopen layout shows at once. With an empty field it is
            // disabled, and showChatBtn(true) makes the next send tap show the reopen layout.
            case R.id.closeConversation:
                CloseQuestionsAction closeQuestion = new CloseQuestionsAction(getActivity(), appId, loggedUser.getAccountId(),
                        loggedUser.getDefaultCommunityShortName(), conversationId, loggedUser);
                closeQuestion.closeConversation();
                if (chatBtn.isEnabled()) {
                    showReopenBtn();
                } else {
                    showChatBtn(true);
                }
                break;
            default:
                return super.onOptionsItemSelected(item);

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Show list of users that hold the conversation
     */
    private void showUserList() {
        List<Moderator> moderators = new ArrayList<>();
        if (assignees != null) {
            for (int i = 0; i < assignees.length; i++) {
                Assignee ass = assignees[i];
                Moderator mod = DatabaseHelper.findModeratorById(getActivity(), ass.getId());
                if (mod != null)
                    moderators.add(mod);
            }
        }

        if (moderators.size() > 0) {
            try {
                ArrayList<String> list = DateAndPrefsUtils.getStringArrayPref(getActivity(), "onlineIds");
                List<Moderator> onlineUsers = DatabaseHelper.getOnlineModerators(getActivity(), list);
                NotificationsUtils.showQuestionSubscribers(getActivity(), moderators,
                        onlineUsers, loggedUser.getDefaultCommunityId(), appId, authorName, conversationId, null,
                        "Q" + qNiceId);
            } catch (Exception e) {
                LogUtils.log("Error saving users in prefferences" + e.getMessage());
            }
        } else {
            NotificationsUtils.showDialogWithPlainMessage(getActivity(), getResources().getString(R.string.info),
                    getResources().getString(R.string.no_members));
        }

    }

    /**
     * Show error message in box when send action fails
     */
    private void showError(Button sendButton) {
        // With a null button, or once the view is gone, nothing happens, not even the snackbar.
        if (sendButton != null && rootView != null) {
            sendButton.setEnabled(true);
            sendButton.setBackground(getActivity().getResources().getDrawable(R.drawable.ic_send));
            Snackbar.make(rootView, getActivity().getResources().getString(R.string.error_sending_message), Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Store assignees globally
     *
     * @param assigneesArray
     */
    private void populateQuestionAssignees(Parcelable[] assigneesArray) {
        if (assigneesArray != null) {
            assignees = new Assignee[assigneesArray.length];
            if (assigneesArray != null && assigneesArray.length > 0) {
                for (int i = 0; i < assigneesArray.length; i++) {
                    assignees[i] = (Assignee) assigneesArray[i];
                }
            }
        }
    }

    /**
     * When loading conversations for another page
     */
    @Override
    public void onLoadMore() {

        // The row the user reads, counted from the newest, and its offset: the transcript response
        // puts that row back in place once the longer page has replaced the list.
        lastSeenIndex = chatListView.getCount() - chatListView.getFirstVisiblePosition();
        top = chatListView.getChildAt(0) != null ? chatListView.getChildAt(0).getTop() : 0;
        // getConversation only queues the Volley request and returns. onPostExecute therefore runs
        // before the response, which is what completes the load.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                GetQTranscript task = new GetQTranscript(getActivity(),
                        conversationId, appId, chatListView);
                task.getConversation();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // This refresh runs on the current adapter before the new page arrives. The
                // response then replaces the adapter, so this call needs the first transcript to
                // have built one.
                adapter.notifyDataSetChanged();
                super.onPostExecute(result);
            }
        }.execute();
    }

    /**
     * Unregistering stops events from reaching a fragment whose views are gone. Clearing rootView
     * lets late transcript responses and showError skip their view work, since both check it
     * first.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
        rootView = null;
    }
}
