/*
 * Shows the closed questions of the logged user's default community in a list that can grow on
 * demand. When its view is created, it reads the app id, the user and the contact app from local
 * storage, then asks the server for the first page. Each request packs its parameters into a JSON
 * payload, signs it as a JWT with a key built from the device id, and sends it on the query string
 * of a GET through a shared Volley queue. A response either replaces the whole list through
 * showItems or switches to the no-data panel. Load-more and pull-to-refresh do not fetch further
 * pages: they raise the page size in count and ask again from the start.
 */
package com.bravazo.mod.questions;

import android.app.Activity;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.bravazo.mod.adapter.ClosedQuestionAdapter;
import com.bravazo.mod.customviews.LoadMoreListView;
import com.bravazo.mod.logutils.LogUtils;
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

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClosedFragment extends Fragment implements ViewPager.OnPageChangeListener, LoadMoreListView.OnLoadMoreListener,
        SwipeRefreshLayout.OnRefreshListener {

    // Page size requested from the server
    private int count = 30;
    /**
     * Community app id read from local storage and sent as appId in every request.
     */
    private int appId;
    private ImageView loadingImg;
    private LinearLayout noDataPanel;
    private LoadMoreListView listView;
    private ClosedQuestionAdapter adapter;
    private List<Question> questions = new ArrayList<>();
    /**
     * Upper bound for load-more: once count reaches it, the list stops offering more items. It
     * stays 0 when no contact app is stored, so the first load-more (count 40, and 40 < 0 is
     * false) switches further loading off.
     */
    private int totalActiveQuestions = 0;
    private User loggedUser;
    private ProgressBar progress;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private SwipeRefreshHintLayout mSwipeRefreshHintLayout;
    private ContactApp contactApp;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.open_q_fragment, container, false);

        appId = DatabaseHelper.getContactAppId(getActivity());
        loggedUser =  DatabaseHelper.getLoggedUser(getActivity());
        // A missing user is replaced by an empty User so the request payload and the adapter can
        // still call its getters.
        if(loggedUser == null){
            loggedUser = new User();
        }

        listView = (LoadMoreListView) rootView.findViewById(R.id.openQList);
        listView.setOnLoadMoreListener(this);
        noDataPanel = (LinearLayout) rootView.findViewById(R.id.noDataLayout);
        loadingImg = (ImageView)rootView.findViewById(R.id.loadingImg);

        contactApp = DatabaseHelper.getContactApp(getActivity());
        if(contactApp != null){
            totalActiveQuestions = contactApp.getAssignedCount();
        }

        progress = (ProgressBar) rootView.findViewById(R.id.progress);
        progress.setVisibility(View.VISIBLE);

        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.amber_500, R.color.amber_500, R.color.amber_500, R.color.amber_500);
        mSwipeRefreshHintLayout = (SwipeRefreshHintLayout)rootView.findViewById(R.id.swipe_hint);
        mSwipeRefreshHintLayout.setSwipeLayoutTarget(mSwipeRefreshLayout);

        try {
            // The first fetch uses the initial page size of 30. The JSONException can only come
            // from building the payload, because parse errors in the response are handled inside
            // the listener.
            getClosedQuestions(count, getActivity());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return rootView;
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onLoadMore() {
        // Do the query for more items
        (new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Each load-more asks for 10 more rows than before (30, then 40, then 50), and
                    // the server returns the whole enlarged page again. The request is only queued
                    // here, so onPostExecute can run before the answer arrives; the listener then
                    // builds a new adapter.
                    count = count+10;
                    getClosedQuestions(count, getActivity());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {

                adapter.notifyDataSetChanged();
                // With count at 40 and 35 assigned questions, 40 < 35 is false, so loading more is
                // switched off.
                listView.setCanLoadMore(count < totalActiveQuestions);
                listView.onLoadMoreComplete();

                super.onPostExecute(result);
            }
        }).execute();
    }

    @Override
    public void onRefresh() {

        if (getActivity() != null) {

            // After one second the refresh spinner is hidden and the page size grows by 20, for
            // example from 30 to 50, before the list is requested again.
            android.os.Handler handler = new android.os.Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mSwipeRefreshLayout.setRefreshing(false);
                    try {
                        count = count+20;
                        getClosedQuestions(count, getActivity());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, 1000);
        }
    }

    /**
     * Get all the items from the web
     */
    private void getClosedQuestions(int count, Activity activity) throws JSONException {


        // Nothing is sent while the fragment is detached, because getActivity() is then null.
        if (getActivity() != null) {

            NotificationsUtils.showProgress(activity, true, progress);
            String url = Constants.SHOW_STREAM;
            // The device id is used three times: inside the signed payload, as part of the signing
            // key, and in plain text on the query string.
            String deviceId = DateAndPrefsUtils.getStringDataFromPrefs(activity, "deviceId");

            String token = GeneralUtils.getToken(activity);
            JSONObject payload = new JSONObject();
            payload.put("token", token);
            payload.put("shortName", loggedUser.getDefaultCommunityShortName());
            payload.put("deviceId", deviceId);
            payload.put("timestamp", new Date().getTime());
            payload.put("status", Constants.CLOSED_Q);
            payload.put("postTypes", "Q");
            payload.put("pageSize", count);
            payload.put("communityId", loggedUser.getDefaultCommunityId());
            payload.put("appId", appId);
            payload.put("timestamp", new Date().getTime());

            // The signing key is the shared key with the device id appended, so tokens from
            // different devices are signed with different keys.
            String sharedSecurityKey = JWTHelper.sharedKey+deviceId;
            String jwtMsg = JWTHelper.generateJWTString(sharedSecurityKey, payload.toString().trim());

            url+="?deviceId="+deviceId+"&mobileData="+jwtMsg.trim();
            JsonObjectRequest jsObjRequest = new JsonObjectRequest
                    (Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(final JSONObject response) {

                            // A screen left before the answer has no activity to show it in.
                            if (getActivity() == null) return;
                            try {

                                if (response != null) {
                                    // parseResponse must return a string that is itself JSON. A
                                    // JSONException here, or while reading "data", leads to the
                                    // error texts in the catch below.
                                    JSONObject obj = new JSONObject(RequestHelper.parseResponse(response));

                                    if (obj.has("data") && !obj.isNull("data")) {
                                        JSONArray dataArray = obj.getJSONArray("data");
                                        Gson gson = new Gson(); // Or use new GsonBuilder().create();
                                        Type listType = new TypeToken<List<Question>>() {
                                        }.getType();
                                        // The list is replaced, not appended, since each response
                                        // holds the full enlarged page.
                                        questions = gson.fromJson(dataArray.toString(), listType);
                                        showItems(questions);
                                        loadingImg.setVisibility(View.GONE);

                                    } else {
                                        // A missing or null "data" field shows the no-data texts
                                        // rather than the error texts.
                                        noData(getActivity().getResources().getString(R.string.no_data_title), getActivity().getResources().getString(R.string.no_data_subtitle));

                                    }

                                } else {
                                    noData(getActivity().getResources().getString(R.string.no_data_title), getActivity().getResources().getString(R.string.no_data_subtitle));

                                }

                            } catch (JSONException e) {
                                noData(getActivity().getResources().getString(R.string.no_data_title_error), getActivity().getResources().getString(R.string.no_data_subtitle_error));
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (getActivity() == null) return;
                            noData(getActivity().getResources().getString(R.string.no_data_title_error), getActivity().getResources().getString(R.string.no_data_subtitle_error));
                        }
                    });
            // 20-second timeout and zero retries, so a slow or failed call goes straight to the
            // error panel.
            jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
                    20 * 1000,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            RequestManager.getRequestQueue().add(jsObjRequest);

        }
    }
    /**
     * Hides the progress and the list and shows the panel; only the subtitle text is written into
     * the panel.
     */
    private void noData(String title, String subtitle){
        NotificationsUtils.showProgress(getActivity(), false, progress);
        noDataPanel.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
        TextView subtitleLabel = (TextView)noDataPanel.findViewById(R.id.loadingSubtitleTxt);
        subtitleLabel.setText(subtitle);
    }
    /**
     * Show the items on the listview
     * @param items the questions to show
     */
    private void showItems(final List<Question> items){
        try {
            NotificationsUtils.showProgress(getActivity(), false, progress);
            // An empty result only hides the list; the no-data panel keeps whatever visibility it
            // had.
            if(!items.isEmpty()) {
                // A new adapter is built for every response because questions is replaced as a
                // whole. It receives the account id and community short name of the logged user.
                adapter = new ClosedQuestionAdapter(getActivity(), items, loggedUser.getAccountId(), loggedUser.getDefaultCommunityShortName());
                listView.setAdapter(adapter);
                noDataPanel.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                listView.invalidateViews();
            }
            else{
                listView.setVisibility(View.GONE);
            }
        }
        catch (Exception e){
            // Any exception while binding the list is logged and not rethrown.
            LogUtils.log("Error on showing closed question items: " + e.getMessage());
        }
    }
}
