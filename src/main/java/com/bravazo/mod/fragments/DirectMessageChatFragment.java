/*
 * Shows one direct-message conversation with an app channel. It reads the logged user, the channel
 * record and the moderator list from the local database, and reads the channel's appId and name
 * from the fragment arguments. While data loads it shows placeholder rows. Each fetch builds a
 * signed GET request through GetConversation, and parseJsonFeed turns the response into a new
 * ChatAdapter. Scrolling to the top asks for a page 20 larger and restores the reading position.
 * Live messages arrive through EventBus, text is sent with DirectMessageTranscript, and a gallery
 * image is previewed before SendDmImageAsyncTask uploads it. The static appId and currentlyRunning
 * are readable from other classes.
 */
package com.bravazo.mod.fragments;

import android.Manifest;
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
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.android.volley.Cache;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.cocosw.bottomsheet.BottomSheet;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bravazo.mod.BuildConfig;
import com.bravazo.mod.rest.Constants;
import com.bravazo.mod.BravazoApplication;
import com.bravazo.mod.R;
import com.bravazo.mod.adapter.ChatAdapter;
import com.bravazo.mod.adapter.FakeChatAdapter;
import com.bravazo.mod.customviews.TopLoadMoreListView;
import com.bravazo.mod.logutils.LogUtils;
import com.bravazo.mod.main.events.NewDMEvent;
import com.bravazo.mod.main.storage.DatabaseHelper;
import com.bravazo.mod.network.JWTHelper;
import com.bravazo.mod.network.RequestManager;
import com.bravazo.mod.rest.DirectMessageTranscript;
import com.bravazo.mod.rest.RequestHelper;
import com.bravazo.mod.rest.SendDmImageAsyncTask;
import com.bravazo.mod.rest.domain.Chat;
import com.bravazo.mod.rest.domain.DirectApp;
import com.bravazo.mod.rest.domain.Moderator;
import com.bravazo.mod.rest.domain.User;
import com.bravazo.mod.service.AppForegroundStateManager;
import com.bravazo.mod.utils.DateAndPrefsUtils;
import com.bravazo.mod.utils.GeneralUtils;
import com.bravazo.mod.utils.NetworkUtils;
import com.bravazo.mod.utils.NotificationsUtils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives clicks for the send and shortcut buttons and the list's top-load-more callback. Between
 * onCreateView (when online) and onDestroyView it is registered on EventBus, so NewDMEvent posts
 * reach onEvent.
 */
public class DirectMessageChatFragment extends Fragment implements View.OnClickListener, TopLoadMoreListView.OnTopLoadMoreListener {

    private ActionBar mActionBar;
    private User loggedUser;

    private User currentModerator = new User();
    private ChatAdapter chatAdapter;
    /**
     * Backing list for chatAdapter. onEvent inserts into it in place, but parseJsonFeed replaces
     * the reference with the list Gson builds and makes a fresh adapter over it, so each fetch
     * rebinds the list view rather than filling the old list.
     */
    private List<Chat> directMessages = new ArrayList<>();

    private ListView fakeChatListView;
    private BottomSheet.Builder bottomSheet;
    private int communityId, userId;


    /**
     * Channel record looked up by appId. When it is null, onCreateView takes the intro path and
     * sendMessage and the image upload refuse to send.
     */
    private DirectApp currentDirectApp;

    private View rootView;

    private String shortName, appName, appAvatar;
    /**
     * Because the field is static, it holds the id from whichever instance read its arguments
     * last; requests, the onEvent filter and the image upload all read it.
     */
    public static int appId;
    /**
     * True only between onStart and onStop, but for a DM that replaces another; static so other
     * classes can check whether the chat is on screen.
     */
    public static boolean currentlyRunning = false;

    /**
     * Read from the lastRead argument; Bundle.getLong gives 0 when the key is absent.
     */
    private long lastRead = -1;

    private MultiAutoCompleteTextView chatTxt;
    private TopLoadMoreListView listView;

    /**
     * Prefilled into the input when the arguments carry msg.
     */
    private String defaultMsg = null;
    private Button chatBtn;
    private Bundle bundle = null;
    private Button dmShortcutBtn;
    private static int RESULT_LOAD_IMG = 1;
    /**
     * File path of the picked image, taken from the MediaStore DATA column; it is sent as the
     * upload's content.
     */
    private String imgDecodableString;
    private ProgressBar mProgress;
    private RelativeLayout bottomLayout;

