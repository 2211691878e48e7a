/*
 * Shows a pull-to-refresh, load-more list of questions the logged-in user moderates, fetched from
 * a community QA endpoint. onCreateView reads the user, app and optional qaIds argument, may open
 * a QuestionChatFragment straight away for a notification action, wires the views and sends the
 * first request. getModeratedCoreQAQuestions signs a JSON filter into a JWT, sends it as a GET
 * query and routes the reply to showItems or noData. Refresh and load-more send the same request
 * with a larger page size, so each reply replaces the whole list. A ReplyingChatEvent puts a
 * short-lived "replying" label on the matching visible card.
 */
package com.bravazo.mod.questions;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bravazo.mod.R;
import com.bravazo.mod.rest.Constants;
import com.bravazo.mod.adapter.CoreQaAdapter;
import com.bravazo.mod.adapter.FakeTileAdapter;
import com.bravazo.mod.customviews.LoadMoreListView;
import com.bravazo.mod.fragments.QuestionChatFragment;
import com.bravazo.mod.main.events.ReplyingChatEvent;
import com.bravazo.mod.main.storage.DatabaseHelper;
import com.bravazo.mod.network.JWTHelper;
import com.bravazo.mod.network.RequestManager;
import com.bravazo.mod.rest.RequestHelper;
import com.bravazo.mod.rest.domain.ContactApp;
import com.bravazo.mod.rest.domain.Question;
import com.bravazo.mod.rest.domain.User;
import com.bravazo.mod.utils.DateAndPrefsUtils;
import com.bravazo.mod.utils.GeneralUtils;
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
 * Implements the ViewPager page callbacks with empty bodies; only load-more and swipe-refresh
 * drive behaviour.
 */
public class ModeratedCoreQAFragment extends Fragment implements ViewPager.OnPageChangeListener, LoadMoreListView.OnLoadMoreListener, SwipeRefreshLayout.OnRefreshListener {

    private LinearLayout noDataPanel;
    private LoadMoreListView coreQAListView;
    private ProgressBar progress;
    private CoreQaAdapter adapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Page size sent as pageSize. It starts at 30, grows by 10 per load-more and by 20 per
     * refresh, and is never reset, so each request asks for everything seen so far plus more.
     */
    private int count = 30;
    /**
     * totalQuestions comes from the stored ContactApp's assigned count and stays 0 without one;
     * onLoadMore compares count against it.
     */
    private int totalQuestions = 0, appId;
    /**
     * Replaced wholesale by each successful reply. onEvent searches it by position, which matches
     * list rows because the adapter is built from this same list.
     */
    private List<Question> questions = new ArrayList<>();
    private ImageView loadingImg;
    private SwipeRefreshHintLayout mSwipeRefreshHintLayout;
    private ListView fakeChatListView;
    private ContactApp contactApp;
    private User loggedUser;
    /**
     * Stays null when the fragment has no arguments; it is sent as searchAppIds to narrow the
     * query.
     */
    private ArrayList<Integer> qaIds;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(
                R.layout.coreqa_layout, container, false);

        // Six blank tiles (i runs 0 to 5) stand in for the list until a reply carrying a data
        // field arrives.
        showFakeDataWhileLoading(rootView);

        // onEvent depends on this registration, which is released in onDestroyView.
        EventBus.getDefault().register(this);

        appId = DatabaseHelper.getContactAppId(getActivity());

        loggedUser = DatabaseHelper.getLoggedUser(getActivity());
        // A blank User keeps the community id and short name lookups in the request from
        // dereferencing null.
        if(loggedUser == null) loggedUser = new User();

        if(getArguments() != null){
            qaIds = getArguments().getIntegerArrayList("qaIds");
        }

