/*
 * Shows one visitor conversation to a moderator. On creation it reads the conversation, post and
 * app ids from the intent extras, connects the conversation channel through PusherHelper, and
 * loads the transcript through GetQTranscript, whose callback builds the ChatAdapter over
 * chatBlocks. Replies go through ReplyChat, which signs a JSON payload into a JWT and sends it as
 * a GET query. New messages arrive as QuestionChatEvent on the EventBus and are inserted into
 * chatBlocks only when their id matches the static conversationId, which the transcript load may
 * overwrite with the root's id. Closing starts from a bottom sheet, and a closed conversation
 * gives the send button a listener that reopens it.
 */
package com.bravazo.mod;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.cocosw.bottomsheet.BottomSheet;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bravazo.android.loadinglibrary.LoadToast;
import com.bravazo.mod.adapter.ChatAdapter;
import com.bravazo.mod.rest.Constants;
import com.bravazo.mod.logutils.LogUtils;
import com.bravazo.mod.main.events.QuestionChatEvent;
import com.bravazo.mod.main.events.ReplyingChatEvent;
import com.bravazo.mod.main.storage.DatabaseHelper;
import com.bravazo.mod.network.JWTHelper;
import com.bravazo.mod.network.RequestManager;
import com.bravazo.mod.rest.PusherHelper;
import com.bravazo.mod.rest.ReopenConversationTask;
import com.bravazo.mod.rest.RequestHelper;
import com.bravazo.mod.rest.domain.Assignee;
import com.bravazo.mod.rest.domain.Chat;
import com.bravazo.mod.rest.domain.Moderator;
import com.bravazo.mod.rest.domain.User;
import com.bravazo.mod.utils.DateAndPrefsUtils;
import com.bravazo.mod.utils.GeneralUtils;
import com.bravazo.mod.utils.NetworkUtils;
import com.bravazo.mod.utils.NotificationsUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The static conversationId and currentlyRunning are public, so they outlive any one instance and
 * can be read from outside it.
 */