    private boolean mIsScrollingUp;
    private int mLastFirstVisibleItem;
    private Moderator[] mods;
    private boolean active = true;
    /**
     * Page size sent as pageSize. getConversationStream raises it by 20 right after building each
     * URL, so requests ask for 30, then 50, then 70. parseJsonFeed compares the size just asked
     * for, count - 20, with "total": after the first call a total of 30 stops paging but a total
     * of 45 does not.
     */
    private int count = 30;
    private Toolbar toolbar;

    /**
     * Rows from the first visible row to the end of the list, recorded by onLoadMore. It stays -1
     * until then, and parseJsonFeed restores the position only when the value is above 0.
     */
    private int lastSeenIndex = -1;
    /**
     * Pixel offset of the first visible child's top, reapplied together with the restored
     * selection.
     */
    private int top = -1;
    private int totalCount = 0;
    /**
     * It is only ever set to false, once a page covers the total, so after that the list stops
     * asking for older messages for the rest of this fragment's life.
     */
    private boolean canLoadMore = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Turns off the menu that the constructor enabled, so this fragment adds no options menu
        // while its view exists.
        setHasOptionsMenu(false);

        // Pans the window instead of resizing it when the keyboard opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        rootView = inflater.inflate(R.layout.dm_chat, container, false);

        // This must run first, because it reads the arguments and the database records that every
        // later step uses, including appId and currentDirectApp.
        loadUI(rootView);

        if (NetworkUtils.isNetworkAvailable(getActivity())) {

            // Lets onEvent receive NewDMEvent posts until onDestroyView unregisters.
            EventBus.getDefault().register(this);

            // The placeholder rows stay visible until parseJsonFeed or the intro branch below
            // hides them.
            showFakeDataWhileLoading();

            initToolbar();

            if (mods != null) {
                ArrayAdapter<Moderator> adapter =
                        new ArrayAdapter<Moderator>
                                (getActivity(), android.R.layout.simple_dropdown_item_1line, mods);
                chatTxt.setAdapter(adapter);
                // Suggestions from the moderator list appear from the first typed character.
                chatTxt.setThreshold(1);
                GeneralUtils.addTokeniser(chatTxt);
            }

            if (defaultMsg != null) {
                chatTxt.setText(defaultMsg);
            }

            chatBtn = (Button) rootView.findViewById(R.id.dmSendBtn);
            chatBtn.setOnClickListener(this);
            chatBtn.setEnabled(false);
            // The button starts disabled, and activateSendButton later switches both its state and
            // its drawable.
            chatBtn.setBackground(getActivity().getResources().getDrawable(R.drawable.ic_send_disabled));

            dmShortcutBtn = (Button) rootView.findViewById(R.id.dmShortcutBtn);
            dmShortcutBtn.setOnClickListener(this);

            listView = (TopLoadMoreListView) rootView.findViewById(R.id.dmList);
            listView.setOnTopLoadMoreListener(this);

            // Bot channels are read-only here: the input, send and shortcut controls are hidden.
            if (currentDirectApp != null && currentDirectApp.getBravazoBot()) {
                chatBtn.setVisibility(View.GONE);
                chatTxt.setVisibility(View.GONE);
                dmShortcutBtn.setVisibility(View.GONE);
            }

            // A channel already saved on the server loads its history. When shortName is null
            // nothing is fetched and the placeholder rows stay up.
            if (currentDirectApp != null && !currentDirectApp.getUnsaved()) {
                shortName = currentDirectApp.getShortName();
                if (shortName != null) {
                    GetConversation getConversationTask  = new GetConversation(getActivity(), listView, loggedUser, appId, chatAdapter);
                    getConversationTask.getConversationStream();
                }
            } else {
                // An unsaved channel, or one with no record, has no history to fetch, so a local
                // message from a bot author introducing the app is shown instead.
                if (currentDirectApp != null) {
                    shortName = currentDirectApp.getShortName();
                }
                fakeChatListView.setVisibility(View.GONE);

                Chat introChat = new Chat("");
                // Author id 0 named Bot. The message exists only on this device and is never sent.
                introChat.setAuthor(new Moderator(0, "Bot", Constants.MEDIA_URL + "/2015/06/10/19ca0537de3ea12344e43abf765df559.png?100"));
                introChat.setContent(String.format(getResources().getString(R.string.dm_intro), appName));
                introChat.setDateCreated(new Date().getTime());
                directMessages.add(introChat);

                chatAdapter = new ChatAdapter(getActivity(), directMessages, appId, listView);
                chatAdapter.notifyDataSetChanged();

                listView.setVisibility(View.VISIBLE);
                listView.setAdapter(chatAdapter);
            }
            // Refreshes the rows only while the app is in the foreground and an adapter exists.
            if (AppForegroundStateManager.getInstance().isAppInForeground() && chatAdapter != null) {
                chatAdapter.notifyDataSetChanged();
            }

        } else {
            // Offline, the whole fragment is replaced by ErrorFragment.
            noData(inflater, container);
        }