        String action = getActivity().getIntent().getAction();
        if (action != null) {

            // Any of these actions means the activity was opened for a specific question, so its
            // extras are handed to the chat screen instead of showing the list first.
            if (action.equals("assignedQuestion") || action.equals("questionChatNotification")
                    || action.equals("newQuestionNotification") || action.equals("questionChatNotification")) {


                Bundle bundle = getActivity().getIntent().getExtras();
                QuestionChatFragment fragment = new QuestionChatFragment();
                fragment.setArguments(bundle);

                FragmentTransaction trans = getActivity().getFragmentManager()
                        .beginTransaction();
                trans.replace(R.id.root_frame, fragment);
                trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                // Back-stack entry lets the back button return from the chat to this list.
                trans.addToBackStack(null);
                trans.commit();
                // Taken once: a list built again later (another tab, the drawer) shows the list.
                getActivity().getIntent().setAction(null);
            }
        }


        coreQAListView = (LoadMoreListView) rootView.findViewById(R.id.openQList);
        coreQAListView.setOnLoadMoreListener(this);

        noDataPanel = (LinearLayout) rootView.findViewById(R.id.noDataLayout);
        loadingImg = (ImageView) rootView.findViewById(R.id.loadingImg);

        contactApp = DatabaseHelper.getContactApp(getActivity());
        // When a ContactApp is stored, its id overrides the appId read above.
        if (contactApp != null) {
            totalQuestions = contactApp.getAssignedCount();
            appId = contactApp.getId();
        }

        progress = (ProgressBar) rootView.findViewById(R.id.progress);

        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView
                .findViewById(R.id.swipeRefreshLayout);

        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(
                R.color.amber_500, R.color.amber_500,
                R.color.amber_500, R.color.amber_500);
        mSwipeRefreshHintLayout = (SwipeRefreshHintLayout) rootView.findViewById(R.id.swipe_hint);
        // Links the hint view to the swipe layout; the hint stays hidden until the first reply
        // with a data field.
        mSwipeRefreshHintLayout.setSwipeLayoutTarget(mSwipeRefreshLayout);
        try {
            // First load uses the initial page size of 30; a JSONException while building the
            // filter only gets logged, leaving the placeholder tiles up.
            getModeratedCoreQAQuestions(count, getActivity());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return rootView;
    }

