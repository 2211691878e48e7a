package com.bravazo.mod;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bravazo.mod.fragments.QuestionChatFragment;
import com.bravazo.mod.rest.Constants;
import com.bravazo.mod.logutils.LogUtils;
import com.bravazo.mod.main.events.ArchiveOperationsEvent;
import com.bravazo.mod.main.events.AssignedToQuestionEvent;
import com.bravazo.mod.main.events.CloseConversationEvent;
import com.bravazo.mod.main.events.JoinChannelEvent;
import com.bravazo.mod.main.events.LeftChannelEvent;
import com.bravazo.mod.main.events.NewDMEvent;
import com.bravazo.mod.main.events.NewQuestionEvent;
import com.bravazo.mod.main.events.QuestionChatEvent;
import com.bravazo.mod.main.events.RefreshLeftMenuEvent;
import com.bravazo.mod.main.events.ReopenConversationEvent;
import com.bravazo.mod.main.events.UpdateUserDetailsEvent;
import com.bravazo.mod.main.events.UserIsOfflineEvent;
import com.bravazo.mod.main.events.UserIsOnlineEvent;
import com.bravazo.mod.main.storage.DatabaseHelper;
import com.bravazo.mod.model.NavDrawerItem;
import com.bravazo.mod.network.ImageCacheManager;
import com.bravazo.mod.network.JWTHelper;
import com.bravazo.mod.network.RequestManager;
import com.bravazo.mod.questions.MyQuestionsTabActivity;
import com.bravazo.mod.rest.PusherHelper;
import com.bravazo.mod.rest.domain.App;
import com.bravazo.mod.rest.domain.Assignee;
import com.bravazo.mod.rest.domain.Chat;
import com.bravazo.mod.rest.domain.DirectApp;
import com.bravazo.mod.rest.domain.Moderator;
import com.bravazo.mod.rest.domain.User;
import com.bravazo.mod.utils.AnalyticsUtils;
import com.bravazo.mod.utils.DateAndPrefsUtils;
import com.bravazo.mod.utils.GeneralUtils;
import com.bravazo.mod.utils.NetworkUtils;
import com.bravazo.mod.utils.NotificationsUtils;
import com.bravazo.mod.utils.UtilsMiscellaneous;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

/***
 * The Main component of the app.
 * Contains the slide menu with the user's channels and Direct Messages, as well as the active question chats,
 * and keeps them up to date when Pusher events arrive.
 *
 */

public class MainActivity extends BaseActivity {

    //=============================================================================
    //============================  ACTIVITY FLOW =================================
    //=============================================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // init UI
        loadUI();

        // register the network broadcast receiver
        registerInternetReceiver();

        // init the App's toolbar & drawer menu
        initToolbar();

        // set up the logged user, if available
        if (loggedUser != null) {
            initDefault();
        }

        // check for connection and whether user is authenticated
        if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            // check for external arguments, to redirect to a specific channel or DM
            getBundleExtras();