public class NewQuestionChatActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Request code matched in onActivityResult; any other request code leads to the error dialog
     * about closing.
     */
    private static final int CLOSE_REQUEST = 1;
    private InputMethodManager imm;
    private User loggedUser;
    private Button chatBtn, shortcutBtn;
    private MultiAutoCompleteTextView chatTxt;
    private ListView chatListView;
    public ChatAdapter adapter;
    /**
     * Starts empty; GetQTranscript replaces the whole list with the parsed transcript, and the
     * adapter wraps the list held at that moment, so later inserts must go into this same field.
     */
    private List<Chat> chatBlocks = new ArrayList<>();
    private int appId, postId;
    private String authorName;
    private BottomSheet.Builder bottomSheet;
    private ActionBar mActionBar;
    /**
     * Defaults to open; onCreate overwrites it from the "status" extra when extras exist, and only
     * the closed value changes the initial UI.
     */
    private int questionStatus = Constants.OPEN_Q;
    /**
     * Count of assignees on the conversation root, set by the transcript load and used as the
     * subscriber menu item's title; with three assignees the title reads "3".
     */
    private int subscribersNr = 0;
    private Assignee[] assignees = null;
    private List<Long> alreadyAssignedModeratorIds;
    private List<Integer> selectedIds = null;
    private MenuItem addMoreModeratorsItem;
    private MenuItem subscribersNrItem;
    /**
     * Decides whether the shortcut sheet offers the unsubscribe menu or the subscribe menu.
     */
    private boolean currentUserIsSubscribed = false;
    /**
     * True between onStart and onStop; onStop and onDestroy set it back to false.
     */
    public static boolean currentlyRunning = false;
    /**
     * Set by ReplyingChatEvent and cleared when a chat message for this conversation arrives.
     */
    private boolean replying = false;

    private String authorEmail;

    /**
     * Static, so a new instance overwrites the id held by a previous one; QuestionChatEvent
     * handling compares against it.
     */
    public static String conversationId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a network connection no layout is set, nothing is registered and the activity
        // stays blank.
        if (NetworkUtils.isNetworkAvailable(this)) {
            getWindow().setBackgroundDrawable(null);
            setContentView(R.layout.q_chat);
            // Registration lets the onEvent methods below receive chat and replying events;
            // onDestroy unregisters.
            EventBus.getDefault().register(this);
            imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

            loggedUser = DatabaseHelper.getLoggedUser(getApplicationContext());

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            mActionBar = getSupportActionBar();
            mActionBar.setHomeButtonEnabled(true);

            // Without extras, postId and appId stay at zero and conversationId keeps whatever the
            // static field already held.
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                conversationId = bundle.getString("conversationId");
                postId = bundle.getInt("postId");
                appId = bundle.getInt("appId");
                authorEmail = bundle.getString("author_email");
                authorName = bundle.getString("author_name");
                questionStatus = bundle.getInt("status");
            }

            // With an id the channel is connected at once and the user counts as subscribed, so
            // the shortcut sheet starts with the unsubscribe menu.
            if (conversationId != null) {
                PusherHelper.connectConversationChannel(conversationId);
                currentUserIsSubscribed = true;
            }

            chatListView = (ListView) findViewById(R.id.chatList);
            chatTxt = (MultiAutoCompleteTextView) findViewById(R.id.messageTxt);
            imm.showSoftInput(chatTxt, 0);

            chatBtn = (Button) findViewById(R.id.chatBtn);
            chatBtn.setOnClickListener(this);

            shortcutBtn = (Button) findViewById(R.id.questionShortcutBtn);

            // status 30: the conversation is closed, only reopening is offered
            if (questionStatus == Constants.CLOSED_Q) {
                reopenChat(chatBtn);
                chatTxt.setVisibility(View.INVISIBLE);
                shortcutBtn.setVisibility(View.INVISIBLE);
                chatBtn.setText(getResources().getString(R.string.reopen));
            }

            // The transcript request runs even when conversationId is null; its response can
            // supply the id from the conversation root.
            GetQTranscript task = new GetQTranscript(NewQuestionChatActivity.this, conversationId, appId, chatListView);
            task.getConversation();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On the close request a success dialog appears, input is hidden, the send button becomes
        // a reopen button, and a closing message authored by the logged user is added.
        if (requestCode == CLOSE_REQUEST) {
            try {
                NotificationsUtils.showDialogWithPlainMessage(NewQuestionChatActivity.this, getResources().getString(R.string.success_action),
                        getResources().getString(R.string.closed_conversation));
                reopenChat(chatBtn);
                chatTxt.setVisibility(View.INVISIBLE);
                shortcutBtn.setVisibility(View.INVISIBLE);

                Chat q = new Chat(conversationId);
                q.setType("C");
                q.setAuthor(new Moderator(loggedUser.getAccountId(), loggedUser.getName(), loggedUser.getAvatar()));
                q.setContent(Html.fromHtml(getResources().getString(R.string.closed_conversation_label)).toString());

                // With no adapter yet, the closing message is not stored; an empty list takes it
                // with add, otherwise it goes in at index 0 and the list scrolls to its last row.
                if (adapter != null) {
                    if (chatBlocks.size() == 0) {
                        chatBlocks.add(q);
                    } else {
                        chatBlocks.add(0, q);
                        chatListView.setSelection(adapter.getCount() - 1);
                    }
                    adapter.notifyDataSetChanged();
                    chatListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                }

                // Hides the subscriber and invite items so a closed conversation offers neither.
                addMoreModeratorsItem.setVisible(false);
                subscribersNrItem.setVisible(false);
            } catch (Exception e) {
                LogUtils.log("Error on rendering user message on closed question." + e.getMessage());
            }
        } else {
            NotificationsUtils.showDialogWithPlainMessage(NewQuestionChatActivity.this, getResources().getString(R.string.wops),
                    getResources().getString(R.string.err_closing_question));
        }
    }


    /**
     * Swaps the send button's listener for one that runs ReopenConversationTask, so the activity's
     * own onClick stops handling this button; the task gets the button, text field and shortcut
     * button along with the ids.
     */
    private void reopenChat(final Button chatBtn) {
        chatBtn.setText(getResources().getString(R.string.reopen));
        chatBtn.setEnabled(true);
        chatBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReopenConversationTask reopenTask = new ReopenConversationTask(NewQuestionChatActivity.this, appId, conversationId, chatBtn, chatTxt,
                        shortcutBtn, loggedUser.getAccountId(), loggedUser.getDefaultCommunityShortName());
                reopenTask.execute();
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.chatBtn:
                // Empty text only shows an inline error; whitespace-only text passes here and is
                // trimmed in replyToQuestion.
                if (chatTxt.getText().toString().isEmpty()) {
                    chatTxt.setError("What's your message?");
                } else {
                    replyToQuestion();
                }
                break;
            case R.id.questionShortcutBtn:
                // A new sheet is built on each press, and its menu follows the current
                // subscription flag.
                bottomSheet = new BottomSheet.Builder(NewQuestionChatActivity.this);

                if (currentUserIsSubscribed) {
                    bottomSheet.sheet(R.menu.unsubscribe_list);
                } else {
                    bottomSheet.sheet(R.menu.list);
                }

                bottomSheet.listener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case R.id.close:
                                // The close action receives the app id, the account id, the
                                // community short name, the conversation id and the logged user.
                                CloseQuestionsAction closeQuestion = new CloseQuestionsAction(NewQuestionChatActivity.this,
                                        appId, loggedUser.getAccountId(), loggedUser.getDefaultCommunityShortName(), conversationId, loggedUser);
                                closeQuestion.closeConversation();
                                break;
                            case R.id.subscribe:
                                // Subscribing needs a positive app id and a conversation id; the
                                // flag takes the connect call's result.
                                if (appId > 0 && conversationId != null) {
                                    currentUserIsSubscribed = PusherHelper.connectConversationChannel(conversationId);
                                }
                                break;
                            case R.id.unsubscribe:
                                // The flag is cleared even when appId is not positive, in which
                                // case the channel is not disconnected.
                                currentUserIsSubscribed = false;
                                if (appId > 0) {
                                    PusherHelper.unSubscribeConversationChannel(conversationId);
                                }
                                break;
                        }
                    }
                }).show();
                break;
        }
    }


    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_ENTER:
                replyToQuestion();
                return true;
            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    private void replyToQuestion() {
        // Trimmed text is sent as type "C" to the current conversation, with appId as the post
        // target and the send button to disable during the request.
        ReplyChat replyChat = new ReplyChat(NewQuestionChatActivity.this, conversationId, appId, chatListView, chatTxt,
                chatTxt.getText().toString().trim(), "C", chatBtn);
        replyChat.send();
    }


    /**
     * Called after the transcript loads, storing the id that the root supplied, if any, for every
     * instance.
     */
    public static void setConversationId(String conversationId) {
        NewQuestionChatActivity.conversationId = conversationId;
    }

    /**
     * Sends one message: send builds the signed request, and its callbacks update the text field,
     * list and button. It reaches the outer activity's loggedUser, chatTxt, adapter and
     * chatListView directly, so the ListView and EditText constructor arguments are not stored.
     */
    public class ReplyChat {

        public String content;
        public int postTo;
        public String postToType;
        public String type;
        private Activity activity;
        private String conversationId;
        public Button chatBtn;

        public ReplyChat(Activity ctx, String conversationId, int postTo, ListView chatListView, EditText chatTxt, String content, String type, Button chatBtn) {
            activity = ctx;
            this.conversationId = conversationId;
            this.postTo = postTo;
            this.content = content;
            this.type = type;
            this.chatBtn = chatBtn;
        }

        public void send() {
            // The payload becomes a JWT keyed by the shared key plus the device id and travels as
            // the mobileData query parameter of a GET request, with the device id also sent in the
            // query.
            final String url = Constants.REPLY_TO_CHAT;
            JsonObjectRequest jsObjRequest = null;
            String deviceId = DateAndPrefsUtils.getStringDataFromPrefs(activity, "deviceId");
            String token = GeneralUtils.getToken(activity);

            JSONObject payload = new JSONObject();
            try {
                payload.put("conversationId", conversationId);
                payload.put("communityId", loggedUser.getDefaultCommunityId());
                // Content passes through Html.fromHtml, so tags in the typed text are interpreted
                // and the payload carries the resulting text.
                payload.put("content", Html.fromHtml(content));
                payload.put("type", type);
                payload.put("appId", postTo);
                payload.put("token", token);
                payload.put("deviceId", deviceId);
                // A millisecond timestamp makes each signed payload differ even when the same text
                // is sent twice.
                payload.put("timestamp", new Date().getTime());

                String sharedSecurityKey = JWTHelper.sharedKey + deviceId;
                String jwtMsg = JWTHelper.generateJWTString(sharedSecurityKey, payload.toString().trim());

                String mUrl = url + "?deviceId=" + deviceId + "&mobileData=" + jwtMsg.trim();

                // Disabled to block a second send; the success path that finds a "data" object
                // and the error path enable it again.
                if (chatBtn != null) {
                    chatBtn.setEnabled(false);
                }

                jsObjRequest = new JsonObjectRequest
                        (com.android.volley.Request.Method.GET, mUrl.trim(), null, new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // Every non-null response reconnects the conversation channel,
                                // whether or not parsing then succeeds.
                                if (response != null) {
                                    PusherHelper.connectConversationChannel(conversationId);
                                    try {
                                        // When parseResponse returns null or no "data" object
                                        // comes back, nothing is updated and the button stays
                                        // disabled.
                                        String result = RequestHelper.parseResponse(response);
                                        if (result != null) {
                                            JSONObject dataObj = response.getJSONObject("data");
                                            if (dataObj != null) {
                                                Gson gson = new Gson();
                                                Chat q = gson.fromJson(dataObj.toString(), Chat.class);
                                                // The field is cleared only when the returned data
                                                // parses into a Chat; that Chat is not added here,
                                                // entries reach the list through onEvent.
                                                if (q != null) {
                                                    chatTxt.setText("");
                                                }
                                                if (chatBtn != null) {
                                                    chatBtn.setEnabled(true);
                                                }

                                                if (adapter != null && chatListView != null) {
                                                    adapter.notifyDataSetChanged();
                                                    chatListView.setSelection(adapter.getCount() - 1);
                                                    chatListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                                                }
                                            }
                                        }
                                    } catch (JSONException e) {
                                        LogUtils.log("New question error on reply: " + e.getMessage());
                                    }
                                }
                            }
                        }, new Response.ErrorListener() {

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (chatBtn != null) {
                                    chatBtn.setEnabled(true);
                                }
                                // Any network or server error re-enables the button and shows a
                                // short snackbar anchored on the chat list.
                                Snackbar.make(chatListView, getResources().getString(R.string.error_sending_message), Snackbar.LENGTH_SHORT).show();
                            }
                        });

                RequestManager.getRequestQueue().add(jsObjRequest);

            } catch (JSONException e) {

            }
        }
    }


    /**
     * Loads the transcript once; its callback builds the adapter that the other methods check for
     * null before inserting messages.
     */
    public class GetQTranscript {

        private Activity activity;
        private String conversationId;
        private int appId;
        private ListView chatListView;
        /**
         * Created in getConversation, then marked success or error by the callbacks.
         */
        private LoadToast lt = null;

        public GetQTranscript(Activity ctx, String qId, int app_id, ListView chatListView) {
            activity = ctx;
            conversationId = qId;
            appId = app_id;
            this.chatListView = chatListView;
        }

        public void getConversation() {
            final String url = Constants.Q_CONVERSATION;
            JsonObjectRequest jsObjRequest = null;
            String deviceId = DateAndPrefsUtils.getStringDataFromPrefs(activity, "deviceId");
            String token = GeneralUtils.getToken(activity);

            JSONObject payload = new JSONObject();
            try {
                payload.put("token", token);
                payload.put("deviceId", deviceId);
                // Post type codes are sent as one comma-separated string.
                payload.put("postTypes", "Q,A,C,S,F,A,E,P,K");
                payload.put("appId", appId);
                payload.put("sort", "id");
                payload.put("conversationId", conversationId);
                // postId is the outer activity's field from the extras, while appId and
                // conversationId come from this helper's own fields.
                payload.put("postId", postId);
                payload.put("timestamp", new Date().getTime());

                String sharedSecurityKey = JWTHelper.sharedKey + deviceId;
                String jwtMsg = JWTHelper.generateJWTString(sharedSecurityKey, payload.toString().trim());

                String mUrl = url + "?deviceId=" + deviceId + "&mobileData=" + jwtMsg.trim();
                lt = new LoadToast(activity);
                lt.setText(activity.getString(R.string.loading_conversation));

                lt.setTranslationY(400);
                lt.show();

                jsObjRequest = new JsonObjectRequest
                        (com.android.volley.Request.Method.GET, mUrl.trim(), null, new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {

                                if (response != null) {
                                    try {
                                        // tempParseResponse yields the body as a string that is
                                        // parsed again; a null result marks an error but still
                                        // reaches the adapter setup below.
                                        String result = RequestHelper.tempParseResponse(response);
                                        if (result != null) {
                                            try {
                                                JSONObject obj = new JSONObject(result);
                                                if (obj.has("data") && !obj.isNull("data")) {
                                                    JSONArray dataArray = obj.getJSONArray("data");
                                                    Gson gson = new Gson();
                                                    java.lang.reflect.Type listType = new TypeToken<List<Chat>>() {}.getType();
                                                    // The parsed list replaces chatBlocks entirely, so
                                                    // the adapter built afterwards wraps this new list.
                                                    chatBlocks = gson.fromJson(dataArray.toString(), listType);
                                                }

                                                // The root is read from the raw response, not from
                                                // the parsed result string.
                                                if (response.has("conversationRoot") && !response.isNull("conversationRoot")) {
                                                    JSONObject conversationRootObj = response.getJSONObject("conversationRoot");
                                                    // This overwrites the helper's copy; it reaches the
                                                    // static field through setConversationId below.
                                                    conversationId = conversationRootObj.getString("conversationId");
                                                    Gson gson = new Gson();
                                                    Chat question = gson.fromJson(conversationRootObj.toString(), Chat.class);
                                                    if (question != null) {
                                                        // The title becomes "#alias(visitor)" when the
                                                        // author has an alias, otherwise just "#"; an alias
                                                        // "ab" gives "#ab(visitor)".
                                                        mActionBar.setTitle(Html.fromHtml(question.getAuthor().getAlias() != null ? "#" + question.getAuthor().getAlias() + "(visitor)" : "#"));
                                                        // The root's app id replaces the helper's and is the
                                                        // one handed to the adapter below.
                                                        appId = question.getAppId();
                                                        subscribersNr = question.getAssignees() != null ? question.getAssignees().length : 0;
                                                        // A root without assignees yields an empty array, so
                                                        // showUserList finds no moderators and shows
                                                        // nothing.
                                                        assignees = question.getAssignees() != null ? question.getAssignees() : new Assignee[0];


                                                        // A closed root status sets up the same reopen state
                                                        // that onCreate sets for a closed status extra.
                                                        if (conversationRootObj.has("status")
                                                                    && conversationRootObj.getInt("status") == Constants.CLOSED_Q) {
                                                                reopenChat(chatBtn);
                                                                chatTxt.setVisibility(View.INVISIBLE);
                                                                shortcutBtn.setVisibility(View.INVISIBLE);
                                                                chatBtn.setText(getResources().getString(R.string.reopen));
                                                            }
                                                    }
                                                } else {
                                                    // Without a root the title falls back to the author
                                                    // name from the extras, for "ab" giving "#ab
                                                    // (visitor)", or "#" when there is none.
                                                    mActionBar.setTitle(Html.fromHtml(authorName != null ? "#" + (authorName != null ? authorName : "") + " (visitor)" : "#"));
                                                }
                                                lt.success();
                                            } catch (final JSONException e) {
                                                lt.error();
                                            }
                                        } else {
                                            lt.error();
                                        }
                                    } catch (JSONException e) {
                                        lt.error();
                                    }
                                } else {
                                    lt.error();
                                }

                                // Also reached when the response was null or failed to parse;
                                // chatBlocks then keeps its earlier contents, which start empty,
                                // so the empty-state layout is shown. The adapter is made either
                                // way, so that later messages have a list to go to.
                                adapter = new ChatAdapter(NewQuestionChatActivity.this, chatBlocks, appId, chatListView);
                                setConversationId(conversationId);
                                chatListView.setAdapter(adapter);
                                if (!chatBlocks.isEmpty()) {
                                    chatListView.invalidateViews();
                                    chatListView.setVisibility(View.VISIBLE);
                                    chatListView.setSelection(adapter.getCount() - 1);
                                } else {
                                    RelativeLayout defaultMsgLayout = (RelativeLayout) findViewById(R.id.defaultLayout);
                                    defaultMsgLayout.setVisibility(View.VISIBLE);
                                    TextView noDataTxt = (TextView) findViewById(R.id.author_msg);
                                    noDataTxt.setText(getResources().getString(R.string.question_no_data));
                                    GeneralUtils.overrideFonts(NewQuestionChatActivity.this, noDataTxt, true);
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // A failed request only marks the toast and logs; no adapter is
                                // built, so onEvent drops later messages.
                                lt.error();
                                LogUtils.log("New Question Chat error: " + error.getMessage());
                            }
                        });

                RequestManager.getRequestQueue().add(jsObjRequest);

            } catch (JSONException e) {
                // Failures while filling the payload occur before the toast is created, hence the
                // null check.
                if (lt != null) {
                    lt.error();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The class name is recorded on every pause so the last screen can
        // be looked up later.
        SharedPreferences settings = getSharedPreferences("BravazoModeratorPrefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("lastActivity", this.getClass().getName());
        // commit writes synchronously before onPause returns.
        editor.commit();
    }

    @Override
    protected void onStart() {
        super.onStart();
        currentlyRunning = true;
    }

    @Override
    protected void onStop() {
        currentlyRunning = false;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        currentlyRunning = false;
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Only type "C" messages for the current static conversationId are shown; before the
     * transcript has built the adapter, matching messages are dropped.
     */
    public void onEvent(QuestionChatEvent event) {

        if (event.getType().equals("C") && event.getConversationId().equals(conversationId)) {

            Chat newChatItem = new Chat(event.getAppId(), event.getMessage(), event.getDateCreated(),
                    new Moderator(event.getAuthor().getId(), event.getAuthor().getAlias(), event.getAuthor().getAvatar()), false);

            if (adapter != null && newChatItem != null) {
                replying = false;
                // EventBus calls onEvent on the posting thread, so list and view changes are moved
                // to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The item goes in at index 0 and the list then scrolls to its last row,
                        // the same steps used for the closing message.
                        chatBlocks.add(0, newChatItem);
                        // After an empty transcript, the no-data notice gives way to the list.
                        findViewById(R.id.defaultLayout).setVisibility(View.GONE);
                        chatListView.setVisibility(View.VISIBLE);
                        adapter.notifyDataSetChanged();
                        chatListView.setSelection(adapter.getCount() - 1);
                        chatListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                    }
                });
            }
        }
    }


    public void onEvent(ReplyingChatEvent event) {
        // Any replying event with an author sets the flag and the subtitle, whatever conversation
        // it belongs to.
        if (event.getAuthor() != null) {
            replying = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mActionBar.setSubtitle(Html.fromHtml("<small>replying...</small>"));
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_question, menu);
        // Shows subscribersNr as it stands when the menu is built, with a user icon.
        subscribersNrItem = menu.findItem(R.id.subscribersMenuItem);
        subscribersNrItem.setTitle("" + subscribersNr);
        subscribersNrItem.setIcon(getResources().getDrawable(R.drawable.user));

        // Kept so onActivityResult can hide it after a close.
        addMoreModeratorsItem = menu.findItem(R.id.action_invite_more);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // Home finishes the activity with a fade transition.
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                finish();
                break;
            case R.id.subscribersMenuItem:
                showUserList();
                break;
            case R.id.action_invite_more:
                // Invites more members, passing the app and conversation ids, origin 50, and a
                // channel name such as "# ab (visitor)" built from the author name.
                Intent intent = new Intent(NewQuestionChatActivity.this, InviteMembersActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("appId", appId);
                bundle.putString("conversationId", conversationId);
                bundle.putInt("origin", 50);
                bundle.putString("channelName", Html.fromHtml(authorName != null ? "# " + authorName + " (visitor)" : "#").toString());
                bundle.putBoolean("groupType", false);
                intent.putExtras(bundle);
                ActivityCompat.startActivity(NewQuestionChatActivity.this, intent, null);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        // Handled items still go to the superclass, whose result is returned.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Maps each assignee id to a locally stored moderator, skipping ids not found; with none
     * found, nothing is shown. Online moderators are looked up from the ids saved under
     * "onlineIds" in preferences.
     */
    private void showUserList() {

        List<Moderator> moderators = new ArrayList<>();

        if (assignees != null) {
            for (int i = 0; i < assignees.length; i++) {
                Assignee assignee = assignees[i];
                Moderator mod = DatabaseHelper.findModeratorById(NewQuestionChatActivity.this, assignee.getId());
                if (mod != null) {
                    moderators.add(mod);
                }
            }
        }

        if (moderators.size() > 0) {
            try {
                ArrayList<String> list = DateAndPrefsUtils.getStringArrayPref(this, "onlineIds");
                List<Moderator> onlineUsers = DatabaseHelper.getOnlineModerators(this, list);
                NotificationsUtils.showQuestionSubscribers(this, moderators, onlineUsers, loggedUser.getDefaultCommunityId(), appId, authorName, conversationId, null, null);
            } catch (Exception e) {
                LogUtils.log("Error saving in prefs" + e.getMessage());
            }
        }
    }
}
