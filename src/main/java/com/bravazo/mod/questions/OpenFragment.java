/*
 * Shows a list of questions fetched from a stream endpoint. The list grows by page size, and each
 * fetch is a GET request whose payload is signed as a JWT. onCreateView wires the views, reads the
 * app id, user and assigned count from the local database, and asks for the first 20 items.
 * Load-more and pull-to-refresh both raise the shared count field and repeat the same request with
 * a larger page size. Each successful reply replaces the question list and builds a new adapter;
 * otherwise the no-data panel is shown. ReplyingChatEvent posts from the event bus briefly mark
 * the matching visible row as being replied to.
 */
package com.bravazo.mod.questions;

import android.app.Activity;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.bravazo.mod.adapter.FakeTileAdapter;
import com.bravazo.mod.adapter.OpenQuestionAdapter;
import com.bravazo.mod.customviews.LoadMoreListView;
import com.bravazo.mod.logutils.LogUtils;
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
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The three ViewPager page-change callbacks are empty; only the load-more and refresh listeners do
 * work.
 */
public class OpenFragment extends Fragment implements ViewPager.OnPageChangeListener,
        LoadMoreListView.OnLoadMoreListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Page size sent as pageSize and compared with totalActiveQuestions. It starts at 20, grows by
     * 10 on load-more and by 20 on refresh, and is never reset, so one load-more followed by one
     * refresh asks for 50.
     */
    private int count = 20;
    private OpenQuestionAdapter adapter;

    /**
     * Placeholder list of skeleton tiles, visible until the first reply that carries a data array
     * hides it.
     */
    private ListView fakeChatListView;

    private LoadMoreListView listView;
    private ProgressBar progress;

    private LinearLayout noDataPanel;
    private ImageView loadingImg;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private SwipeRefreshHintLayout mSwipeRefreshHintLayout;

    private int appId;
    /**
     * Replaced as a whole by each successful reply; onEvent searches it, so its positions line up
     * with the rows of the adapter built from that same list.
     */
    private List<Question> questions = new ArrayList<Question>();
    private ContactApp contactApp;
    private User loggedUser;
    /**
     * Taken from the stored contact app's assigned count and left at 0 when none is stored;
     * load-more stays enabled only while count is below it.
     */
    private int totalActiveQuestions = 0;
    /**
     * Set when a row is marked as replying and cleared when that row's five-second timer finishes.
     */
    private boolean replying = false;
    /**
     * Holds the label of the most recently marked row; a later event overwrites it, so an earlier
     * timer's onFinish clears whichever label is held at that moment.
     */
    private TextView cardReplyingTxt = null;

    public OpenFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.open_q_fragment, container, false);

        // The placeholder is filled first so it is already on screen while the first request is in
        // flight.
        showFakeDataWhileLoading(rootView);

        // Paired with the unregister in onDestroyView, so each created view registers once and
        // stops receiving events when it is torn down.
        EventBus.getDefault().register(this);

        appId = DatabaseHelper.getContactAppId(getActivity());
        loggedUser = DatabaseHelper.getLoggedUser(getActivity());
        // A blank User lets the payload builder call its getters even when nothing is stored.
        if(loggedUser == null) {
            loggedUser = new User();
        }

        listView = (LoadMoreListView) rootView.findViewById(R.id.openQList);
        listView.setOnLoadMoreListener(this);

        noDataPanel = (LinearLayout) rootView.findViewById(R.id.noDataLayout);
        loadingImg = (ImageView) rootView.findViewById(R.id.loadingImg);

        contactApp = DatabaseHelper.getContactApp(getActivity());
        if (contactApp != null) {
            totalActiveQuestions = contactApp.getAssignedCount();
        }

        progress = (ProgressBar) rootView.findViewById(R.id.progress);

        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.amber_500, R.color.amber_500,
                R.color.amber_500, R.color.amber_500);

        mSwipeRefreshHintLayout = (SwipeRefreshHintLayout) rootView.findViewById(R.id.swipe_hint);
        mSwipeRefreshHintLayout.setSwipeLayoutTarget(mSwipeRefreshLayout);

        // A JSONException while building the first payload is only printed; in that case the
        // placeholder rows stay visible.
        try {
           getOpenQuestions(count, getActivity());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return rootView;
    }

    /**
     * Adds six empty strings, because i runs from 0 to 5 inclusive, so FakeTileAdapter draws six
     * tiles.
     */
    private void showFakeDataWhileLoading(View rootView){
        fakeChatListView = (ListView) rootView.findViewById(R.id.fakeChatList);
        fakeChatListView.setVisibility(View.VISIBLE);

        List<String> dummyData = new ArrayList<String>();

        for (int i = 0; i <= 5; i++) {
            dummyData.add("");
        }

        FakeTileAdapter fakeAdapter = new FakeTileAdapter(getActivity(), dummyData, fakeChatListView);
        fakeChatListView.setAdapter(fakeAdapter);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onPageScrollStateChanged(int state) { }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

    @Override
    public void onPageSelected(int position) { }

    /**
     * doInBackground only queues a Volley request, so onPostExecute runs before the larger page
     * arrives. The larger list appears later, when the reply reaches showItems and a new adapter
     * is built.
     */
    @Override
    public void onLoadMore() {
        // Do the work to load more items at the end of list
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... param) {
                try {
                    count = count + 10;
                    getOpenQuestions(count, getActivity());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                adapter.notifyDataSetChanged();
                // Example with 45 assigned questions: count goes 20, 30, 40, 50; the checks 30<45
                // and 40<45 keep loading on, and 50<45 turns it off.
                listView.setCanLoadMore(count < totalActiveQuestions);
                listView.onLoadMoreComplete();
                super.onPostExecute(result);
            }
        }.execute();
    }

    @Override
    public void onRefresh() {
        // Skipped when the fragment has no activity. Otherwise it waits one second, stops the
        // spinner, and requests again with count raised by 20, for example from 20 to 40.
        if(getActivity() != null) {
            // Do work to refresh the list here.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mSwipeRefreshLayout.setRefreshing(false);
                    try {
                        count = count + 20;
                        getOpenQuestions(count, getActivity());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, 1000);
        }
    }

    /**
     * Does nothing when the fragment is detached. The count parameter, not the field of the same
     * name, becomes pageSize. The reply is handled asynchronously on the listeners below, so this
     * method returns as soon as the request is queued.
     */
    private void getOpenQuestions(int count, Activity activity) throws JSONException {
        if (getActivity() != null) {
            // Show the progress.
            NotificationsUtils.showProgress(activity, true, progress);

            String url = Constants.SHOW_STREAM;
            String deviceId = DateAndPrefsUtils.getStringDataFromPrefs(activity, "deviceId");
            String token = GeneralUtils.getToken(activity);

            JSONObject payload = new JSONObject().put("token", token)
                    .put("appId", appId)
                    .put("shortName", loggedUser.getDefaultCommunityShortName())
                    .put("deviceId", deviceId)
                    .put("timestamp", new Date().getTime())
                    .put("statuses", "20,40")
                    .put("postTypes", "Q")
                    .put("pageSize", count)
                    .put("sort", "id")
                    .put("communityId", loggedUser.getDefaultCommunityId())
                    .put("timestamp", new Date().getTime());

            // The signing key is JWTHelper.sharedKey with the device id appended, and the same
            // device id also goes into the query string next to the signed payload.
            String sharedSecurityKey = JWTHelper.sharedKey + deviceId;
            String jwtMsg = JWTHelper.generateJWTString(sharedSecurityKey, payload.toString().trim());

            url += "?deviceId=" + deviceId + "&mobileData=" + jwtMsg.trim();

            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            // A screen left before the answer has no activity to show it in.
                            if (getActivity() == null) return;
                            try {
                                if (response != null) {
                                    // RequestHelper.parseResponse yields a string that must itself
                                    // parse as a JSON object. A missing or null data key shows the
                                    // plain no-data texts, while a parse failure shows the error
                                    // texts.
                                    String result = RequestHelper.parseResponse(response);
                                    JSONObject obj = new JSONObject(result);
                                    if(obj.has("data") && !obj.isNull("data")) {
                                        JSONArray dataArray = obj.getJSONArray("data");
                                        Gson gson = new Gson();
                                        Type listType = new TypeToken<List<Question>>() {}.getType();
                                        // The TypeToken keeps the List<Question> element type, so
                                        // Gson builds Question objects rather than generic maps.
                                        questions = gson.fromJson(dataArray.toString(), listType);

                                        // The placeholder and loading image are hidden and the
                                        // swipe hint shown only after a reply with data, even an
                                        // empty array.
                                        showItems(questions);
                                        loadingImg.setVisibility(View.GONE);
                                        fakeChatListView.setVisibility(View.GONE);
                                        mSwipeRefreshHintLayout.setVisibility(View.VISIBLE);
                                    } else {
                                        noData(getActivity().getResources().getString(R.string.no_data_title),
                                                getActivity().getResources().getString(R.string.no_data_subtitle));
                                    }
                                } else {
                                    noData(getActivity().getResources().getString(R.string.no_data_title),
                                            getActivity().getResources().getString(R.string.no_data_subtitle));
                                }
                            } catch (JSONException jse) {
                                noData(getActivity().getResources().getString(R.string.no_data_title_error),
                                        getActivity().getResources().getString(R.string.no_data_subtitle_error));
                            }
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // A reply that arrives after the fragment has detached is dropped, because the
                    // error texts need the activity's resources.
                    if (getActivity() == null) return;
                    noData(getActivity().getResources().getString(R.string.no_data_title_error),
                            getActivity().getResources().getString(R.string.no_data_subtitle_error));
                }
            });

            // No auto retry, fail fast!
            jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
                    (int) TimeUnit.SECONDS.toMillis(20),
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            // Goes onto the shared queue from RequestManager; Volley runs both listeners on the
            // main thread, so they can touch views directly.
            RequestManager.getRequestQueue().add(jsObjRequest);
        }
    }

    /**
     * Hides the list entirely; a later successful load shows it again.
     */
    private void noData(String title, String subtitle) {
        // Stops the progress indicator before swapping in the panel, so the spinner does not stay
        // over the error message.
        NotificationsUtils.showProgress(getActivity(), false, progress);
        noDataPanel.setVisibility(View.VISIBLE);

        listView.setVisibility(View.GONE);
        TextView subtitleLabel = (TextView) noDataPanel.findViewById(R.id.loadingSubtitleTxt);
        subtitleLabel.setText(subtitle);
    }

    /**
     * Builds a new adapter on every call instead of updating the old one. An empty list only hides
     * the list view and leaves the no-data panel as it was. Any exception is logged, and the
     * progress indicator has already been turned off by then.
     */
    private void showItems(List<Question> items) {

        try {
            // Hide the progress bar
            NotificationsUtils.showProgress(getActivity(), false, progress);

            // No items found
            if(items.isEmpty()) {
                listView.setVisibility(View.GONE);
            }
            // We have results
            else {
                adapter = new OpenQuestionAdapter(getActivity(), items, appId, loggedUser);
                listView.setAdapter(adapter);
                noDataPanel.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                listView.invalidateViews();
            }
        } catch (Exception e) {
            LogUtils.log("Error on showing open question items: " + e.getMessage());
        }
    }

    /**
     * EventBus calls this on the posting thread, which is why the view work is moved onto the UI
     * thread. Both the conversation id and the author must be present for anything to happen.
     */
    public void onEvent(final ReplyingChatEvent event) {

        if(event.getConversationId() != null && event.getAuthor() != null) {
            replying = true;

            Question found = null;
            // The loop does not break, so if several questions share the conversation id, the last
            // one wins.
            for(Question question: questions) {
                if(question.getConversationId().equals(event.getConversationId())) {
                    found = question;
                }
            }

            // When nothing matched, found is null, and the check below skips the row update
            // entirely.
            final int index = questions.indexOf(found);
            if(found != null && index > -1) {

                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        // getChildAt counts the rows that currently exist in the ListView, from the
                        // first visible one.
                        View temp = listView.getChildAt(index - listView.getFirstVisiblePosition());
                        // temp is null when the matching row is scrolled out of view. For example,
                        // index 12 with first visible position 9 asks for child 3.
                        if (temp != null) {
                            cardReplyingTxt = (TextView) temp.findViewById(R.id.replyingTxt);

                            if (cardReplyingTxt != null) {
                                cardReplyingTxt.setVisibility(View.VISIBLE);
                                // Shows the author's alias, or an empty string when there is none,
                                // then a space and the replying text.
                                cardReplyingTxt.setText((event.getAuthor().getAlias() != null ? event.getAuthor().getAlias() : "") + " " + getActivity().getResources().getString(R.string.replying));
                                cardReplyingTxt.setTextColor(getActivity().getResources().getColor(R.color.green));

                                // Five seconds with one-second ticks; the ticks do nothing, so
                                // only onFinish matters.
                                CountDownTimer myCountDown = new CountDownTimer(5000, 1000) {
                                    public void onTick(long millisUntilFinished) { }
                                    public void onFinish() {
                                        // Clears the label held in the shared field at finish
                                        // time, which may belong to a newer event's row.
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
                });
            }
        }

    }

}
