/*
 * Supplies the shared screen logic for the moderator activities: a left navigation drawer, a
 * toolbar, a list of saved active chats, and a content frame whose fragment changes when an entry
 * is picked. loadUI and initToolbar must run before initDefault, because initDefault uses the
 * views and toolbar they look up. initDefault must run before loadDashboardData, which needs the
 * adapter, titles and icons that initDefault sets. loadDashboardData parses the dashboard JSON,
 * stores users, apps and direct messages through DatabaseHelper, and appends entries to
 * navDrawerItems, which the selection methods then read by position.
 * onNavigationDrawerItemSelected and the external-notification variant turn an entry's type number
 * into the fragment placed in frame_container. The activity joins the default EventBus in onCreate
 * and leaves it, together with the connectivity receiver, in onDestroy.
 */
package com.bravazo.mod;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.beardedhen.androidbootstrap.BootstrapButton;
import com.cocosw.bottomsheet.BottomSheet;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bravazo.mod.adapter.ActiveNavItemAdapter;
import com.bravazo.mod.rest.Constants;
import com.bravazo.mod.adapter.NavDrawerListAdapter;
import com.bravazo.mod.customviews.CircleImageView;
import com.bravazo.mod.fragments.ChannelDiversityFragment;
import com.bravazo.mod.fragments.DirectMessageChatFragment;
import com.bravazo.mod.fragments.ErrorFragment;
import com.bravazo.mod.fragments.FaqStreamFragment;
import com.bravazo.mod.fragments.GroupChatFragment;
import com.bravazo.mod.fragments.NotificationSettingsFragment;
import com.bravazo.mod.fragments.QuestionChatFragment;
import com.bravazo.mod.logutils.LogUtils;
import com.bravazo.mod.main.storage.DatabaseHelper;
import com.bravazo.mod.model.NavDrawerItem;
import com.bravazo.mod.network.ImageCacheManager;
import com.bravazo.mod.questions.AllQuestionsTabActivity;
import com.bravazo.mod.questions.CoreQATabActivity;
import com.bravazo.mod.questions.MyQuestionsTabActivity;
import com.bravazo.mod.rest.ActiveSharedItems;
import com.bravazo.mod.rest.LogoutUser;
import com.bravazo.mod.rest.PusherHelper;
import com.bravazo.mod.rest.RequestHelper;
import com.bravazo.mod.rest.domain.App;
import com.bravazo.mod.rest.domain.ContactApp;
import com.bravazo.mod.rest.domain.DirectApp;
import com.bravazo.mod.rest.domain.Moderator;
import com.bravazo.mod.rest.domain.User;
import com.bravazo.mod.service.AppForegroundStateManager;
import com.bravazo.mod.service.InternetConnectionReceiver;
import com.bravazo.mod.utils.AnalyticsUtils;
import com.bravazo.mod.utils.DateAndPrefsUtils;
import com.bravazo.mod.utils.GeneralUtils;
import com.bravazo.mod.utils.NetworkUtils;
import com.bravazo.mod.utils.NotificationsUtils;
import com.bravazo.mod.utils.UtilsMiscellaneous;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base activity that the app's main activities extend.
 *
 */
public class BaseActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener, InternetConnectionReceiver.NointernetInterface {

    //Left drawer variables
    protected DrawerLayout mDrawerLayout;
    /**
     * While adapter wraps navDrawerItems, a row position here is also an index into that list,
     * which getNavItem and onNavigationDrawerItemSelected rely on.
     */
    protected ListView mDrawerList;
    protected ActionBarDrawerToggle mDrawerToggle;
    /**
     * Empty until initDefault loads R.array.nav_drawer_items; addNavQuestionTitles reads indexes 0
     * to 3, so running it before initDefault throws ArrayIndexOutOfBoundsException.
     */
    protected String[] navMenuTitles = new String[0];
    /**
     * Filled in initDefault; every drawer entry built in this class takes its icon from index 0 of
     * this array, so it must be loaded before loadDashboardData builds entries.
     */
    protected TypedArray navMenuIcons;

    //Logged in user
    protected User loggedUser;

    /**
     * Used by the drawer toggle's onDrawerSlide to close the soft keyboard as soon as the drawer
     * starts moving.
     */
    protected InputMethodManager imm;
    /**
     * adapter shows navDrawerItems in mDrawerList until ListFilter.publishResults replaces it with
     * an adapter over the filtered list; activeAdapter shows the stored active chats in
     * activeChatsListView.
     */
    protected NavDrawerListAdapter adapter;
    protected ActiveNavItemAdapter activeAdapter;

    //Moderators from the dashboard data
    protected List<Moderator> moderators = new ArrayList<Moderator>();

    //Extras of the launching intent
    protected Bundle bundle;

    //Push notifications
    protected int assignedQuestions;
    /**
     * Together with assignedQuestions, decides in notificationPopup whether a popup appears and
     * which entries it lists; each counter is set back to zero when its entry is picked.
     */
    protected int newQuestons;
    /**
     * Kept as the raw string from messageCount.cnCount; addNavQuestionTitles appends it whenever
     * it is not null, so with the default "0" the All questions title still carries a count.
     */
    protected String cnCount = "0";

    //Question counts
    protected int myQuestionsCount;
    /**
     * Both come from getMessageCountDetails: myQuestionsCount labels My questions,
     * totalQuestionsCount labels Community, and both go to the welcome dialog after login.
     */
    protected int totalQuestionsCount;

    //Internet connection receiver
    protected InternetConnectionReceiver internetReceiver;

    //Bottom sheet
    protected BottomSheet.Builder bottomSheet;

    //Toolbar and action bar
    protected ActionBar mActionBar;
    protected Toolbar toolbar;
    protected RelativeLayout footer;
    protected ListView activeChatsListView;
    protected List<NavDrawerItem> activeChats = new ArrayList<NavDrawerItem>();
    /**
     * Created in initDefault; it supplies the saved active chats shown at start and is the store
     * that the clear button deletes from.
     */
    protected ActiveSharedItems activeSharedItems;

    //Contact app object
    protected ContactApp contactApp;
    /**
     * Set from the launching intent's "notificationItem" extra in loadDashboardData, and opened
     * when onNavigationDrawerItemSelected receives position -1.
     */
    protected NavDrawerItem notificationItem;
    protected CircleImageView profileImg;
    protected TextView profileName;
    protected TextView profileStatus;
    /**
     * Each use in this class checks for null first: onDrawerClosed shows it again,
     * notificationPopup anchors its menu to it, and a click with id R.id.notif_count opens that
     * popup.
     */
    protected Button notifCount;
    /**
     * Looked up inside leftDrawerLayout by loadUI, given this activity as click listener in
     * initDefault, and hidden once loadDashboardData has parsed a response without an exception.
     */
    protected Button refreshBtn;
    /**
     * Clear button for the active chat list: made visible when saved active chats are shown, and
     * hidden again after onClick deletes them.
     */
    protected Button clearInputImg;
    protected BootstrapButton tryToRefreshBtn;
    protected LinearLayout leftDrawerLayout;

    protected int activeQuestionChats = 0;
    protected int temp = 0;

    //Question chat attributes from external notification intent
    protected String questionName;
    /**
     * questionName and questionAppId feed the type 8 question chat that the external-notification
     * path opens when it gets no group id, no DM id and no item.
     */
    protected int questionAppId;

    //DM attributes from external notification intent
    protected String externalDMName;
    protected String externalDMAvatar;
    /**
     * A positive externalDMUserId, when externalGroupId is not positive, makes loadDashboardData
     * open a direct message chat through the external-notification path.
     */
    protected int externalDMUserId;

    //Group attributes from external notification intent
    protected String externalGroupName;
    protected String externalShortname;
    /**
     * A positive externalGroupId takes priority over the other external fields; externalType
     * becomes the item type, so 2 opens a group chat and other values pick the matching case of
     * that method's switch, with unknown types falling to My questions.
     */
    protected int externalGroupId;
    protected int externalType;