        // Runs in both branches, online and offline.
        addListeners();

        return rootView;
    }

    private void loadUI(View rootView) {
        loggedUser = DatabaseHelper.getLoggedUser(getActivity());

        // The user's default community is the one that messages are sent to.
        communityId = loggedUser.getDefaultCommunityId();

        // This must come before getDMChannel, because it sets the static appId that the lookup
        // uses.
        getBundleDetails();

        currentDirectApp = DatabaseHelper.getDMChannel(getActivity(), appId);

        List<Moderator> moderators = DatabaseHelper.getModerators(getActivity());

        // Array form needed by the ArrayAdapter behind the mention suggestions.
        mods = moderators.toArray(new Moderator[(moderators.size())]);

        chatTxt = (MultiAutoCompleteTextView) rootView.findViewById(R.id.dmTxt);
        GeneralUtils.overrideFonts(getActivity(), chatTxt, false);

        mProgress = (ProgressBar) rootView.findViewById(R.id.loadingBar);

        bottomLayout = (RelativeLayout) rootView.findViewById(R.id.bottom_layout);
    }

    private void showFakeDataWhileLoading() {
        fakeChatListView = (ListView) rootView.findViewById(R.id.fakeChatList);

        List<String> dummyData = new ArrayList<>();

        // i runs from 0 to 5, which gives six empty placeholder rows.
        for (int i = 0; i <= 5; i++) {
            dummyData.add("");
        }

        FakeChatAdapter fakeAdapter  = new FakeChatAdapter(getActivity(), dummyData, fakeChatListView);

        fakeChatListView.setAdapter(fakeAdapter);
    }

    private void addListeners() {
        chatTxt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the keyboard's Send action sends. Returning true consumes it, and any other
                // action returns false so the default handling applies.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    sendMessage();
                    handled = true;
                }
                return handled;
            }
        });

        // All three callbacks recompute the button state. afterTextChanged runs last, so the final
        // state follows the text after the edit.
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

        // Slides the input bar in from the bottom each time the view is created.
        bottomLayout.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.abc_slide_in_bottom));
    }

    private void activateSendButton(MultiAutoCompleteTextView chatTxt) {
        // Any non-empty text enables the button, whitespace included. For example, "  " enables
        // it, and sendMessage then trims it to an empty string.
        if (chatTxt.getText().toString().length() > 0) {
            chatBtn.setEnabled(true);
            chatBtn.setBackground(getActivity().getResources().getDrawable(R.drawable.ic_send));
        } else {
            chatBtn.setEnabled(false);
            chatBtn.setBackground(getActivity().getResources().getDrawable(R.drawable.ic_send_disabled));
        }
    }

    private void noData(LayoutInflater inflater, ViewGroup container) {
        // Handle no connection error
        Fragment fragment = new ErrorFragment();

        FragmentManager fragmentManager = getFragmentManager();
        // getFragmentManager returns null while the fragment is not attached, and then nothing is
        // replaced.
        if (fragment != null && fragmentManager != null) {
            fragmentManager
                    .beginTransaction()
                    .replace(R.id.frame_container, fragment)
                    .commit();
        }
    }

    private void initToolbar() {

        mActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        if (mActionBar != null) {
            if (mActionBar != null) {
                // For example, an appName of "Shop" gives the title @shop, and a null name gives
                // just @. Html.fromHtml decodes entities in the name before it is joined as plain
                // text.
                mActionBar.setTitle("@" + Html.fromHtml(appName != null ? appName.toLowerCase(Locale.getDefault()) : ""));
                mActionBar.setDisplayHomeAsUpEnabled(true);
                // A transparent icon keeps the bar from showing any icon.
                mActionBar.setIcon(android.R.color.transparent);
            }
        }
    }

    private void getBundleDetails() {
        // Missing keys read as defaults: 0 for appId, userId and lastRead, and null for the
        // strings.
        bundle = getArguments();

        if (bundle != null) {
            appId = bundle.getInt("appId");
            defaultMsg = bundle.getString("msg");
            appName = bundle.getString("appName");
            appAvatar = bundle.getString("appAvatar");
            userId = bundle.getInt("userId");
            lastRead = bundle.getLong("lastRead");
            // Fills the other party's name, avatar and account id from the same arguments.
            currentModerator.setName(appName);
            currentModerator.setAvatar(appAvatar);
            currentModerator.setAccountId(userId);
        }
    }

    /**
     * The framework needs this public no-argument constructor to re-create the fragment, so the
     * chat's parameters arrive through setArguments instead.
     */
    public DirectMessageChatFragment() {
        // Set has option menu
        setHasOptionsMenu(true);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stores this class name as the last screen under lastActivity. commit writes
        // synchronously before onPause returns.
        SharedPreferences prefs = getActivity().getSharedPreferences("BravazoModeratorPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("lastActivity", this.getClass().getName());
        editor.commit();

    }

    @Override
    public void onStart() {
        super.onStart();
        // Set on every start; onStop decides whether to clear it.
        currentlyRunning = true;
    }

    @Override
    public void onStop() {
        // A DM that replaces this one has started already, and the flag is now its own.
        if (!isRemoving() || !(getFragmentManager().findFragmentById(getId()) instanceof DirectMessageChatFragment))
            currentlyRunning = false;
        super.onStop();
    }

    /**
     * EventBus calls this for each posted NewDMEvent on the posting thread, which is why the list
     * change below is posted to the UI thread.
     */
    public void onEvent(NewDMEvent event) {
        if (getActivity() == null){
            // Detached, the view is mostly gone as well, and then there is nothing to anchor to.
            if (rootView != null)
                Snackbar.make(rootView, "Error sending message", Snackbar.LENGTH_SHORT).show();
        } else {
            try {
                // Only type "C" events, compared case-insensitively, for this chat's appId are
                // shown. An event with a null type or author throws and ends in the catch below.
                if (event.getType().equalsIgnoreCase("C") && event.getAppId() == appId) {
                    // The message HTML is reduced to plain text and stamped with the local time of
                    // receipt, not a time taken from the event.
                    final Chat newChatItem = new Chat(event.getAppId(), Html.fromHtml(event.getMessage()).toString(), new Date().getTime(), new Moderator(event.getAuthor().getId(), event.getAuthor().getAlias(), event.getAuthor().getAvatar()), false);

                    newChatItem.setAttachments(event.getAttachments());

                    // An event is dropped when it arrives before any adapter exists, or when its
                    // text is empty after the HTML is stripped, as with an attachment sent with an
                    // empty message.
                    if (chatAdapter != null && newChatItem != null && newChatItem.getContent().length() > 0) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Inserts at index 0 of the backing list. The selection and
                                // transcript mode then move the view to the end of the list and
                                // keep it pinned there as more items arrive.
                                directMessages.add(0, newChatItem);
                                chatAdapter.notifyDataSetChanged();
                                listView.setSelection(chatAdapter.getCount());
                                listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                            }
                        });
                    }
                }
            } catch (Exception e) {
                // Failures are only logged, together with the event's appId and author, so one bad
                // event does not stop the bus.
                LogUtils.log("DM error: " + e.getMessage() + ", event :" + event.getAppId() + ", author: " + event.getAuthor());
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes items added earlier before menu_main is inflated, so entries do not stack up.
        menu.clear();
        //create the options menu for the overview screen
        inflater.inflate(R.menu.menu_main, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void sendMessage() {
        // Empty input does nothing. The check uses the raw text, so spaces alone pass and are
        // trimmed below.
        if (chatTxt.getText().toString().length() > 0) {
            // A missing channel record gets the same no-network dialog as lost connectivity.
            if (!NetworkUtils.isNetworkAvailable(getActivity()) || currentDirectApp == null) {
                NotificationsUtils.showDialogWithPlainMessage(getActivity(), getResources().getString(R.string.wops), getResources().getString(R.string.no_network));
            } else {
                if (currentDirectApp == null) {
                    currentDirectApp = DatabaseHelper.getDMChannel(getActivity(), appId);
                }

                if (currentDirectApp != null) {
                    // First tells the server the user is replying. Then it hands the trimmed text,
                    // the list, the adapter, the input and the button to DirectMessageTranscript,
                    // along with whether the channel is still unsaved.
                    notifyPusherUserIsReplying();
                    DirectMessageTranscript replyToDM = new DirectMessageTranscript(getActivity(), appId, listView, chatAdapter, chatTxt, communityId, chatTxt.getText().toString().trim(), loggedUser, shortName, "DM", directMessages, currentDirectApp.getUnsaved(), chatBtn);
                    replyToDM.send();
                } else {
                    NotificationsUtils.showDialogWithPlainMessage(getActivity(), getResources().getString(R.string.wops), getResources().getString(R.string.err_sending_msg));
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dmSendBtn:
                sendMessage();
                break;
            case R.id.dmShortcutBtn:

                // The sheet's items come from the chat_list menu, and which is the id of the
                // tapped item; only uploadImage has an action.
                bottomSheet = new BottomSheet.Builder(getActivity());
                bottomSheet.sheet(R.menu.chat_list);
                bottomSheet.listener(new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case R.id.uploadImage:
                                loadImagefromGallery();
                                break;
                        }
                    }
                }).show();

                break;
        }
    }

    /**
     * RequestHelper.parseResponse turns the response into inner JSON text. A non-null data array
     * replaces the whole message list, while a missing array with nothing loaded so far shows the
     * intro text. In both cases total decides whether older pages remain, the load-more ends, and
     * the reading position is restored. Cached and network responses both arrive here.
     */
    private void parseJsonFeed(JSONObject response, Activity activity) {
        if (response != null) {
            try {
                String dataStr = RequestHelper.parseResponse(response);
                try {
                    if (dataStr != null) {
                        JSONObject data = new JSONObject(dataStr);

                        if (data.has("data") && !data.isNull("data")) {

                            if (currentDirectApp != null && currentDirectApp.getUnsaved()) {
                                // For a channel not yet saved, the appId returned by the server
                                // replaces the local id in the database.
                                DatabaseHelper.updateDirectAppId(appId, data.getInt("appId"), getActivity());
                            }

                            Gson gson = new Gson();
                            Type listType = new TypeToken<List<Chat>>() {
                            }.getType();

                            // Replaces the list rather than appending, since each request asks for
                            // a larger page than the one before.
                            directMessages  = gson.fromJson(data.getJSONArray("data").toString(), listType);

                            // add the message view
                            if (directMessages != null && !directMessages.isEmpty()) {
                                chatAdapter = new ChatAdapter(getActivity(), directMessages, appId, listView);
                                listView.setAdapter(chatAdapter);
                                listView.setVisibility(View.VISIBLE);
                                // Jumps to the last row. After a load-more, the position restore
                                // further down takes over once the list has laid out.
                                listView.setSelection(chatAdapter.getCount() - 1);
                            }
                            // The subtitle reflects the online flag stored in the channel record,
                            // not anything in this response.
                            if (currentDirectApp.getOnline()) {
                                mActionBar.setSubtitle(Html.fromHtml("<small>" + getActivity().getString(R.string.online) + "</small>"));
                            } else {
                                mActionBar.setSubtitle(Html.fromHtml("<small>" + getActivity().getString(R.string.offline) + "</small>"));
                            }
                            fakeChatListView.setVisibility(View.GONE);
                            listView.setVisibility(View.VISIBLE);
                        } else if (directMessages.size() == 0) {
                            RelativeLayout noDataLayout = (RelativeLayout) rootView.findViewById(R.id.defaultLayout);
                            TextView noDataTxt = (TextView) rootView.findViewById(R.id.author_msg);

                            noDataLayout.setVisibility(View.VISIBLE);

                            noDataTxt.setText(String.format(getResources().getString(R.string.dm_intro), appName));

                            GeneralUtils.overrideFonts(getActivity(), noDataTxt, true);

                            fakeChatListView.setVisibility(View.GONE);
                        }

                        // A response without total throws here and ends in the log-only catch
                        // below.
                        totalCount = data.getInt("total");

                        // For example, the third request asked for 70 and count is now 90; 90 - 20
                        // = 70 is at least a total of 65, so paging stops.
                        if (count - 20 >= totalCount) {
                            canLoadMore = false;
                        }

                        // A load-more ends here, with this response's canLoadMore, and keeps the
                        // row the user was reading in place.
                        listView.setCanLoadMore(canLoadMore);
                        listView.onLoadMoreComplete();
                        if (lastSeenIndex > 0) {
                            // Posted so the restore runs after the list has laid out the new
                            // adapter, and only from Lollipop on.
                            listView.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                        // For example, 30 rows with row 0 first visible give
                                        // lastSeenIndex 30. After a 50-row page the selection is
                                        // 50 - 30 = 20, the same message, since 20 older rows now
                                        // sit above it.
                                        listView.setSelectionFromTop(listView.getCount() - lastSeenIndex, top);
                                    }
                                }
                            });
                        }

                    }
                } catch (JSONException e) {
                    LogUtils.log("Error parsing DM chat data.");
                }
            } catch (JSONException e) {
            }
        }
    }

    /**
     * Helper that works on the fragment's own fields (count, listView, directMessages,
     * chatAdapter) and calls its parseJsonFeed. Callers make a new instance for each fetch.
     */
    public class GetConversation {
        private Activity activity;
        private User loggedUser;
        private int appId;

        /**
         * Get DM Chat
         *
         * @param activity
         */
        public GetConversation(Activity activity, TopLoadMoreListView listView, User loggedUser, int appId, ChatAdapter chatAdapter) {
            this.activity = activity;
            this.loggedUser = loggedUser;
            this.appId = appId;
            // Making an instance replaces the fragment's adapter with a new one over the current
            // directMessages list.
            DirectMessageChatFragment.this.chatAdapter  = new ChatAdapter(activity, directMessages, appId, listView);
        }

        /**
         * Puts the request parameters into JSON, signs them with JWTHelper using the shared key
         * joined with the device id, and sends them in the mobileData query parameter with
         * deviceId alongside. Volley's cache is checked for the exact URL first: a hit is parsed
         * at once on the calling thread, and a miss queues a GET whose response goes to
         * parseJsonFeed.
         */
        public void getConversationStream() {
            String url = Constants.SHOW_STREAM;
            String deviceId = DateAndPrefsUtils.getStringDataFromPrefs(activity, "deviceId");
            String token = GeneralUtils.getToken(activity);

            JSONObject obj = new JSONObject();
            try {

                obj.put("token", token);
                obj.put("shortName", loggedUser.getDefaultCommunityShortName());
                obj.put("deviceId", deviceId);
                obj.put("timestamp", new Date().getTime());
                obj.put("pageSize", count);

                obj.put("postTypes", "C,N");
                obj.put("communityId", loggedUser.getDefaultCommunityId());
                obj.put("appId", appId);

                // The signing key differs per device, because the device id is appended to the
                // shared key.
                String sharedSecurityKey = JWTHelper.sharedKey + deviceId;

                String jwtMsg = JWTHelper.generateJWTString(sharedSecurityKey, obj.toString().trim());
                url = url + "?deviceId=" + deviceId + "&mobileData=" + jwtMsg.trim();
                // This must follow the pageSize put above. parseJsonFeed relies on count being
                // exactly 20 ahead of the size that was sent.
                count+=20;

                Cache cache = BravazoApplication.getInstance().getRequestQueue().getCache();
                Cache.Entry entry = cache.get(url.trim());
                if (entry != null) {
                    try {
                        // Cached body bytes are decoded as UTF-8 before being parsed as JSON.
                        String data = new String(entry.data, "UTF-8");
                        parseJsonFeed(new JSONObject(data), getActivity());
                    } catch (UnsupportedEncodingException e) {
                        LogUtils.log("Error loading DM " + e.getMessage());
                    }
                } else {
                    JsonObjectRequest jsonReq = new JsonObjectRequest(Request.Method.GET, url.trim(), null, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // Any exception while parsing is caught here, so a bad response is
                                // only logged.
                                parseJsonFeed(response, getActivity());
                            } catch (Exception e) {
                                LogUtils.log("Error loading DM " + e.getMessage());
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (BuildConfig.DEBUG) {
                                VolleyLog.d("PUBBLEMOD", error.getMessage());
                            }
                            // A failed load-more lets the list ask again.
                            listView.onLoadMoreComplete();
                        }
                    });
                    // Adding request to volley request queue
                    BravazoApplication.getInstance().addToRequestQueue(jsonReq);
                }
            } catch (JSONException e) {

            }
        }

        /**
         * Marks this chat as read with the same kind of signed GET, carrying token, device id,
         * appId and a timestamp. The response is ignored, and any failure, including one while
         * building the request, is swallowed.
         */
        public void setAsRead() {

            try {
                String url = Constants.SET_AS_READ;

                String deviceId = DateAndPrefsUtils.getStringDataFromPrefs(activity, "deviceId");
                String token = GeneralUtils.getToken(activity);

                JSONObject obj = new JSONObject();

                obj.put("token", token);
                obj.put("deviceId", deviceId);
                obj.put("appId", appId);
                obj.put("timestamp", new Date().getTime());

                String sharedSecurityKey = JWTHelper.sharedKey + deviceId;

                String jwtMsg = JWTHelper.generateJWTString(sharedSecurityKey, obj.toString().trim());
                url = url + "?deviceId=" + deviceId + "&mobileData=" + jwtMsg.trim();

                JsonObjectRequest jsonReq = new JsonObjectRequest(Request.Method.GET, url.trim(), null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (BuildConfig.DEBUG) {
                            VolleyLog.d("PUBBLEMOD", error.getMessage());
                        }
                    }
                });
                // Adding request to volley request queue
                BravazoApplication.getInstance().addToRequestQueue(jsonReq);
            } catch (Exception e) {

            }
        }
    }

    @Override
    public void onLoadMore() {

        // The row the user reads, counted from the newest, and its offset: parseJsonFeed puts that
        // row back in place once the longer page has replaced the list.
        lastSeenIndex = listView.getCount() - listView.getFirstVisiblePosition();
        // Falls back to 0 when the list has no visible child.
        top = listView.getChildAt(0) != null ? listView.getChildAt(0).getTop() : 0;
        // doInBackground only builds and queues the requests; a network response arrives later
        // through the Volley listener, and parseJsonFeed completes the load.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {

                // Runs on the background thread. The new GetConversation replaces chatAdapter,
                // which onPostExecute then notifies, and setAsRead is queued right after the
                // fetch.
                GetConversation getConversationTask  = new GetConversation(getActivity(), listView, loggedUser, appId, chatAdapter);

                getConversationTask.getConversationStream();

                getConversationTask.setAsRead();

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Runs on the UI thread once both requests are queued, which is usually before any
                // network response has arrived.
                chatAdapter.notifyDataSetChanged();

                super.onPostExecute(result);
            }
        }.execute();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops NewDMEvent delivery for a view that no longer exists.
        EventBus.getDefault().unregister(this);
        // Cleared once the view is gone; onEvent then shows no error Snackbar.
        rootView = null;
    }

    /**
     * Opens a picker over the external image collection; the result comes back in
     * onActivityResult.
     */
    public void loadImagefromGallery() {
        // Create intent to Open Image applications like Gallery, Google Photos
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Request code 2 is checked in onActivityResult
        startActivityForResult(galleryIntent, 2);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // When an Image is picked
            if (requestCode == 2 && resultCode == Activity.RESULT_OK
                    && null != data) {
                // Get the Image from data

                Uri selectedImage = data.getData();
                // Only the DATA column is queried, which holds the file path on storage.
                String[] filePathColumn = {MediaStore.Images.Media.DATA};

                // Get the cursor
                Cursor cursor = getActivity().getContentResolver().query(selectedImage,
                        filePathColumn, null, null, null);
                // Move to first row
                cursor.moveToFirst();

                // The path from the first row is kept for decoding here and for the upload's
                // content later.
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                imgDecodableString = cursor.getString(columnIndex);
                cursor.close();

                // Decoding from the path needs storage permission. Without it, permission is
                // requested and this pick goes no further.
                if (GeneralUtils.checkPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                    File file = new File(imgDecodableString);
                    if (file.exists()) {
                        // Only a non-null resized bitmap opens the preview; a file that fails to
                        // decode shows nothing.
                        Bitmap bm = BitmapFactory.decodeFile(imgDecodableString);

                        Bitmap resizedBitmap = GeneralUtils.resizeBitmap(bm);

                        if (resizedBitmap != null) {
                            showDialogWithBitmapImages(getActivity(), resizedBitmap);
                        }
                    }
                } else {
                    GeneralUtils.requestPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE, Constants.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                }

            } else {
                // Shown for cancelled picks, and also for any other request code delivered to this
                // fragment.
                Toast.makeText(getActivity(), "You haven't picked an image",
                        Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            // Covers failures such as a null cursor or a missing column, so the pick ends with a
            // toast instead of a crash.
            Toast.makeText(getActivity(), "Something went wrong", Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Builds an Upload/Cancel preview. The image view is looked up after build because the dialog
     * inflates the custom layout.
     */
    public void showDialogWithBitmapImages(Context context, final Bitmap bitmap) {

        final MaterialDialog dialog = new MaterialDialog.Builder(context)
                .customView(R.layout.image_attachment, false)
                .positiveText(R.string.upload)
                .negativeText(android.R.string.cancel)
                .theme(Theme.LIGHT)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        dialog.dismiss();
                        // Like a message, an image needs the channel record to go anywhere.
                        if (currentDirectApp == null) {
                            NotificationsUtils.showDialogWithPlainMessage(getActivity(), getResources().getString(R.string.wops), getResources().getString(R.string.err_sending_msg));
                            return;
                        }
                        // One bitmap per upload, the one shown in the preview.
                        List<Bitmap> attachments = new ArrayList<>();
                        attachments.add(bitmap);

                        SendDmImageAsyncTask imgUploadTask = new SendDmImageAsyncTask();
                        imgUploadTask.context = getActivity();
                        imgUploadTask.appId = appId;
                        imgUploadTask.accountId = loggedUser.getAccountId();
                        imgUploadTask.communityShortName = loggedUser.getDefaultCommunityShortName();
                        // Tells the upload task whether the channel still lacks a server-side
                        // record.
                        imgUploadTask.unsaved = currentDirectApp.getUnsaved();
                        imgUploadTask.communityId = loggedUser.getDefaultCommunityId();
                        imgUploadTask.shortName = currentDirectApp.getShortName();
                        imgUploadTask.content = imgDecodableString;
                        imgUploadTask.attachedBitmaps = attachments;
                        imgUploadTask.url = Constants.UPLOAD_DM_IMAGE;
                        // The task receives the fragment's progress bar to show upload progress.
                        imgUploadTask.progressBar = mProgress;
                        imgUploadTask.execute();
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.dismiss();
                    }
                })
                .build();

        // Found inside the dialog's custom view, not in the fragment's layout.
        ImageView attachImg = (ImageView) dialog.findViewById(R.id.attachImg);

        attachImg.setImageBitmap(bitmap);
        dialog.show();
    }

    /**
     * Fire-and-forget signed GET to REPLYING_IN_CHAT with the app and account ids. It goes on
     * RequestManager's queue, not the application queue used by the fetches, and errors are
     * ignored.
     */
    private void notifyPusherUserIsReplying() {
        String url = Constants.REPLYING_IN_CHAT;

        String deviceId = DateAndPrefsUtils.getStringDataFromPrefs(getActivity(), "deviceId");
        String token = GeneralUtils.getToken(getActivity());

        try {
            JSONObject obj = new JSONObject();
            obj.put("appId", appId);
            obj.put("accountId", loggedUser.getAccountId());
            obj.put("token", token);
            obj.put("deviceId", deviceId);
            obj.put("timestamp", new Date().getTime());

            String sharedSecurityKey = JWTHelper.sharedKey + deviceId;

            String jwtMsg = JWTHelper.generateJWTString(sharedSecurityKey, obj.toString().trim());
            url = url + "?deviceId=" + deviceId + "&mobileData=" + jwtMsg.trim();

            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url.trim(), null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // Only a null response is logged; the body is never read.
                    if (response == null) {
                        LogUtils.log("Error making request to show user is replying");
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
}