    private void showFakeDataWhileLoading(View rootView) {

        fakeChatListView = (ListView) rootView.findViewById(R.id.fakeChatList);
        fakeChatListView.setVisibility(View.VISIBLE);
        List<String> dummyData = new ArrayList<>();
        for (int i = 0; i <= 5; i++) {
            dummyData.add("");
        }
        FakeTileAdapter fakeAdapter = new FakeTileAdapter(getActivity(), dummyData, fakeChatListView);
        fakeChatListView.setAdapter(fakeAdapter);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    /**
     * Builds the filter (moderated questions only, sorted by id, page size count, timestamp in
     * milliseconds), signs it and queues a Volley GET; results reach the UI only through the
     * listeners below.
     */
    private void getModeratedCoreQAQuestions(final int count, final Activity activity) throws JSONException {

        NotificationsUtils.showProgress(activity, true, progress);

        String apiUrl = Constants.COMMUNITY_QA;
        String deviceId = DateAndPrefsUtils.getStringDataFromPrefs(activity, "deviceId");
        String token = GeneralUtils.getToken(activity);

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("token", token);
        jsonObject.put("deviceId", deviceId);
        jsonObject.put("communityId", loggedUser.getDefaultCommunityId());
        jsonObject.put("shortName", loggedUser.getDefaultCommunityShortName());
        jsonObject.put("sort", "id");
        jsonObject.put("pageSize", count);
        jsonObject.put("postTypes", "Q");
        jsonObject.put("includeAssigned", false);
        jsonObject.put("includeAuthored", false);
        jsonObject.put("includeModerated", true);
        jsonObject.put("searchAppIds", qaIds);
        jsonObject.put("timestamp", new Date().getTime());

        // The signing key joins the shared key with this device's id, so the same deviceId also
        // goes in the query string.
        String sharedSecurityKey = JWTHelper.sharedKey + deviceId;

        String jwtMsg = JWTHelper.generateJWTString(sharedSecurityKey, jsonObject.toString().trim());

        String url = apiUrl + "?deviceId=" + deviceId + "&mobileData=" + jwtMsg.trim();

        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // A screen left before the answer has no activity to show it in.
                        if (getActivity() == null) return;
                        // Stays true when the reply is null, lacks a non-null data field, or
                        // data's first element is null; an empty array counts too, because
                        // isNull(0) is true for a missing index.
                        boolean noDataFound = true;
                        if (response != null) {
                            try {
                                String resp = RequestHelper.parseResponse(response);
                                JSONObject jsonObject = new JSONObject(resp);
                                if (jsonObject.has("data") && !jsonObject.isNull("data")) {
                                    JSONArray array = jsonObject.getJSONArray("data");
                                    if (!array.isNull(0)) {
                                        Gson gson = new Gson();
                                        Type listType = new TypeToken<List<Question>>() {
                                        }.getType();
                                        // The parsed list replaces questions, so later onEvent
                                        // lookups see only the latest page set.
                                        questions = gson.fromJson(array.toString(), listType);
                                        showItems(questions);
                                        loadingImg.setVisibility(View.GONE);
                                        noDataFound = false;
                                    }
                                    // Placeholder tiles go away whenever data is present, even if
                                    // it held no questions.
                                    fakeChatListView.setVisibility(View.GONE);
                                    mSwipeRefreshHintLayout.setVisibility(View.VISIBLE);
                                }
                            } catch (JSONException e) {
                                // noDataFound is still true after this, so the block below runs
                                // next and its subtitle replaces this error subtitle.
                                noData(getActivity().getResources().getString(R.string.no_data_title_error),
                                        getActivity().getResources().getString(R.string.no_data_subtitle_error));

                            }
                        }
                        if (noDataFound) {
                            noData(getActivity().getResources().getString(R.string.no_data_title),
                                    getActivity().getResources().getString(R.string.no_data_myquestions_subtitle));
                        }

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // The fragment may be detached by the time Volley answers; without an
                        // activity there are no resources to read.
                        if (getActivity() == null) return;
                        noData(getActivity().getResources().getString(R.string.no_data_title_error),
                                getActivity().getResources().getString(R.string.no_data_subtitle_error));

                    }
                });
        // 20-second timeout with zero retries: one attempt only, and a timeout lands in
        // onErrorResponse.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(20000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        RequestManager.getRequestQueue().add(jsObjRequest);

    }

    /**
     * Stops the spinner, hides the list and shows the empty panel; only the subtitle text is
     * written into it.
     */
    private void noData(String title, String subtitle) {

        NotificationsUtils.showProgress(getActivity(), false, progress);

        noDataPanel.setVisibility(View.VISIBLE);
        coreQAListView.setVisibility(View.GONE);
        TextView subtitleLabel = (TextView) noDataPanel.findViewById(R.id.loadingSubtitleTxt);
        subtitleLabel.setText(subtitle);

    }

    /**
     * Builds a fresh adapter for every reply rather than updating the old one.
     */
    private void showItems(List<Question> items) {

        NotificationsUtils.showProgress(getActivity(), false, progress);

        noDataPanel.setVisibility(View.GONE);
        mSwipeRefreshLayout.setVisibility(View.VISIBLE);

        // On an empty list only the ListView is hidden; the swipe layout stays visible so the user
        // can still pull to refresh.
        if (!items.isEmpty()) {
            adapter = new CoreQaAdapter(getActivity(), items, loggedUser);
            coreQAListView.setAdapter(adapter);
            coreQAListView.setVisibility(View.VISIBLE);
            coreQAListView.invalidateViews();
            coreQAListView.setRecyclerListener(new AbsListView.RecyclerListener() {
                @Override
                public void onMovedToScrapHeap(View view) {
                }
            });

        } else {
            coreQAListView.setVisibility(View.GONE);

        }

    }

    /**
     * Called by LoadMoreListView near the list's end; it raises the page size and asks again for
     * the whole, larger list.
     */
    @Override
    public void onLoadMore() {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                count = count + 10;

                try {
                    // Only queues the request; its reply is shown later by showItems through the
                    // response listener, not by this task.
                    getModeratedCoreQAQuestions(count, getActivity());

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {

                adapter.notifyDataSetChanged();
                // Example: with totalQuestions 45, count goes 30 to 40 and load-more stays on (40
                // < 45); the next call makes 50 and turns it off.
                coreQAListView.setCanLoadMore(count < totalQuestions);
                coreQAListView.onLoadMoreComplete();

                super.onPostExecute(result);
            }
        }.execute();
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onRefresh() {

        // Waits one second on the main thread before acting on the pull.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                // The spinner is stopped before the request is sent, so it does not track the
                // network call.
                mSwipeRefreshLayout.setRefreshing(false);
                try {

                    // Example: a first refresh moves the page size from 30 to 50, and a following
                    // load-more takes it to 60.
                    count = count + 20;
                    getModeratedCoreQAQuestions(count, getActivity());

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, 1000);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes items the activity or other fragments added, so this screen shows an empty
        // options menu.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Paired with the register call in onCreateView; once unregistered, no ReplyingChatEvent
        // reaches a destroyed view.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Set before each card lookup and cleared when the label timer ends.
     */
    private boolean replying = false;
    /**
     * Holds only the last card labelled, so a timer started for an earlier event clears whichever
     * card was labelled most recently.
     */
    private TextView cardReplyingTxt = null;

    /**
     * greenrobot EventBus calls onEvent on the posting thread, hence the switch to the UI thread
     * before touching views.
     */
    public void onEvent(final ReplyingChatEvent event) {

        if (event.getConversationId() == null || event.getAuthor() == null) return;

        replying = true;
        Question found = null;
        // Scans every question and keeps the last one whose conversation id matches.
        for (Question question : questions) {

            if (question.getConversationId().equals(event.getConversationId())) {
                found = question;

            }
        }

        final int index = questions.indexOf(found);

        // indexOf(null) is -1, so both checks cover a conversation not in the current list.
        if (found == null || index <= -1) return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Converts the list index to a child index among the rows on screen; a card
                // scrolled out of view gives null and gets no label.
                View temp = coreQAListView.getChildAt(index - coreQAListView.getFirstVisiblePosition());
                if (temp != null) {
                    cardReplyingTxt = (TextView) temp.findViewById(R.id.replyingTxt);

                    if (cardReplyingTxt != null) {
                        cardReplyingTxt.setVisibility(View.VISIBLE);
                        // Example: alias "Sam" gives "Sam " followed by the replying string; a
                        // null alias leaves just a leading space before it.
                        cardReplyingTxt.setText((event.getAuthor().getAlias() != null ? event.getAuthor().getAlias() : "") + " " + getActivity().getResources().getString(R.string.replying));
                        cardReplyingTxt.setTextColor(getActivity().getResources().getColor(R.color.green));

                        if (replying) {

                            // Runs 5.2 seconds with one-second ticks that do nothing; only
                            // onFinish acts, by blanking and hiding the label.
                            CountDownTimer myCountDown = new CountDownTimer(5200, 1000) {

                                @Override
                                public void onTick(long millisUntilFinished) {
                                }

                                @Override
                                public void onFinish() {

                                    replying = false;
                                    if (cardReplyingTxt != null) {
                                        cardReplyingTxt.setText("");
                                        cardReplyingTxt.setVisibility(View.INVISIBLE);
                                    }

                                }
                            };

                            myCountDown.start();
                        }

                    }
                }

            }
        });

    }
}