    //Navigation drawer items
    protected ArrayList<NavDrawerItem> navDrawerItems = new ArrayList<NavDrawerItem>();
    /**
     * Reassigned on each addNavQuestionTitles call; allQuestionsItem and communityItem are only
     * reassigned when hasRights allows them.
     */
    protected NavDrawerItem myQuestionItem;
    protected NavDrawerItem allQuestionsItem;
    protected NavDrawerItem communityItem;
    protected NavDrawerItem faqItem;
    protected NavDrawerItem activeItem;

    /**
     * Null until getQAApps runs, which replaces it with a new list of app ids as strings; the
     * Community screen receives it under "qaIds".
     */
    protected ArrayList<String> qaIds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This registration is matched by the unregister in onDestroy; EventBus keeps the activity
        // as a subscriber between the two.
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);

        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Read once on creation; initDefault dereferences it for avatar and name, and onResume
        // reloads it from the database.
        loggedUser = DatabaseHelper.getLoggedUser(this);

    }

    public void loadUI() {
        // leftDrawerLayout is found first because refreshBtn is looked up inside it; loadUI must
        // run before initDefault, which uses all of these views.
        leftDrawerLayout = (LinearLayout) findViewById(R.id.left_drawer_layout);

        refreshBtn = (Button) leftDrawerLayout.findViewById(R.id.refreshBtn);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.drawerListView);
        activeChatsListView = (ListView) findViewById(R.id.activeChatsList);
    }


    /**
     * Reports the error to analytics, tells the user, marks the status offline when the connection
     * is down and puts ErrorFragment into frame_container. With redirectToLoginScreen true the
     * text goes to a notification instead of a dialog; no switch to the login screen happens here.
     * Any exception on the way is only logged.
     */
    public void noData(final String errorMessage, final boolean redirectToLoginScreen) {
        try {

            AnalyticsUtils.errorLoadingDashboard(BaseActivity.this, loggedUser, errorMessage);

            if (redirectToLoginScreen) {
                NotificationsUtils.showInfoNotification(getApplicationContext(), errorMessage);
            } else {
                new MaterialDialog.Builder(this)
                        .title(getResources().getString(R.string.wops))
                        .content(errorMessage)
                        .positiveText(getResources().getString(android.R.string.ok))
                        .theme(Theme.LIGHT)
                        .show();
            }

            // showUserStatus only changes the label when the network or the Pusher connection is
            // down.
            showUserStatus();

            //Show the error screen because the data couldn't load.
            Fragment fragment = new ErrorFragment();
            FragmentManager fragmentManager = getFragmentManager();

            if (fragment != null && fragmentManager != null) {
                // The framework fragment manager replaces whatever frame_container held; commit is
                // asynchronous, so the error screen appears on a later frame.
                fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit();
            }
        } catch (Exception e) {
            LogUtils.log("Error refreshing data because of error: " + e.getMessage());

        }

    }

    public void clearPrefs() {
        // Both preference files are handed to GeneralUtils.logout and the stored user is removed
        // before the login screen starts; this activity itself is not finished here.
        SharedPreferences sharedpreferences = getSharedPreferences("BravazoModeratorPrefs", Context.MODE_PRIVATE);
        SharedPreferences activeSharedPref  = getSharedPreferences("BravazoActiveModeratorPrefs", Context.MODE_PRIVATE);
        GeneralUtils.logout(sharedpreferences, activeSharedPref);
        DatabaseHelper.logoutUser(this);

        //Take the user back to login screen always
        ActivityCompat.startActivity(this, new Intent(this, LoginActivity.class), null);
    }


    /**
     * Open and close drawer when back button is pressed if drawer is present
     */
    public void onBackPressed() {
        // With a drawer, back toggles it and super.onBackPressed is not called, so this method
        // never leaves the activity; without a drawer the press is ignored.
        if (mDrawerLayout != null) {

            if (mDrawerLayout.isDrawerVisible(Gravity.LEFT)) {
                mDrawerLayout.closeDrawer(Gravity.LEFT);
            } else {
                mDrawerLayout.openDrawer(Gravity.LEFT);
            }

            showUserStatus();
        }

    }




    /**
     * Registers the internet receiver
     */
    public void registerInternetReceiver() {
        // The null check makes repeated calls register only once. The receiver listens for
        // connectivity changes, and registerReceiver(this) gives it this activity as the
        // NointernetInterface whose notify shows the snackbar.
        if (internetReceiver == null) {
            internetReceiver = new InternetConnectionReceiver();
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(internetReceiver, intentFilter);
            internetReceiver.registerReceiver(this);
        }
    }

    /**
     * Unregister the internet receiver
     */
    public void unregisterInternetReceiver() {
        // Clearing the field lets registerInternetReceiver register a fresh receiver later, and
        // makes the call from onDestroy do nothing when no receiver is registered.
        if (internetReceiver != null) {
            unregisterReceiver(internetReceiver);
            internetReceiver = null;
        }
    }


    /**
     * Initializes the toolbar and uses it as the support action bar.
     */

    public void initToolbar() {

        // The layout must contain R.id.toolbar. The selection methods set titles on mActionBar, so
        // this must run before any entry is selected; initDefault also needs toolbar.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mActionBar = getSupportActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setDisplayShowHomeEnabled(true);
        mActionBar.setDisplayUseLogoEnabled(true);


    }

    /**
     * Needs loadUI and initToolbar done first, since it uses leftDrawerLayout, mDrawerList,
     * refreshBtn, activeChatsListView and toolbar, and it needs a non-null loggedUser. It must
     * come before loadDashboardData, which uses the adapter, navMenuIcons and navMenuTitles set
     * here.
     */
    public void initDefault() {

        footer = (RelativeLayout) findViewById(R.id.footer);
        footer.setOnClickListener(this);

        profileStatus = (TextView) findViewById(R.id.profileStatus);
        profileImg = (CircleImageView) findViewById(R.id.profileImg);
        // Without an avatar URL, a fixed default image under Constants.MEDIA_URL is loaded over a
        // transparent background.
        if (loggedUser.getAvatar() != null) {
            profileImg.setImageUrl(loggedUser.getAvatar(), ImageCacheManager.getInstance().getImageLoader());
        } else {
            profileImg.setBackgroundColor(Color.TRANSPARENT);
            profileImg.setImageUrl(Constants.MEDIA_URL + "/2015/06/10/default-avatar.png?60", ImageCacheManager.getInstance().getImageLoader());
        }

        profileName = (TextView) findViewById(R.id.profileName);
        profileName.setText(loggedUser.getName());

        navMenuTitles = getResources().getStringArray(R.array.nav_drawer_items);
        navMenuIcons = getResources().obtainTypedArray(R.array.nav_drawer_icons);


        clearInputImg = (Button) leftDrawerLayout.findViewById(R.id.clearBtn);
        clearInputImg.setOnClickListener(this);

        // The adapter is built over navDrawerItems itself, which loadDashboardData fills later.
        adapter = new NavDrawerListAdapter(this, navDrawerItems, mDrawerList);
        mDrawerList.setAdapter(adapter);

        refreshBtn.setOnClickListener(this);

        activeSharedItems = new ActiveSharedItems(this);
        activeAdapter = new ActiveNavItemAdapter(this, activeChats, true, activeSharedItems);
        activeChatsListView.setAdapter(activeAdapter);
        // Each saved chat is added to activeAdapter; the clear button and the three-row sizing run
        // once per chat, and the sizing needs a row in the adapter, so both come after add.
        if (activeSharedItems != null && !activeSharedItems.getActiveChats().isEmpty()) {
            for (NavDrawerItem activeItem : activeSharedItems.getActiveChats()) {
                activeAdapter.add(activeItem);
                clearInputImg.setVisibility(View.VISIBLE);
                showOrHideActiveChatListView(activeChatsListView);
            }

        }

        activeAdapter.notifyDataSetChanged();
        activeChats = new ArrayList<NavDrawerItem>();

        mDrawerList.setVisibility(View.VISIBLE);
        mDrawerList.setOnItemClickListener(new SlideMenuClickListener());
        // Opening and closing the drawer rebuild the options menu; on close the window is also set
        // to keep the keyboard hidden and notifCount is shown again.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, null,
                R.string.drawer_open, R.string.drawer_close) {
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                invalidateOptionsMenu();
            }

            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                invalidateOptionsMenu();
                getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                if (notifCount != null) {
                    notifCount.setVisibility(View.VISIBLE);
                }
            }

            // Runs on every drag step, so the keyboard is dismissed as soon as the drawer starts
            // to move; getCurrentFocus is null when no view has focus, hence the check.
            public void onDrawerSlide(View drawerView, float offset) {

                if (imm != null && getCurrentFocus() != null) {
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                }
            }

        };
        // Registers the toggle as the drawer listener so its open, close and slide callbacks run,
        // then syncs the indicator with the drawer's current state.
        if (mDrawerToggle != null && mDrawerLayout != null) {
            mDrawerLayout.setDrawerListener(mDrawerToggle);
            mDrawerLayout.setDrawerShadow(R.drawable.navbar_shadow, Gravity.LEFT);
            mDrawerToggle.setDrawerIndicatorEnabled(true);
            mDrawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDrawerLayout.openDrawer(Gravity.LEFT);
                }
            });
            mDrawerToggle.syncState();
        }


        // The toolbar's own navigation click opens the drawer and swaps the new-event indicator
        // back to the plain menu icon.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mDrawerLayout != null) {
                    mDrawerLayout.openDrawer(Gravity.LEFT);

                }
                //Reset the new event indicator
                notifyAppOfNewEvent(false);
            }
        });

    }

    /**
     * true shows the alert icon and vibrates through makeFakeNotification; false restores the menu
     * icon. The drawer indicator is disabled so the toggle draws the set drawable instead of its
     * own, which also makes the toggle's onOptionsItemSelected return false for home from then on.
     */
    public void notifyAppOfNewEvent(boolean showNotification) {

        if (mDrawerToggle != null) {
            if (showNotification) {
                mDrawerToggle.setHomeAsUpIndicator(R.drawable.newalert);
                makeFakeNotification();
            } else {
                mDrawerToggle.setHomeAsUpIndicator(R.drawable.menu_simple);
            }
            mDrawerToggle.setDrawerIndicatorEnabled(false);
            mDrawerToggle.syncState();
        }
    }

    public void makeFakeNotification() {
        // The user is re-read from BravazoApplication, replacing the field; the 100 ms vibration
        // happens only for a positive account id with all-day notifications allowed.
        loggedUser = BravazoApplication.getLoggedUser();
        if (loggedUser.getAccountId() > 0 && loggedUser.isNotificationAllDayAllowed()) {
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(100);
        }

    }

    /**
     * Only ever sets the offline label and grey colour; nothing in this method switches it back,
     * and a missing profileStatus view is skipped.
     */
    public void showUserStatus() {

        //Show offline when there is no network or pusher is not connected.
        if (!NetworkUtils.isNetworkAvailable(this) || !PusherHelper.isPusherConnected()) {
            if (profileStatus != null) {
                profileStatus.setText(getResources().getString(R.string.offline));
                profileStatus.setTextColor(getResources().getColor(R.color.light_grey));
            }
        }
    }


    /**
     * Every trim level is treated the same: the cache directory goes to trimCache and any
     * exception is printed.
     */
    public void onTrimMemory(int level) {
        try {
            trimCache();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void trimCache() {
        try {
            // Errors are logged and not rethrown, so callers carry on.
            File dir = getCacheDir();
            if (dir != null && dir.isDirectory()) {

                dir.delete();
            }
        } catch (Exception e) {
            LogUtils.log("Error clearing the cache in main");
        }
    }

    /**
     * Parses the dashboard response and builds the drawer in a fixed order. The contact app from
     * "apps" must be saved before addNavQuestionTitles, because hasRights reads contactApp. The
     * counts from "messageCount" must be read before the titles are built. The final list order
     * is: Messages header, My questions, All questions and Community (only with rights), FAQ,
     * Members, Channels header and channels, Direct messages header and direct messages. The default
     * selection of position 1 therefore always lands on My questions.
     */
    public void loadDashboardData(JSONObject response) {
        try {

            // A null result from parseResponse leaves the drawer and screen unchanged, without
            // calling noData.
            String result = RequestHelper.parseResponse(response);

            if (result != null) {
                JSONObject obj = new JSONObject(result);

                // A response missing any of the six required keys logs the user out and returns
                // before anything is saved; messageCount is optional and skipped when absent.
                if (obj != null && (!obj.has("apps") || !obj.has("users") || !obj.has("account") || !obj.has("groupApps") | !obj.has("directApps") | !obj.has("qaApps"))) {
                    //Force logout because of unexpected JSON response.
                    clearPrefs();
                    NotificationsUtils.showInfoNotification(getApplicationContext(), "Problems reading your data. Need to login again.");

                    //Take the user back to login screen always
                    Intent loginAgain = new Intent(this, LoginActivity.class);
                    ActivityCompat.startActivity(this, loginAgain, null);
                    return;
                }


                if (obj.has("account") && obj.getJSONObject("account") != null) {
                    // Account fields refresh the stored user before the steps below read
                    // loggedUser.
                    updateUserWithDetails(obj);
                }

                // The welcome dialog appears only while the "after_login" pref equals 1, and it
                // shows the counts parsed just before.
                if (obj.has("messageCount") && obj.getJSONObject("messageCount") != null) {

                    getMessageCountDetails(obj.getJSONObject("messageCount"));
                    if (DateAndPrefsUtils.getDataFromPrefs(this, "after_login") == 1) {
                        NotificationsUtils.showWelcomeDialog(this, myQuestionsCount, totalQuestionsCount);
                    }
                }

                if (obj.has("users")) {

                    // users is passed on as a raw JSON string and parsed as a list of moderators.
                    saveUsers(obj.getString("users"));
                }


                if (obj.has("apps")) {
                    saveContactApps(obj.getJSONArray("apps"));

                }

                // The Messages header is the first entry, so it sits at position 0 and the
                // question entries start at position 1.
                NavDrawerItem messagesItem = new NavDrawerItem(0, getString(R.string.messages_label), navMenuIcons.getResourceId(0, 0), true, 0);
                messagesItem.setColorSelected(true);
                messagesItem.setHeader(true);
                messagesItem.setGroup(0);
                messagesItem.setType(0);
                navDrawerItems.add(messagesItem);


                addNavQuestionTitles(navDrawerItems, myQuestionsCount, totalQuestionsCount);


                // saveApps stores the channels and then appends the Channels header and the
                // subscribed active channels; a parse error inside it skips those entries.
                if (obj.has("groupApps")) {
                    saveApps(obj, obj.getJSONArray("groupApps"), loggedUser.getAccountId());

                }


                if (obj.has("directApps")) {

                    // saveDirectApps connects Pusher if needed, stores the contacts and appends
                    // the Direct messages section.
                    saveDirectApps(obj.getJSONArray("directApps"), loggedUser);

                }

                if (obj.has("qaApps")) {

                    // Question app ids only go to prefs and qaIds; they add no drawer entries.
                    getQAApps(obj.getJSONArray("qaApps"));

                }


                refreshBtn.setVisibility(View.GONE);

                adapter.addAll(navDrawerItems);
                adapter.notifyDataSetChanged();
                bundle = getIntent().getExtras();
                // External ids take precedence over a "notificationItem" extra, which in turn
                // takes precedence over the default position 1.
                if (bundle != null && (externalGroupId > 0 || externalDMUserId > 0)) {

                    onNavigationDrawerFromItemSelectedFromExternalNotification(null);
                } else if (bundle != null && bundle.getParcelable("notificationItem") != null) {
                    notificationItem = (NavDrawerItem) bundle.getParcelable("notificationItem");
                    // getSelectedItemPosition returns -1 (AdapterView.INVALID_POSITION) when no
                    // row is selected, and onNavigationDrawerItemSelected maps -1 to
                    // notificationItem. bundle is then cleared.
                    onNavigationDrawerItemSelected(mDrawerList.getSelectedItemPosition(), false);
                    bundle = null;
                } else {
                    onNavigationDrawerItemSelected(1, false);
                }
            }

        } catch (Exception e) {

            // Any exception that reaches here, including Gson errors from saveContactApps or
            // getQAApps, ends in noData with a dialog and the error screen; e.getMessage can be
            // null.
            noData(e.getMessage(), false);
        }

    }

    public void getQAApps(JSONArray qaAppsArray) {

        // qaIds is replaced on every call, so a failed parse leaves a partial list. Prefs are
        // written only when at least one id was read, so an empty array keeps the ids stored
        // before.
        qaIds = new ArrayList<String>();
        try {
            Gson gson = new Gson();

            for (int i = 0; i < qaAppsArray.length(); i++) {
                JSONObject qaAppObj = qaAppsArray.getJSONObject(i);
                App qaApp = gson.fromJson(qaAppObj.toString(), App.class);
                if (qaApp != null) {

                    qaIds.add(String.valueOf(qaApp.getId()));

                }
            }

            if (!qaIds.isEmpty()) {

                DateAndPrefsUtils.setStringArrayPref(getApplicationContext(), "qaIds", qaIds);
            }

        } catch (JSONException e) {

            // Other runtime exceptions, such as Gson parse errors, are not caught here and reach
            // loadDashboardData's catch.
            LogUtils.log("Error parsing QA apps");
        } catch (NullPointerException npe) {

            LogUtils.log("Null exception in parsing QA apps");
        }
    }


    public void saveUsers(String users) {

        try {
            Gson gson = new Gson();

            final Type listType = new TypeToken<List<Moderator>>() {
            }.getType();
            // moderators is replaced by the parsed list; if Gson throws, the previous list stays.
            // Moderators are saved one by one, so a failure midway leaves the earlier ones saved.
            moderators = gson.fromJson(users, listType);
            if (moderators != null) {
                for (Moderator moderator : moderators) {
                    DatabaseHelper.saveModerator(moderator);
                }
            }
        } catch (Exception e) {

            LogUtils.log("Error saving users.");
        }
    }

    public void updateUserWithDetails(JSONObject obj) {
        // Each getString throws when its key is missing, which ends the method: with no "bio" key,
        // for example, alias, ip and email are set on loggedUser in memory, but upgradeUser is
        // never reached, so nothing is saved.
        try {
            String alias = obj.getJSONObject("account").getString("alias");
            loggedUser.setAlias((alias == null) ? "" : alias);

            String ip = obj.getJSONObject("account").getString("ip");
            loggedUser.setIp((ip == null) ? "" : ip);

            String email = obj.getJSONObject("account").getString("email");
            loggedUser.setEmail(email);

            String bio = obj.getJSONObject("account").getString("bio");
            loggedUser.setBio(bio);

            String shortName = obj.getJSONObject("account").getString("shortName");
            loggedUser.setShortName((shortName == null) ? "" : shortName);

            String profileImage = obj.getJSONObject("account").getString("avatar");
            loggedUser.setAvatar(profileImage);
            DatabaseHelper.upgradeUser(loggedUser);
        } catch (Exception e) {

            LogUtils.log("Error updating user details after init dashboard: " + e.getMessage());
        }


    }

    public void getMessageCountDetails(JSONObject obj) {
        //Reads the question counts from the message count object.
        try {

            // Counts arrive as strings, so "3" becomes 3. A value that does not parse throws
            // NumberFormatException and skips the rest: with a bad qaCount the assigned count is
            // kept, but cnCount keeps its old value.
            myQuestionsCount = Integer.parseInt(obj.getString("myAssignedCount"));
            totalQuestionsCount = Integer.parseInt(obj.getString("qaCount"));
            cnCount = obj.getString("cnCount");

        } catch (Exception e) {
            //do nothing
        }


    }

    /**
     * Adds the question entries with fixed types and ids: My questions type 0 id 4, All questions
     * type 1 id 5, Community type 10 id 7, FAQ type 9 id 6, then Members type 7. navMenuTitles
     * needs at least four entries. The trim applies to the suffix, so a title "X" with count 3
     * becomes "X(3)".
     */
    public void addNavQuestionTitles(ArrayList<NavDrawerItem> navDrawerItems, int myQuestionsCount, int allQuestionsCount) {

        // The count suffix is added only for a positive count, so zero gives the bare title; the
        // entry is added whatever the count.
        myQuestionItem = new NavDrawerItem(navMenuTitles[0] + ((myQuestionsCount > 0) ? " (" + myQuestionsCount + ")" : "").trim(),
                navMenuIcons.getResourceId(0, -1), false, 0, 0);
        myQuestionItem.setType(0);
        myQuestionItem.setGroup(0);
        myQuestionItem.setId(4);
        navDrawerItems.add(myQuestionItem);


        // hasRights reads contactApp, which saveContactApps set from the first "apps" entry;
        // without rights only My questions, FAQ and Members are added.
        if (hasRights(contactApp)) {
            allQuestionsItem = new NavDrawerItem(navMenuTitles[1] + ((cnCount != null) ? " (" + cnCount + ")" : "").trim(),
                    navMenuIcons.getResourceId(0, -1), true, 0, 1);
            allQuestionsItem.setType(1);
            allQuestionsItem.setGroup(0);
            allQuestionsItem.setId(5);
            navDrawerItems.add(allQuestionsItem);


            // Community shows allQuestionsCount, the total passed in from loadDashboardData, and
            // again only when it is positive.
            communityItem = new NavDrawerItem(navMenuTitles[2] + ((allQuestionsCount > 0) ? " (" + allQuestionsCount + ")" : "").trim(),
                    navMenuIcons.getResourceId(0, -1), true, 0, 10);
            communityItem.setType(10);
            communityItem.setGroup(0);
            communityItem.setId(7);
            navDrawerItems.add(communityItem);
        }

        faqItem = new NavDrawerItem(navMenuTitles[3], navMenuIcons.getResourceId(0, -1), false, 0, 9);
        faqItem.setType(9);
        faqItem.setGroup(0);
        faqItem.setId(6);
        navDrawerItems.add(faqItem);

        // Members gets type 7, which onNavigationDrawerItemSelected turns into starting
        // MembersActivity; no id is set on it.
        NavDrawerItem membersItem = new NavDrawerItem(getString(R.string.members_screen_title), navMenuIcons.getResourceId(0, -1), false, 0, 7);
        membersItem.setType(7);
        membersItem.setGroup(0);
        navDrawerItems.add(membersItem);

        adapter.notifyDataSetChanged();

    }

    /**
     * Open apps give rights to everyone; closed apps give rights only to listed subscribers, and a
     * null app gives false. For example, subscribers {7, 12} with account id 12 give true; the
     * loop keeps scanning after a match, but the result stays the same.
     */
    public boolean hasRights(ContactApp contactApp) {

        boolean hasRight = false;
        if (contactApp != null) {
            if (contactApp.getOpen()) {
                hasRight = true;
            } else if (!contactApp.getOpen() && contactApp.getSubscribers() != null) {
                for (int i = 0; i < contactApp.getSubscribers().length; i++) {
                    if (loggedUser.getAccountId() == contactApp.getSubscribers()[i]) {
                        hasRight = true;
                    }
                }
            }
        }
        return hasRight;
    }


    public void addDirectMessages() {

        // The Direct messages header carries id 3, which deleteDirectApps looks up to remove it
        // later.
        NavDrawerItem dmItem = new NavDrawerItem(3, getString(R.string.direct_msg_label), navMenuIcons.getResourceId(0, -1), false, 0);
        dmItem.setColorSelected(true);
        dmItem.setHeader(true);
        dmItem.setType(0);
        dmItem.setId(3);
        dmItem.setGroup(1);
        dmItem.setPositionInList(0);

        navDrawerItems.add(dmItem);


        // Direct messages are read back from what saveDirectApps stored; each is copied into a new
        // type 3 item in group 1 whose positionInList is its index in that list.
        List<NavDrawerItem> directMessagesList = MainHelper.showDirectMessages(loggedUser, this);
        if (directMessagesList != null && !directMessagesList.isEmpty()) {

            NavDrawerItem app;
            for (int i = 0; i < directMessagesList.size(); i++) {
                app = directMessagesList.get(i);
                NavDrawerItem item = new NavDrawerItem(app.getId(), app.getName(), navMenuIcons.getResourceId(0, -1), true, 0);
                item.setId(app.getId());
                item.setAuthor(app.getAuthor());
                item.setSubscribed(app.isSubscribed());
                item.setOnline(app.isOnline());
                item.setType(3);
                item.setSubscribers(app.getSubscribers());
                item.setPositionInList(i);
                item.setGroup(1);
                navDrawerItems.add(item);

            }

        }


    }

    public void addNavApps() {

        // Channels come from storage, as saved by saveApps. Only channels that list the logged
        // user among their subscribers and are marked active are added, as type 2 in group 1; an
        // active channel whose subscribers lack the account id is left out.
        List<NavDrawerItem> appList = MainHelper.showUserApps(loggedUser, this);

        if (appList != null && !appList.isEmpty()) {
            boolean subscribed;


            for (int i = 0; i < appList.size(); i++) {
                NavDrawerItem app = appList.get(i);

                subscribed = UtilsMiscellaneous.containsSubscriber(app.getSubscribers(), loggedUser.getAccountId());


                if (subscribed && app.isActive()) {

                    app.setType(2);
                    app.setGroup(1);
                    navDrawerItems.add(app);

                }


            }
        }
    }

    public void deleteNavApps() {
        // Removal uses List.remove(Object), so an entry goes only when NavDrawerItem.equals
        // matches it, and only its first occurrence.
        List<NavDrawerItem> appList = MainHelper.showUserApps(loggedUser, this);
        if (appList != null && !appList.isEmpty()) {


            for (int i = 0; i < appList.size(); i++) {
                NavDrawerItem app = appList.get(i);

                navDrawerItems.remove(app);


            }
        }
    }

    public void deleteDMNavApps() {
        // The same removal by equality, for the stored direct messages.
        List<NavDrawerItem> appList = MainHelper.showDirectMessages(loggedUser, this);
        if (appList != null && !appList.isEmpty()) {


            for (int i = 0; i < appList.size(); i++) {
                NavDrawerItem app = appList.get(i);

                navDrawerItems.remove(app);


            }
        }
    }

    /**
     * Called through NointernetInterface by the connectivity receiver. The snackbar is anchored to
     * the toolbar and drawn black with white text. When the connection is not available it gets a
     * "Close" action; Snackbar dismisses itself when an action is clicked, so the empty listener
     * is enough.
     */
    @Override
    public void notify(String message, boolean available) {

        if (toolbar != null && getApplicationContext() != null) {
            Snackbar snackbar = Snackbar.make(toolbar, message, Snackbar.LENGTH_LONG);
            snackbar.setActionTextColor(Color.YELLOW);
            View snackbarView = snackbar.getView();
            snackbarView.setBackgroundColor(Color.BLACK);
            TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.WHITE);
            if (!available) {
                snackbar.setAction("Close", new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                    }
                });
            }
            snackbar.show();
        }
    }


    /**
     * Maps the chosen item's type to a screen: 2 group chat, 3 direct messages, 5 channel list, 7
     * the members activity, 1 all questions, 0 my questions, 10 community, 9 FAQ, and anything
     * else the error screen. actionClicked forces type 5 whatever the position, and position -1
     * uses notificationItem.
     */
    public void onNavigationDrawerItemSelected(int position, boolean actionClicked) {

        Fragment fragment = null;

        try {

            FragmentManager fragmentManager = getFragmentManager();
            NavDrawerItem child = new NavDrawerItem();

            if (actionClicked) {

                child.setType(5);


            } else {

                // getNavItem never returns null, giving a blank item for headers and unnamed rows;
                // a position below -1 keeps the blank item created above.
                if (position >= 0) {
                    child = getNavItem(position);
                } else if (position == -1) {

                    child = notificationItem;
                }
            }


            // A null child, which happens when notificationItem is null, or a negative type falls
            // to the My questions screen below.
            if (child != null && child.getType() >= 0) {

                switch (child.getType()) {

                    case 2:
                        mActionBar.setTitle(child.getShortName());
                        Bundle appBundle = new Bundle();
                        appBundle.putInt("groupId", child.getId());
                        appBundle.putString("groupAppName", child.getName());
                        appBundle.putString("shortName", child.getShortName());

                        fragment = new GroupChatFragment();
                        fragment.setArguments(appBundle);
                        break;

                    case 3:
                        mActionBar.setTitle(child.getName());
                        Bundle dmBundle = new Bundle();
                        dmBundle.putInt("appId", child.getId());
                        dmBundle.putString("appName", child.getName());

                        fragment = new DirectMessageChatFragment();
                        fragment.setArguments(dmBundle);
                        break;

                    case 5:
                        fragment = new ChannelDiversityFragment();
                        break;


                    case 7:

                        // Members opens as a separate activity and leaves fragment null, so
                        // frame_container keeps its current screen while the drawer still closes.
                        Intent mIntent = new Intent(getApplicationContext(), MembersActivity.class);
                        startActivity(mIntent);

                        break;

                    case 1:
                        mActionBar.setTitle(getString(R.string.all_questions));
                        mActionBar.setSubtitle("");

                        Bundle qBundle = new Bundle();
                        // A missing contactApp sends app id 0 to the question screens.
                        qBundle.putInt("appId", (contactApp != null) ? contactApp.getId() : 0);
                        fragment = new AllQuestionsTabActivity();
                        fragment.setArguments(qBundle);

                        break;

                    case 0:
                        mActionBar.setTitle(getString(R.string.my_questions));
                        mActionBar.setSubtitle("");

                        Bundle myQBundle = new Bundle();
                        myQBundle.putInt("appId", (contactApp != null) ? contactApp.getId() : 0);
                        fragment = new MyQuestionsTabActivity();
                        fragment.setArguments(myQBundle);

                        break;

                    case 10:
                        mActionBar.setTitle(getString(R.string.community_qa));
                        mActionBar.setSubtitle("");

                        Bundle cBundle = new Bundle();
                        cBundle.putInt("appId", (contactApp != null) ? contactApp.getId() : 0);
                        // qaIds is null if qaApps was never parsed.
                        cBundle.putStringArrayList("qaIds", qaIds);
                        fragment = new CoreQATabActivity();
                        fragment.setArguments(cBundle);


                        break;

                    case 9:

                        fragment = new FaqStreamFragment();

                        break;

                    default:
                        fragment = new ErrorFragment();
                        break;

                }
            } else {

                mActionBar.setTitle(getString(R.string.my_questions));
                mActionBar.setSubtitle("");

                Bundle defaultBundle = new Bundle();
                // Requires contactApp; when it is null this branch throws, and the catch below
                // only logs.
                defaultBundle.putInt("appId", contactApp.getId());

                fragment = new MyQuestionsTabActivity();
                fragment.setArguments(defaultBundle);
            }
            if (fragment != null && fragmentManager != null) {
                // The support fragment is removed first, because the framework replace below does
                // not touch fragments added through the support manager.
                removeNotificationSettings();
                fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit();
            }

            if (mDrawerLayout != null && mDrawerList != null) {
                // The row is checked and scrolled to, and the drawer closes, even when an activity
                // was started instead of a fragment.
                mDrawerList.setItemChecked(position, true);
                mDrawerList.setSelection(position);
                mDrawerLayout.closeDrawer(Gravity.LEFT);
            }
        } catch (Exception e) {
            LogUtils.log("Error loading fragment");
        }

    }

    /**
     * The notification settings came in through the support fragment manager, which a framework
     * replace of frame_container leaves.
     */
    private void removeNotificationSettings() {
        // findFragmentById on the support manager sees only support fragments, so framework
        // fragments in the frame stay.
        android.support.v4.app.Fragment settings = getSupportFragmentManager().findFragmentById(R.id.frame_container);
        if (settings != null) getSupportFragmentManager().beginTransaction().remove(settings).commit();
    }

    /**
     * Builds the item from the external fields in priority order: a positive group id, then a
     * positive DM user id, then, when no item is passed, the question fields. A passed
     * externalChild replaces the fragment that the switch built with a question chat, but the
     * switch runs first, and its My questions and All questions cases read contactApp.
     */
    public void onNavigationDrawerFromItemSelectedFromExternalNotification(NavDrawerItem externalChild) {

        try {
            FragmentManager fragmentManager = getFragmentManager();
            NavDrawerItem child = new NavDrawerItem();


            //Group or channel notification
            if (externalGroupId > 0) {
                // The group id is carried in the item's group field, which case 2 below reads as
                // "groupId".
                child.setGroup(externalGroupId);
                child.setShortName(externalShortname);
                child.setName(externalGroupName);
                child.setType(externalType);
            }


            //Direct message notification
            else if (externalDMUserId > 0) {
                child.setId(externalDMUserId);
                child.setName(externalDMName);
                child.setType(3);
            }


            //Question chat notification
            else if (externalChild == null) {
                // conversationId and count are not set on this path, so the question chat gets
                // whatever a new NavDrawerItem holds.
                child.setQuestionAppId(questionAppId);
                child.setName(questionName);
                child.setType(8);
            }


            Fragment fragment;

            switch (child.getType()) {

                case 2:

                    Bundle appBundle = new Bundle();
                    appBundle.putInt("groupId", child.getGroup());
                    appBundle.putString("groupAppName", child.getName());
                    appBundle.putString("shortName", child.getShortName());
                    fragment = new GroupChatFragment();
                    fragment.setArguments(appBundle);
                    break;

                case 3:
                    Bundle dmBundle = new Bundle();
                    dmBundle.putInt("appId", child.getId());
                    dmBundle.putString("appName", child.getName());
                    fragment = new DirectMessageChatFragment();
                    fragment.setArguments(dmBundle);
                    break;

                case 8:
                    Bundle qBundle = new Bundle();
                    qBundle.putInt("appId", child.getQuestionAppId());
                    qBundle.putString("author_name", child.getName());
                    qBundle.putString("conversationId", child.getConversationId());
                    qBundle.putInt("qNiceId", child.getCount());
                    fragment = new QuestionChatFragment();
                    fragment.setArguments(qBundle);
                    break;

                case 1:
                    Bundle allBundle = new Bundle();
                    allBundle.putInt("appId", contactApp.getId());
                    fragment = new AllQuestionsTabActivity();
                    fragment.setArguments(allBundle);
                    break;

                case 0:
                default:
                    Bundle myQBundle = new Bundle();
                    myQBundle.putInt("appId", contactApp.getId());
                    fragment = new MyQuestionsTabActivity();
                    fragment.setArguments(myQBundle);
                    break;

            }


            if (externalChild != null) {

                Bundle qBundle = new Bundle();
                // Besides the fields of the type 8 case, this bundle also carries "count", with
                // the same value as "qNiceId".
                qBundle.putInt("count", externalChild.getCount());
                qBundle.putInt("appId", externalChild.getQuestionAppId());
                qBundle.putString("author_name", externalChild.getName());
                qBundle.putString("conversationId", externalChild.getConversationId());
                qBundle.putInt("qNiceId", externalChild.getCount());
                fragment = new QuestionChatFragment();
                fragment.setArguments(qBundle);
            }

            if (fragment != null && fragmentManager != null) {
                removeNotificationSettings();
                fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit();
            }


            if (mDrawerLayout != null && mDrawerList != null) {

                // Unlike onNavigationDrawerItemSelected, no row is checked here; the drawer is
                // only closed.
                mDrawerLayout.closeDrawer(Gravity.LEFT);
            }
        } catch (Exception e) {

            LogUtils.log("Error in notification from external: " + e.getMessage());
        }


    }


    /**
     * Drawer rows are handled by SlideMenuClickListener, which initDefault, onResume and onPause
     * install on mDrawerList; this interface method does nothing.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    public void onScroll(final AbsListView absListView, final int firstVisible, final int visibleCount, final int totalCount) {

    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Triggered when user clicks on drawer nav items
     */
    public class SlideMenuClickListener implements ListView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // getNavItem turns header and unnamed rows into a blank item, and the checks run on
            // what it returns; clicks with no name, or on headers outside group 0, open nothing.
            NavDrawerItem selectedItem = getNavItem(position);
            if (selectedItem.getName() != null) {
                if (!selectedItem.isHeader() || selectedItem.getGroup() == 0) {
                    onNavigationDrawerItemSelected(position, false);
                }
            }

        }
    }


    /**
     * Returns the stored item only when it has a name and is not a header; otherwise, and for an
     * empty list, it returns a new blank item, so the result is never null. A negative position or
     * one past the end of a non-empty list throws IndexOutOfBoundsException.
     */
    public NavDrawerItem getNavItem(int position) {
        NavDrawerItem selectedItem = new NavDrawerItem();
        if (!navDrawerItems.isEmpty()) {
            NavDrawerItem tempItem = navDrawerItems.get(position);
            if (tempItem.getName() != null && !tempItem.isHeader()) {
                selectedItem = tempItem;
            }
        }
        return selectedItem;
    }


    /**
     * Returns the first entry whose id is positive and equal to the argument, or null; an id of 0
     * or below never matches. deleteChannels and deleteDirectApps look up the section headers by
     * ids 2 and 3.
     */
    public NavDrawerItem getNavItemByObjectId(int groupOrDirectMsgId) {

        if (navDrawerItems != null && !navDrawerItems.isEmpty()) {
            for (NavDrawerItem item : navDrawerItems) {

                if (item.getId() > 0 && item.getId() == groupOrDirectMsgId) {
                    return item;
                }

            }
        }
        return null;
    }


    /**
     * The same search, except that an entry must also be in the given group.
     */
    public NavDrawerItem getNavItemByObjectId(int ownerId, int group) {

        if (navDrawerItems != null && !navDrawerItems.isEmpty()) {
            for (NavDrawerItem item : navDrawerItems) {

                if (item.getGroup() == group) {
                    if (item.getId() > 0 && item.getId() == ownerId) {
                        return item;
                    }
                }

            }
        }
        return null;
    }


    /**
     * When using the ActionBarDrawerToggle, you must call it during
     * onPostCreate() and onConfigurationChanged()...
     */

    @Override
    public void setTitle(CharSequence title) {

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (mDrawerToggle != null) {
            mDrawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mDrawerToggle != null) {
            // Forwarding lets the toggle refresh its indicator for the new configuration.
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    /**
     * Filters the drawer entries by name prefix, ignoring case under the default locale;
     * publishResults then puts a new adapter into mDrawerList.
     */
    public class ListFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // For example, the constraint "Gen" becomes "gen", which matches "General" but not "My
            // General". A null or empty constraint returns navDrawerItems itself instead of a
            // copy.
            String constraintStr = (constraint != null) ? constraint.toString().toLowerCase(Locale.getDefault()) : "";
            FilterResults result = new FilterResults();
            if (constraint == null || constraint.toString().length() <= 0) {
                // synchronized (this) locks this Filter object, not the activity or the list.
                synchronized (this) {
                    result.count = navDrawerItems.size();
                    result.values = navDrawerItems;
                }
            } else {
                ArrayList<NavDrawerItem> filterItemsSet = new ArrayList<NavDrawerItem>();
                synchronized (this) {
                    for (NavDrawerItem item : navDrawerItems) {

                        if (item.getName().toLowerCase(Locale.getDefault()).startsWith(constraintStr)) {
                            // contains uses NavDrawerItem.equals, so equal entries appear only
                            // once in the result.
                            if (!filterItemsSet.contains(item)) {
                                filterItemsSet.add(item);
                            }
                        }
                    }
                    result.count = filterItemsSet.size();
                    result.values = filterItemsSet;

                }
            }
            return result;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            try {
                List<NavDrawerItem> filtered = (ArrayList<NavDrawerItem>) results.values;
                // The new adapter becomes the adapter field, so later notifyDataSetChanged calls
                // refresh the filtered view; an unfiltered result wraps navDrawerItems again.
                adapter = new NavDrawerListAdapter(BaseActivity.this, (ArrayList<NavDrawerItem>) filtered, mDrawerList);
                mDrawerList.setAdapter(adapter);
            } catch (Exception e) {
                LogUtils.log("Error publishing results: " + e.getMessage());
            }


        }

    }



    /**
     * Redraws one visible row instead of the whole list. The target is compared by reference among
     * the visible positions, and the child index is the position minus the first visible one: with
     * rows 10 to 15 visible, position 12 is child 2. getView is given that child as the view to
     * reuse, and targets off screen are skipped.
     */
    public void updateItemView(NavDrawerItem target) {
        if (target != null) {
            int start = mDrawerList.getFirstVisiblePosition();
            for (int i = start, j = mDrawerList.getLastVisiblePosition(); i <= j; i++)
                if (target == mDrawerList.getItemAtPosition(i)) {
                    View view = mDrawerList.getChildAt(i - start);
                    mDrawerList.getAdapter().getView(i, view, mDrawerList);

                    break;
                }
        }
    }

    /**
     * Sizes the active chat list to three rows, using its own first row as the measure. For
     * example, a 56 px row gives 168 px. measure(0, 0) measures unconstrained. This method only
     * ever shows the list.
     */
    public void showOrHideActiveChatListView(ListView activeChatsListView) {

        // Needs at least one row in the adapter, and the list's parent must accept
        // LinearLayout.LayoutParams; initDefault calls it only after adding a chat.
        View item = activeChatsListView.getAdapter().getView(0, null, activeChatsListView);
        item.measure(0, 0);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, item.getMeasuredHeight() * 3);
        activeChatsListView.setLayoutParams(params);
        if (activeChatsListView.getVisibility() != View.VISIBLE) {
            activeChatsListView.setVisibility(View.VISIBLE);
        }

        activeChatsListView.invalidateViews();

    }


    public void reloadQuestionStream() {

        // Reloads only with a network. The static currentlyRunning flags of the two question
        // screens, checked in that order, choose which fixed drawer position opens, 0 or 2;
        // without a network it shows the noData dialog and error screen.
        if (NetworkUtils.isNetworkAvailable(this)) {
            if (MyQuestionsTabActivity.currentlyRunning) {
                onNavigationDrawerItemSelected(0, false);
            } else if (AllQuestionsTabActivity.currentlyRunning) {
                onNavigationDrawerItemSelected(2, false);
            }

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

        } else {

            noData("No network found to reload question stream", false);

        }

    }


    public void notificationPopup() {

        // Shows a popup only when notifCount exists and the two counters add up to more than zero;
        // each entry is listed only if its own counter is positive. For example, 2 assignments and
        // 0 new questions give the single entry "2 assignments".
        if (notifCount != null && (newQuestons + assignedQuestions) > 0) {
            PopupMenu popMenu = new PopupMenu(getApplicationContext(), notifCount);


            if (assignedQuestions > 0) {
                popMenu.getMenu().add(Menu.NONE, 0, 0, assignedQuestions + " assignments");
            }
            if (newQuestons > 0) {
                popMenu.getMenu().add(Menu.NONE, 1, 0, newQuestons + " questions");
            }

            popMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Item id 0 is the assignments entry and id 1 the questions entry, matching
                    // the ids given to add above; each counter is reset after its screen opens.
                    switch (item.getItemId()) {
                        case 0:
                            onNavigationDrawerItemSelected(0, false);
                            assignedQuestions = 0;

                            break;
                        case 1:
                            onNavigationDrawerItemSelected(2, false);
                            newQuestons = 0;
                            break;

                        default:
                            break;
                    }

                    return true;
                }
            });

            popMenu.show();

        }

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home goes to the drawer toggle first; when the toggle declines, as it does once
        // notifyAppOfNewEvent has disabled its indicator, the default handling runs.
        boolean handled = false;
        switch (item.getItemId()) {

            case android.R.id.home:
                handled = false;
                if (mDrawerToggle != null) {
                    handled = mDrawerToggle.onOptionsItemSelected(item);
                }
                if (!handled) {
                    handled = super.onOptionsItemSelected(item);
                }
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onStart() {
        // The foreground manager is told before super.onStart here and before super.onStop in
        // onStop, so it counts this activity as visible between the two.
        AppForegroundStateManager.getInstance().onActivityVisible(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        AppForegroundStateManager.getInstance().onActivityNotVisible(this); // Listening if open app in background
        super.onStop();
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Handles a new intent by its action; an intent with no action changes nothing.
        if (intent != null && intent.getAction() != null) {

            // The three question-notification actions all open a question chat built from the
            // extras, which must be present; the external path lets this item replace the fragment
            // built from its other fields.
            if (intent.getAction().equals("questionChatNotification") || intent.getAction().equals("questionCopyPasteChatNotification") || intent.getAction().equals("newQuestionNotification")) {

                NavDrawerItem child;
                Bundle extras = intent.getExtras();

                child = new NavDrawerItem();
                child.setQuestionAppId(extras.getInt("appId"));
                child.setName(extras.getString("author_name"));
                child.setConversationId(extras.getString("conversationId"));
                child.setCount(extras.getInt("qNiceId"));
                child.setType(8);


                onNavigationDrawerFromItemSelectedFromExternalNotification(child);
            }

            else if (intent.getAction().equals("moreChannels")) {
                NavDrawerItem child;
                child = new NavDrawerItem();
                child.setType(5);

                // With actionClicked true the position plays no part in the screen choice: the
                // channel list opens, and 5 is only used to check a row.
                onNavigationDrawerItemSelected(5, true);
            } else if (intent.getAction().equals("newQuestion")) {
                NavDrawerItem child;
                child = new NavDrawerItem();
                child.setType(1);
                // Opens whichever entry sits at position 2 of navDrawerItems.
                onNavigationDrawerItemSelected(2, false);

            }

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mDrawerList != null) {
            // Installs a new listener on each resume and pause; the listener holds no state, so
            // this only replaces it.
            mDrawerList.setOnItemClickListener(new SlideMenuClickListener());
        }
        if(profileName != null) {
            // The user is reloaded so that changes stored while this activity was paused show up;
            // the alias is shown here, where initDefault showed the name.
            loggedUser = DatabaseHelper.getLoggedUser(this);
            profileName.setText(loggedUser.getAlias());
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mDrawerList != null) {
            mDrawerList.setOnItemClickListener(new SlideMenuClickListener());
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering the receiver and the EventBus subscriber pairs with
        // registerInternetReceiver and onCreate.
        unregisterInternetReceiver();
        EventBus.getDefault().unregister(this);
    }


    /**
     * Saves every group app and marks it subscribed when the account id is among its subscribers
     * or moderators; an app with subscribers null and moderators {12}, for example, counts as
     * subscribed for account 12. Apps are saved whether subscribed or not, and only addChannels,
     * run after the loop, limits the drawer to subscribed active ones. A failure midway skips
     * addChannels.
     */
    public void saveApps(JSONObject obj, JSONArray array, int loggedUserAccountId) {

        try {
            Gson gson = new Gson();

            App tempApp;

            for (int i = 0; i < array.length(); i++) {
                boolean subscribed = false, isModerator = false;
                JSONObject appObj = array.getJSONObject(i);

                tempApp = gson.fromJson(appObj.toString(), App.class);

                if (tempApp != null) {

                    // isNull is true for an absent key or a JSON null, and then that list is not
                    // checked and its flag stays false.
                    if (!appObj.isNull("subscribers")) {
                        subscribed = UtilsMiscellaneous.containsSubscriber(tempApp.getSubscribers(), loggedUserAccountId);
                    }

                    if (!appObj.isNull("moderators")) {
                        isModerator = UtilsMiscellaneous.containsSubscriber(tempApp.getModerators(), loggedUserAccountId);
                    }

                    if (subscribed || isModerator) {
                        tempApp.setSubscribed(true);
                    } else {
                        tempApp.setSubscribed(false);

                    }

                    DatabaseHelper.saveApp(tempApp);


                }

            }
            addChannels(navDrawerItems);

        } catch (Exception e) {
            LogUtils.log("Error saving apps: " + e.getMessage());
        }
    }


    public void addChannels(ArrayList<NavDrawerItem> navDrawerItems) {

        // Channels header with id 2, which deleteChannels uses to find it; addNavApps then appends
        // the channels after it.
        NavDrawerItem groupItem = new NavDrawerItem(2, getResources().getString(R.string.chat_channels_label), navMenuIcons.getResourceId(0, 0), false, 0);

        groupItem.setColorSelected(true);
        groupItem.setHeader(true);
        groupItem.setType(0);
        groupItem.setId(2);
        groupItem.setPositionInList(0);
        groupItem.setShowAddButton(true);
        navDrawerItems.add(groupItem);

        addNavApps();

    }


    public void deleteChannels(ArrayList<NavDrawerItem> navDrawerItems) {

        if (!navDrawerItems.isEmpty()) {

            // Removes the header found by id 2, then each stored channel by equality.
            NavDrawerItem channelItem = getNavItemByObjectId(2);
            navDrawerItems.remove(channelItem);

            deleteNavApps();
        }

    }

    public void deleteDirectApps(ArrayList<NavDrawerItem> navDrawerItems) {

        if (!navDrawerItems.isEmpty()) {

            NavDrawerItem dmItem = getNavItemByObjectId(3);
            navDrawerItems.remove(dmItem);

            deleteDMNavApps();
        }

    }


    public void saveContactApps(JSONArray array) {

        JSONObject groupObj;

        try {
            // Only the first entry of "apps" becomes the contact app. An empty array throws
            // JSONException, which is logged, and contactApp stays as it was, so hasRights gives
            // false on a first load. Gson parse errors are not caught here and reach
            // loadDashboardData's catch.
            groupObj = array.getJSONObject(0);
            Gson gson = new Gson();
            contactApp = gson.fromJson(groupObj.toString(), ContactApp.class);


            if (contactApp != null) {
                DatabaseHelper.saveContactApp(contactApp);
            }
        } catch (JSONException e) {
            LogUtils.log("Error saving contact apps: " + e.getMessage());
        }
    }


    public void saveDirectApps(JSONArray array, User loggedUser) {

        try {
            // Pusher is connected before parsing when it is not already connected, so a parse
            // failure later does not undo the connection.
            if (!PusherHelper.isPusherConnected()) {
                PusherHelper.connectTo(this, loggedUser);
            }
            Gson gson = new Gson();
            DirectApp tempDirectApp;

            for (int i = 0; i < array.length(); i++) {
                JSONObject directAppObj = array.getJSONObject(i);
                tempDirectApp = gson.fromJson(directAppObj.toString(), DirectApp.class);

                if (tempDirectApp != null) {

                    // unsaved is false only when the key is absent or JSON null; any other value,
                    // even false, sets it true.
                    if (directAppObj.isNull("unsaved")) {
                        tempDirectApp.setUnsaved(false);
                    } else {
                        tempDirectApp.setUnsaved(true);
                    }

                    // The other user's id is taken from the short name and the logged account id.
                    // When the app id is 0 that string also becomes the id, so a non-numeric
                    // string throws NumberFormatException, which ends the loop and skips
                    // addDirectMessages.
                    String tempStringId = GeneralUtils.extractUserId(tempDirectApp.getShortName(), loggedUser.getAccountId());
                    tempDirectApp.setUserId(tempStringId);

                    if (tempDirectApp.getId() == 0) {
                        tempDirectApp.setId(Integer.parseInt(tempStringId));
                    }

                    // The first entry in the array is marked as the bot and is not stored; every
                    // later entry is stored.
                    if (i == 0) {
                        tempDirectApp.setBravazoBot(true);
                    } else {
                        tempDirectApp.setBravazoBot(false);
                    }

                    if (!tempDirectApp.getBravazoBot()) {
                        DatabaseHelper.saveDirectApp(tempDirectApp);
                    }
                }
            }
            addDirectMessages();


        } catch (Exception e) {
            LogUtils.log("Error saving direct apps: " + e.getMessage());
        }

    }


    @Override
    public void onClick(View v) {

        // The clear button and the footer have this activity as their click listener from
        // initDefault; the notif_count case serves a view given the same listener.
        switch (v.getId()) {
            case R.id.clearBtn:

                if (activeAdapter != null && activeAdapter.getCount() > 0) {

                    // On the UI thread runOnUiThread runs the block at once. Every saved active
                    // chat is deleted from storage while the in-memory list and the adapter are
                    // emptied, then the clear button and the list are hidden.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            for (NavDrawerItem activeItem : activeSharedItems.getActiveChats()) {
                                activeSharedItems.deleteActiveChat(activeItem);
                                activeChats.clear();
                                activeAdapter.clear();
                            }
                            clearInputImg.setVisibility(View.GONE);
                            activeAdapter.notifyDataSetChanged();
                            activeChatsListView.setVisibility(View.GONE);
                        }

                    });
                }

                break;

            case R.id.footer:
                openProfileMenu();
                break;

            case R.id.notif_count:

                notificationPopup();

                break;
        }
    }


    public void refreshDataWithoutActive(){

        // Removes the Channels and Direct messages sections, headers and entries, without
        // rebuilding them; the Messages section and the active chats stay.
        deleteDirectApps(navDrawerItems);
        deleteChannels(navDrawerItems);

        if(adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }



    public void openProfileMenu() {

        bottomSheet = new BottomSheet.Builder(this);


        if("".equals("daa")){
            bottomSheet.sheet(R.menu.daaprofile);

        }else{
            bottomSheet.sheet(R.menu.profile);
        }

        // The chosen menu id decides the action: account settings open in AccountTabActivity,
        // notification settings replace frame_container through the support manager, which
        // removeNotificationSettings clears before the next framework screen, and logout goes
        // through LogoutUser.
        bottomSheet.listener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent;
                switch (which) {
                    case R.id.accountMenuItem:
                        intent = new Intent(BaseActivity.this, AccountTabActivity.class);
                        ActivityCompat.startActivity(BaseActivity.this, intent, null);

                        break;

                    case R.id.notificationMenuItem:
                        android.support.v4.app.FragmentManager fragmentManager = getSupportFragmentManager();
                        android.support.v4.app.Fragment fragment = new NotificationSettingsFragment();
                        if (fragment != null && fragmentManager != null) {
                            fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit();
                        }
                        if (mDrawerToggle != null) {
                            mDrawerLayout.closeDrawer(Gravity.LEFT);
                        }
                        break;

                    case R.id.logoutMenuItem:
                        LogoutUser logoutUser = new LogoutUser(BaseActivity.this);
                        logoutUser.logout();

                        break;
                }
            }
        }).show();

    }

}