            // The dashboard is requested only when a stored "token" entry exists, GeneralUtils
            // returns a token and a logged user has an account id of 0 or greater. Otherwise the
            // failure is reported and the stored data is cleared.
            if (DateAndPrefsUtils.hasDataInPrefs(getApplicationContext(), "token")
                    && GeneralUtils.getToken(this) != null && loggedUser != null && loggedUser.getAccountId() >= 0) {
                // everything seems fine: GET dashboard
                initDashboard();
                // init navigation listener
                if (mDrawerList != null) {
                    mDrawerList.setOnItemClickListener(new SlideMenuClickListener());
                }
                // init active moderator
                if (activeSharedItems != null) {
                    activeSharedItems.getActiveChats();
                }
            } else {
                // report the error and clear the stored data if there is no token or no logged user
                AnalyticsUtils.errorLoadingDashboard(MainActivity.this, loggedUser, "Error before init");
                // Clearing the preferences drops the incomplete session data that failed the check
                // above.
                clearPrefs();
            }
        } else {
            // no network
            noData(getResources().getString(R.string.no_connection_info), true);
        }
    }

    /***
     * Collect any arguments sent (opened channel or DM)
     */
    private void getBundleExtras() {
        // Missing extras fall back to defaults: 0 for ids, null for strings and -1 for
        // externalType, and each of these means nothing to open.
        bundle = getIntent().getExtras();
        if(bundle != null) {
            externalDMUserId = bundle.getInt("externalDMUserId", 0);

            // check for any DM
            externalDMAvatar = bundle.getString("externalDMAvatar", null);
            externalDMName = bundle.getString("externalDMName", null);

            // or check for any channel to auto-open
            externalGroupId = bundle.getInt("externalGroupId", 0);
            externalGroupName = bundle.getString("externalGroupName", null);
            externalShortname = bundle.getString("externalShortname", null);

            // or external type for historical questions
            externalType = bundle.getInt("externalType", -1);

            // seek for notification item
            if (externalType > -1) {
                notificationItem = bundle.getParcelable("notificationItem");
            }

            // also try to find Q author name, if any Q notifications are received
            questionName = bundle.getString("author_name", null);
            questionAppId = bundle.getInt("appId", 0);
        }
    }

    /***
     * Requests the dashboard info of the logged user (channels, DMs, questions)
     * and passes the response to {@link #loadDashboardData}.
     */
    private void initDashboard() {
        try {
            // call WS to load user info
            String url = Constants.MAIN_DASHBOARD;

            // build the signed mobileData parameter
            String deviceId = GeneralUtils.getDeviceId(this);
            String token = GeneralUtils.getToken(this);
            if (loggedUser == null || token == null) { noData("Error loading init dashboard, with token: " + token + ", and logged user: " + loggedUser.getAccountId(), true); return; }

            // load dashboard with GET request
            navDrawerItems = new ArrayList<>();
            // When calling init, this will return the resources of the default community.
            JSONObject payload = new JSONObject();
            payload.put("token", token);
            payload.put("shortName", loggedUser.getDefaultCommunityShortName());
            payload.put("communityId", loggedUser.getDefaultCommunityId());
            payload.put("deviceId", deviceId);
            // The timestamp is in milliseconds since the epoch, so every request produces a
            // different signed payload.
            payload.put("timestamp", new Date().getTime());

            // The signing key is the shared key followed by this device's id. The same id is also
            // sent unsigned in the query string next to the signed mobileData, so both parts must
            // use the same deviceId value.
            String sharedSecurityKey = JWTHelper.sharedKey + deviceId;
            String jwtMsg = JWTHelper.generateJWTString(sharedSecurityKey, payload.toString().trim());
            url = url + "?deviceId=" + deviceId + "&mobileData=" + jwtMsg.trim();

            JsonObjectRequest jsObjRequest = new JsonObjectRequest (Request.Method.GET, url.trim(), null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // a null response or one without a code is an error
                    if (response == null || !response.has("code")) {
                        noData("Server response is null with payload " + String.valueOf(payload), true);
                    } else {
                        loadDashboardData(response);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On failure the profile shows offline and the refresh button appears. Tapping
                    // it goes through onClick to refreshData, which retries the request.
                    profileStatus.setText(getResources().getString(R.string.offline));
                    profileStatus.setTextColor(getResources().getColor(R.color.light_grey));
                    Snackbar.make(toolbar, getResources().getString(R.string.err_trying_to_init), Snackbar.LENGTH_LONG).show();
                    noData("Server error with payload " + String.valueOf(payload) + ". Details: " + error.getMessage(), true);
                    refreshBtn.setVisibility(View.VISIBLE);
                    AnalyticsUtils.descriptiveServerError(MainActivity.this.loggedUser, error.toString());
                }
            });

            // Volley's retry policy here means a 40 s first timeout and one retry. With a backoff
            // multiplier of 1.0 the retry waits 40000 + 40000 × 1.0 = 80000 ms, so a failing
            // request can take about 120 s before the error listener runs.
            jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(40000, 1, 1.0f));

            // add the request to the queue
            RequestManager.getRequestQueue().add(jsObjRequest);
        } catch (Exception e) {
            AnalyticsUtils.errorLoadingDashboard(MainActivity.this, loggedUser, e.getMessage());
        }
    }

    /*==================================================
    	 ======================= NOTIFY
    ===================================================*/

    /***
     * Display a notification in the Snackbar of the parent activity
     * @param message message to display
     * @param availableNetwork whether the network is available; if not, a Close action is added
     */
    @Override
    public void notify(String message, boolean availableNetwork) {
        // Snackbar
        if (toolbar != null && getApplicationContext() != null) {
            Snackbar snackbar;
            snackbar = Snackbar.make(toolbar, message, Snackbar.LENGTH_LONG);
            snackbar.setActionTextColor(Color.YELLOW);
            View sbView = snackbar.getView();
            sbView.setBackgroundColor(Color.BLACK);
            TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.WHITE);

            // offer a Close action when offline
            if (!availableNetwork) {
                // The listener can stay empty because a Snackbar dismisses itself when its action
                // is tapped.
                snackbar.setAction("Close", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
            }

            snackbar.show();
        }
    }

    //=============================================================================
    //==============================  ON ITEM CLICK ===============================
    //=============================================================================

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    //==============================================================================
    //============================== Pusher onEvent methods ========================
    //==============================================================================

    /**
     * Handle Pusher call for a User getting offline
     *
     * @param event UserIsOfflineEvent
     */
    public void onEvent(UserIsOfflineEvent event) {
        // Pusher events can arrive off the main thread. The database is updated here, and only the
        // adapter refresh is posted to the UI thread.
        try {
            // update user status
            NavDrawerItem whatToUpdate = getNavItemByObjectId(event.getUserId());
            if (whatToUpdate != null) {
                // The database row is updated first, then the drawer item, so both show the same
                // online state.
                DirectApp directApp = DatabaseHelper.getDMChannel(this, whatToUpdate.getId());
                directApp.setOnline(false);
                // update DB
                DatabaseHelper.updateDirectAppAvailability(this, directApp.getId(), false, directApp);
                // update UI
                whatToUpdate.setOnline(false);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        } catch (Exception e){
            LogUtils.log(e.getMessage());
        }
    }

    /**
     * Handle Pusher call for a User updating profile info
     * @param event UpdateUserDetailsEvent
     */
    public void onEvent(UpdateUserDetailsEvent event) {
        try {
            if (event == null || event.getUser() == null || loggedUser == null) {
                return;
            }
            final User updatedUser = event.getUser();
            // update user details for logged user
            if (updatedUser.getAccountId() == loggedUser.getAccountId()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // update UI
                        if (updatedUser.getAvatar() != null && !updatedUser.getAvatar().equals(loggedUser.getAvatar())) {
                            profileImg.setImageUrl(updatedUser.getAvatar(), ImageCacheManager.getInstance().getImageLoader());
                        }
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        } catch (Exception e){
            LogUtils.log(e.getMessage());
        }
    }

    /**
     * Handle Pusher call for a User getting online
     *
     * @param event UserIsOnlineEvent
     */
    public void onEvent(UserIsOnlineEvent event) {
        try {
            // update user status
            NavDrawerItem whatToUpdate = getNavItemByObjectId(event.getUserId());
            if (whatToUpdate != null) {
                DirectApp directApp = DatabaseHelper.getDMChannel(this, whatToUpdate.getId());
                directApp.setOnline(true);
                // update DB
                DatabaseHelper.updateDirectAppAvailability(this, directApp.getId(), true, directApp);
                // update UI
                whatToUpdate.setOnline(true);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        } catch (Exception e){
            LogUtils.log(e.getMessage());
        }
    }

    /**
     * Handle Pusher call for a Close Conversation  from moderator
     *
     * @param event CloseConversationEvent
     */
    public void onEvent(CloseConversationEvent event) {
        try {
            // The question stream is reloaded only while the question list screen runs and no
            // question chat is open.
            if (!QuestionChatFragment.currentlyRunning && MyQuestionsTabActivity.currentlyRunning) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        reloadQuestionStream();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        } catch (Exception e) {
        }
    }

    /**
     * Handle Pusher call for a Reopen Conversation event from moderator
     *
     * @param event ReopenConversationEvent
     */
    public void onEvent(ReopenConversationEvent event) {
        try {
            if (!QuestionChatFragment.currentlyRunning && MyQuestionsTabActivity.currentlyRunning) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        reloadQuestionStream();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        } catch (Exception e) {
        }
    }

    /**
     * Pusher for a left channel
     * @param event LeftChannelEvent
     */
    public void onEvent(LeftChannelEvent event) {
        // Events without a positive app id show no message.
        if (event.getAppId() > 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Snackbar
                    Snackbar snackbar = Snackbar.make(MainActivity.this.findViewById(R.id.toolbar), String.format(getResources().getString(R.string.left_channel), event.getChannelName()), Snackbar.LENGTH_LONG);
                    snackbar.setActionTextColor(Color.WHITE);
                    View sbView = snackbar.getView();
                    sbView.setBackgroundColor(getResources().getColor(R.color.primaryDark));
                    TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
                    textView.setTextColor(Color.WHITE);
                    snackbar.show();
                }
            });
        }
    }

    /**
     * Pusher for a joined channel
     * @param event JoinChannelEvent
     */
    public void onEvent(JoinChannelEvent event) {
        // Events without a positive app id show no message.
        if (event.getAppId() > 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Snackbar
                    Snackbar snackbar = Snackbar.make(MainActivity.this.findViewById(R.id.toolbar), String.format(getResources().getString(R.string.join_channel), event.getChannelName()), Snackbar.LENGTH_LONG);
                    snackbar.setActionTextColor(Color.WHITE);
                    View sbView = snackbar.getView();
                    sbView.setBackgroundColor(getResources().getColor(R.color.primaryDark));
                    TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
                    textView.setTextColor(Color.WHITE);
                    snackbar.show();
                }
            });
        }
    }

    /**
     * Pusher for an updated navigation drawer menu
     * @param event RefreshLeftMenuEvent
     */
    public void onEvent(RefreshLeftMenuEvent event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // reload menu items (refresh channel or DM)
                notifyAppOfNewEvent(true);

                String channelPrivacyTxt = "public";
                if (!event.isPrivateChannel()) {
                    channelPrivacyTxt = "private";
                }
                if (event.getChannelName() != null && GeneralUtils.isBravazoRunning(MainActivity.this)) {
                    // notify the user of change
                    NotificationsUtils.createInnerAppNotification(MainActivity.this, "New " + channelPrivacyTxt + " channel created:  " + event.getChannelName());
                }

                // remove all channels and DMs
                deleteChannels(navDrawerItems);
                deleteDirectApps(navDrawerItems);

                // clear adapter
                if (adapter != null) {
                    adapter.clear();
                }

                // remove titles from list
                NavDrawerItem channelTitleItem = getNavItemByObjectId(2, 0);
                if (channelTitleItem != null) {
                    navDrawerItems.remove(channelTitleItem);
                }

                NavDrawerItem dmTitleItem = getNavItemByObjectId(3, 1);
                if (dmTitleItem != null) {
                    navDrawerItems.remove(dmTitleItem);
                }

                // if a channel was sent, mark it as active
                if (event.getChannelId() > 0) {
                    NavDrawerItem whatToUpdate = getNavItemByObjectId(event.getChannelId());
                    if (whatToUpdate != null) {
                        // runOnUiThread runs the Runnable at once when called from the UI thread,
                        // so this item is marked active before the channels are re-added below.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                whatToUpdate.setActive(true);
                                // The counter is increased but kept hidden, and the row is not
                                // shown as active-typed.
                                whatToUpdate.setCount(whatToUpdate.getCount() + 1);
                                // the counter stays hidden
                                whatToUpdate.setVisibleCounter(false);
                                whatToUpdate.setTypeActive(false);
                            }
                        });
                    }

                }

                // reload all channels and DM
                addChannels(navDrawerItems);
                addDirectMessages();

                if (adapter != null) {
                    adapter.addAll(navDrawerItems);
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Pusher for an updated channel archiving
     * @param event ArchiveOperationsEvent
     */
    public void onEvent(ArchiveOperationsEvent event) {
        getNavItemByObjectId(event.getAppId() , 1);
        App foundApp = DatabaseHelper.findAppById(MainActivity.this , event.getAppId());
        // The drawer list and the adapter are changed on the UI thread; the refresh runs even
        // when nothing changed.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (foundApp != null) {
                    // An opened archive adds a row carrying only the app id. A closed one removes
                    // the matching row. Both cases apply only when the app is in the database.
                    if (event.isOpened()) {
                        NavDrawerItem whatToAdd = new NavDrawerItem();
                        whatToAdd.setId(event.getAppId());
                        if (whatToAdd != null) {
                            navDrawerItems.add(whatToAdd);
                            adapter.notifyDataSetChanged();
                            mDrawerList.refreshDrawableState();
                        }
                    } else {
                        // remove from left menu
                        NavDrawerItem whatToUpdate = getNavItemByObjectId(event.getAppId());
                        if (whatToUpdate != null) {
                            navDrawerItems.remove(whatToUpdate);
                            adapter.notifyDataSetChanged();
                            mDrawerList.refreshDrawableState();
                        }
                    }
                }

                adapter.notifyDataSetChanged();
            }
        });
    }
    /**
     * Pusher for new question
     * @param event NewQuestionEvent. Contains details for new Q
     */
    public void onEvent(NewQuestionEvent event) {
        // Only questions for the contact app in use update the counters and the badge.
        if (contactApp != null && contactApp.getId() == event.getAppId()) {
            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // unread message counter
                        if (notifCount != null) {
                            notifCount.setVisibility(View.VISIBLE);
                            // Every matching question raises both counters. The badge shows only
                            // newQuestons, for example "2 Q" after two events.
                            myQuestionsCount++;
                            newQuestons++;
                            notifCount.setText(newQuestons + " Q");
                            notifCount.setBackground(getResources().getDrawable(R.drawable.toolbar_q_full_notification));

                            // show an in-app notification for the question
                            NotificationsUtils.createInnerAppNotification(MainActivity.this, "Q" + event.getId() + ": " + event.getMessage());

                            // reload the question stream
                            reloadQuestionStream();
                        }

                        // update the drawer counters according to the type of modification
                        if (event.isAllQuestions()) {
                            if (event.isChangedStatus() && event.getOccurancy() != -1) {
                                // A status change with an occurrence other than -1 counts as a
                                // question leaving the list. The total never goes below 0, and the
                                // label becomes, for example, "<title> (3)".
                                if (totalQuestionsCount > 0) {
                                    totalQuestionsCount--;
                                }
                                if (allQuestionsItem != null) {
                                    allQuestionsItem.setName((navMenuTitles[1] + " (" + totalQuestionsCount + ")").trim());
                                }
                            } else {
                                // Any other all-questions event adds one to the total shown in the
                                // same "<title> (n)" label.
                                totalQuestionsCount++;
                                if (allQuestionsItem != null) {
                                    allQuestionsItem.setName((navMenuTitles[1] + " (" + totalQuestionsCount + ")").trim());
                                }
                            }

                            updateItemView(allQuestionsItem);

                            adapter.notifyDataSetChanged();
                        } else if (event.isMyQuestions()) {
                            if (event.isChangedStatus()) {
                                // The assigned counter is kept at 0 or above when a question
                                // changes status.
                                if (assignedQuestions > 0) {
                                    assignedQuestions--;
                                }
                                myQuestionItem.setName((navMenuTitles[0] + " (" + assignedQuestions + ")").trim());
                            } else {
                                assignedQuestions++;
                                myQuestionItem.setName((navMenuTitles[0] + " (" + assignedQuestions + ")").trim());
                            }

                            updateItemView(myQuestionItem);

                            adapter.notifyDataSetChanged();
                        }
                    }
                });
            } catch (Exception e) {
                LogUtils.log("Error updating drawer menu with questions count. " + e.getMessage());
            }
        }
    }

    /**
     * Pusher for a question chat message.
     * Need to update incoming new messages.
     * @param event a new question message
     */
    public void onEvent(QuestionChatEvent event) {
        try {
            // The user's own messages never raise a notification.
            if (event.getAuthor() != null && event.getAuthor().getId() != loggedUser.getAccountId()) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // notify the app unless the question chat is open
                        if (!QuestionChatFragment.currentlyRunning) {
                            notifyAppOfNewEvent(true);
                        }

                        // show the toolbar counter
                        if (notifCount != null) {
                            notifCount.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }

            // update active Chat messages
            if (activeAdapter != null && activeAdapter.getCount() > 2) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // stretch the list to four item heights
                        View item = activeChatsListView.getAdapter().getView(0, null, activeChatsListView);
                        item.measure(0, 0);
                        LinearLayout.LayoutParams stretchedParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (item.getMeasuredHeight() * 4));
                        activeChatsListView.setLayoutParams(stretchedParams);
                        activeChatsListView.invalidateViews();
                    }
                });
            }

            // now check if this is an existing chat
            final NavDrawerItem whatToUpdate =  new NavDrawerItem("Q" + event.getCount(), event.getConversationId(), true);
            // containsItem keeps each conversation to a single active row. Messages from the
            // "Pubblebot" alias never add a row.
            if (whatToUpdate != null && !activeAdapter.containsItem(whatToUpdate) && !event.getAuthor().getAlias().equalsIgnoreCase("Pubblebot")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        whatToUpdate.setTypeActive(true);
                        whatToUpdate.setVisibleCounter(false);
                        whatToUpdate.setAuthor(event.getAuthor());
                        whatToUpdate.setConversationId(event.getConversationId());
                        whatToUpdate.setQuestionAppId(event.getAppId());
                        // A positive count names the row "Q<count>", for example "Q7". Otherwise
                        // it is named after the author's alias.
                        if (event.getCount() > 0) {
                            whatToUpdate.setName("Q" + event.getCount());
                        } else {
                            whatToUpdate.setName("Chat from " + event.getAuthor().getAlias());
                        }
                        whatToUpdate.setType(6);
                        whatToUpdate.setCount(event.getCount());
                        activeAdapter.add(whatToUpdate);
                        clearInputImg.setVisibility(View.VISIBLE);
                        showOrHideActiveChatListView(activeChatsListView);
                        activeAdapter.notifyDataSetChanged();
                        activeSharedItems.addActiveChat(whatToUpdate);
                    }
                });
            }
        }catch (Exception e) {
            LogUtils.log("Error adding this question to the active list");
        }
    }

    /**
     * Pusher for a new Q according to the logged user, updates the active panel and notifies of any new questions / DM
     * @param event for a Channel or DM
     */
    public void onEvent(final NewDMEvent event) {
        try {
            // Only messages from other users notify. The exact, case-sensitive texts "Left the
            // channel" and "Joined the channel" are ignored as membership notices.
            if (event.getAuthor() != null && event.getAuthor().getId() != loggedUser.getAccountId()
                    && !event.getMessage().contentEquals("Left the channel")
                    && !event.getMessage().contentEquals("Joined the channel")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        notifyAppOfNewEvent(true);
                    }
                });
            }

            // update active Chat messages
            if (activeAdapter != null && activeAdapter.getCount() > 2) {
                // Same stretching rule as for question chat messages: more than two active rows
                // fixes the height at four times the first active row. For example, 48 px becomes
                // 192 px.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // stretch the list to four item heights
                        View item = activeChatsListView.getAdapter().getView(0, null, activeChatsListView);
                        item.measure(0, 0);
                        LinearLayout.LayoutParams stretchedParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (item.getMeasuredHeight() * 4));
                        activeChatsListView.setLayoutParams(stretchedParams);
                        activeChatsListView.invalidateViews();
                    }
                });
            }

            // update the nav item and the active list for channel messages
            if (event.getType().equalsIgnoreCase("C")) {
                if (event.isUpdateNavigation()) {
                    final NavDrawerItem whatToUpdate = getNavItemByObjectId(event.getAppId());
                    if (whatToUpdate != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (event.getAuthor() != null && event.getAuthor().getId() != loggedUser.getAccountId()) {
                                    whatToUpdate.setCount(whatToUpdate.getCount() + 1);
                                    // the counter stays hidden
                                    whatToUpdate.setVisibleCounter(false);
                                    whatToUpdate.setTypeActive(false);
                                    whatToUpdate.setId(event.getAppId());

                                    // start the counter at 1 if this channel has no stored active entry yet
                                    SharedPreferences activeSharedpreferences = getSharedPreferences("BravazoActiveModeratorPrefs", Context.MODE_PRIVATE);
                                    if (!activeSharedpreferences.contains(String.valueOf(whatToUpdate.getId()))) {
                                        whatToUpdate.setCount(1);
                                    }

                                    activeSharedItems.addActiveChat(whatToUpdate);
                                }

                                // A row is added to the active list only if it has a name and is
                                // not already there, which keeps repeated messages from adding
                                // duplicates.
                                if (whatToUpdate.getName() != null && !activeAdapter.containsItem(whatToUpdate)) {
                                    whatToUpdate.setTypeActive(true);
                                    whatToUpdate.setId(event.getAppId());

                                    // start the counter at 1 if this channel has no stored active entry yet
                                    SharedPreferences activeSharedpreferences = getSharedPreferences("BravazoActiveModeratorPrefs", Context.MODE_PRIVATE);
                                    if (!activeSharedpreferences.contains(String.valueOf(whatToUpdate.getId()))) {
                                        whatToUpdate.setCount(1);
                                    }

                                    activeAdapter.add(whatToUpdate);
                                    activeSharedItems.addActiveChat(whatToUpdate);
                                    clearInputImg.setVisibility(View.VISIBLE);
                                    showOrHideActiveChatListView(activeChatsListView);
                                }

                                if (activeAdapter != null) {
                                    activeAdapter.notifyDataSetChanged();
                                }

                                mDrawerList.refreshDrawableState();
                            }
                        });
                    } else {
                        // For a channel not in the drawer, a new active row is built from the
                        // event, provided the event carries a name.
                        if (event.getName() != null) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    final NavDrawerItem activeItem = new NavDrawerItem();
                                    // The fresh item's count is one more than its initial value,
                                    // and the counter stays hidden.
                                    activeItem.setCount(activeItem.getCount() + 1);
                                    // the counter stays hidden
                                    activeItem.setVisibleCounter(false);
                                    activeItem.setTypeActive(false);
                                    activeItem.setName(event.getName());
                                    activeItem.setType(event.getChildType());
                                    activeItem.setId(event.getAppId());

                                    if (activeItem.getName() != null && activeAdapter != null && !activeAdapter.containsItem(activeItem)) {
                                        activeItem.setTypeActive(true);
                                        activeAdapter.add(activeItem);
                                        clearInputImg.setVisibility(View.VISIBLE);
                                        showOrHideActiveChatListView(activeChatsListView);
                                        activeSharedItems.addActiveChat(activeItem);
                                    }

                                    if (activeAdapter != null) {
                                        activeAdapter.notifyDataSetChanged();
                                    }

                                }
                            });
                        }
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.log("NewDM event error: " + e.getMessage() + ", event :" + event.getAppId() + ", author: " + event.getAuthor());
        }
    }

    /**
     * An assigned question has been received from Pusher
     * @param event AssignedToQuestionEvent
     */
    public void onEvent(AssignedToQuestionEvent event) {
        // Assignments are only handled for the contact app in use. Exceptions are swallowed
        // silently.
        if (contactApp != null && contactApp.getId() == event.getAppId()) {
            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        notifyAppOfNewEvent(true);
                    }
                });

                final Chat assignItem = new Chat(event.getAppId(), event.getMessage(), event.getDateCreated(), new Moderator(event.getAuthor().getId(), event.getAuthor().getAlias(), event.getAuthor().getAvatar()), false);
                assignItem.setAssignees(event.getAssignees());

                if (assignItem != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // count the question as new if I am the only assignee, otherwise as assigned if I am among the assignees
                            if (assignItem.getAssignees().length == 1 && assignItem.getAssignees()[0].getId() == loggedUser.getAccountId()) {
                                newQuestons++;
                            } else if (assignItem.getAssignees().length > 0 && UtilsMiscellaneous.containsAssignee(assignItem.getAssignees(), new Assignee(loggedUser.getAccountId(), "account"))) {
                                assignedQuestions++;
                            }

                            // unread message counter
                            if (event.getType().equals("Q") && notifCount != null) {
                                notifCount.setVisibility(View.VISIBLE);
                                notifCount.setBackground(getResources().getDrawable(R.drawable.toolbar_q_full_notification));
                                if (notifCount != null) {
                                    // The badge shows the sum of both counters. For example, 1 new
                                    // and 2 assigned gives "3".
                                    notifCount.setText(String.valueOf(newQuestons + assignedQuestions));
                                    // show an in-app notification for the assignment
                                    NotificationsUtils.createInnerAppNotification(MainActivity.this, "Got a new assignment: " + event.getMessage());

                                    // reload the question stream unless the question chat is open
                                    if (!QuestionChatFragment.currentlyRunning) {
                                        reloadQuestionStream();
                                    }
                                }
                            }

                            // update the active new chat view
                            final NavDrawerItem whatToUpdate =  new NavDrawerItem(event.getAuthor().getAlias(), event.getConversationId(), true);
                            // Same rules as for question chat messages: no duplicate rows and no
                            // rows for the "Pubblebot" alias.
                            if (whatToUpdate != null && !activeAdapter.containsItem(whatToUpdate) && !event.getAuthor().getAlias().equalsIgnoreCase("Pubblebot")) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        whatToUpdate.setTypeActive(true);
                                        whatToUpdate.setVisibleCounter(false);
                                        whatToUpdate.setAuthor(event.getAuthor());
                                        whatToUpdate.setConversationId(event.getConversationId());
                                        whatToUpdate.setQuestionAppId(event.getAppId());
                                        if (event.getCount() > 0) {
                                            whatToUpdate.setName("Q" + event.getCount());
                                        } else {
                                            whatToUpdate.setName("Chat from " + event.getAuthor().getAlias());
                                        }
                                        whatToUpdate.setType(6);
                                        activeAdapter.add(whatToUpdate);
                                        if (activeAdapter != null) {
                                            activeAdapter.notifyDataSetChanged();
                                        }
                                    }
                                });
                            }

                            // update UI
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    });
                }

            } catch (Exception e) {

            }
        }
    }

    //==============================================================================
    //===============================  CLICK LISTENER ===============================
    //==============================================================================

    @Override
    public void onClick(View v) {
        // The base class handles its shared views first. This switch only adds the refresh button.
        super.onClick(v);

        switch (v.getId()) {
            case R.id.refreshBtn:
                refreshData();
                break;
            default:
                break;
        }
    }

    /**
     * Check for fresh data if any lists are empty or to refresh content
     */
    private void refreshData() {
        // Refresh user info
        try {
            // A refresh reconnects Pusher, empties the channel and DM rows, then requests the
            // dashboard again. Offline, it only shows a message and reports the failure.
            if (NetworkUtils.isNetworkAvailable(this)) {
                // connect to Pusher
                PusherHelper.connectTo(this, loggedUser);

                deleteDirectApps(navDrawerItems);
                deleteChannels(navDrawerItems);

                initDashboard();
            } else {
                Snackbar.make(toolbar, getResources().getString(R.string.no_network), Snackbar.LENGTH_SHORT).show();
                AnalyticsUtils.errorLoadingDashboard(MainActivity.this, loggedUser, getResources().getString(R.string.no_network));
            }
        } catch (Exception e) {
            AnalyticsUtils.errorLoadingDashboard(MainActivity.this, loggedUser, e.getMessage());
        }
    }
}
