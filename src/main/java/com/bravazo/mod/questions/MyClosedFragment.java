/*
 * Lists the logged-in user's closed questions in the same layout as the active list. They come
 * from the same stream endpoint, using statuses from Constants.CLOSED_Q and a JWT-signed query.
 * onCreateView shows progress and starts getMyClosedQuestions, and the response is passed to
 * showItems or noData. Load-more adds 10 and pull-to-refresh adds 20 to the page size count, and
 * each fetches the whole list again. There are no placeholder tiles and no event subscription
 * here.
 */
package com.bravazo.mod.questions;

import android.app.Activity;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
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

public class MyClosedFragment extends Fragment implements
        ViewPager.OnPageChangeListener, LoadMoreListView.OnLoadMoreListener,
        SwipeRefreshLayout.OnRefreshListener {
    private LoadMoreListView listView;
    private ClosedQuestionAdapter adapter;
    /**
     * Sent as pageSize. It starts at 30 and only grows: by 10 on load-more and by 20 on refresh.
     */
    private int count = 30;
    private LinearLayout noDataPanel;
    private ProgressBar progress;
    private ImageView loadingImg;
    private int appId;
    /**
     * Starts empty and is replaced by each parsed response.
     */
    private List<Question> questions = new ArrayList<Question>();
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private SwipeRefreshHintLayout mSwipeRefreshHintLayout;
    private DrawerLayout mDrawerLayout;
    private User loggedUser;
    private int lastItem = -1;
    private ContactApp contactApp;
    /**
     * The ContactApp's assigned count, or 0; it also serves as the load-more bound for this closed
     * list.
     */
    private int totalActiveQuestions = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.open_q_fragment, container,
                false);

        // Unlike the active list, appId here comes only from getContactAppId and is not replaced
        // by the ContactApp id.
        appId = DatabaseHelper.getContactAppId(getActivity());

        loggedUser = DatabaseHelper.getLoggedUser(getActivity());

        if (loggedUser == null) {

            loggedUser = new User();

        }

        // Looked up in the activity's view tree, not in rootView.
        mDrawerLayout = (DrawerLayout) getActivity()
                .findViewById(R.id.drawer_layout);

        listView = (LoadMoreListView) rootView.findViewById(R.id.openQList);

        listView.setOnLoadMoreListener(this);

        noDataPanel = (LinearLayout) rootView.findViewById(R.id.noDataLayout);

        loadingImg = (ImageView) rootView.findViewById(R.id.loadingImg);

        contactApp = DatabaseHelper.getContactApp(getActivity());

        if (contactApp != null) {

            totalActiveQuestions = contactApp.getAssignedCount();

        }

        progress = (ProgressBar) rootView.findViewById(R.id.progress);

        // The progress is visible from view creation on; the request method shows it again and the
        // callbacks hide it.
        progress.setVisibility(View.VISIBLE);

        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView

                .findViewById(R.id.swipeRefreshLayout);

        mSwipeRefreshLayout.setOnRefreshListener(this);

        mSwipeRefreshLayout.setColorSchemeResources(R.color.amber_500,
                R.color.amber_500, R.color.amber_500, R.color.amber_500);

        mSwipeRefreshHintLayout = (SwipeRefreshHintLayout) rootView
                .findViewById(R.id.swipe_hint);

        mSwipeRefreshHintLayout.setSwipeLayoutTarget(mSwipeRefreshLayout);

        try {

            getMyClosedQuestions(count, getActivity());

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

    /**
     * Raises count by 10 (30 to 40) and requests the whole list again. onPostExecute runs right
     * after queueing, so the load-more bound is checked against the new count before any data
     * arrives.
     */
    @Override
    public void onLoadMore() {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {

                try {

                    count = count + 10;

                    getMyClosedQuestions(count, getActivity());

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                return null;

            }

            @Override
            protected void onPostExecute(Void result) {

                adapter.notifyDataSetChanged();

                listView.setCanLoadMore(count < totalActiveQuestions);

                listView.onLoadMoreComplete();

                super.onPostExecute(result);

            }

        }.execute();

    }

    /**
     * After one second, stops the spinner and fetches again with count raised by 20, for example
     * from 30 to 50.
     */
    @Override
    public void onRefresh() {

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {

                mSwipeRefreshLayout.setRefreshing(false);

                try {

                    count = count + 20;

                    getMyClosedQuestions(count, getActivity());

                } catch (JSONException e) {

                    e.printStackTrace();

                }

            }

        }, 1000);

    }

    /**
     * Builds a signed GET like the active list's but adds the community shortName. Its listeners
     * use the activity passed in as a final parameter to hide the progress.
     */
    private void getMyClosedQuestions(int count, final Activity activity) throws JSONException {

        NotificationsUtils.showProgress(activity, true, progress);

        String url = Constants.SHOW_ME_STREAM;

        String deviceId = DateAndPrefsUtils.getStringDataFromPrefs(activity,
                "deviceId");

        String token = GeneralUtils.getToken(activity);

        org.json.JSONObject body = new org.json.JSONObject();

        body.put("token", token);
        body.put("shortName", loggedUser.getDefaultCommunityShortName());
        body.put("deviceId", deviceId);
        body.put("timestamp", new Date().getTime());
        body.put("statuses", Constants.CLOSED_Q);
        body.put("postTypes", "Q");
        body.put("pageSize", count);
        body.put("communityId", loggedUser.getDefaultCommunityId());
        body.put("appId", appId);
        body.put("timestamp", new Date().getTime());

        String sharedSecurityKey = JWTHelper.sharedKey + deviceId;

        String jwtMsg = JWTHelper.generateJWTString(sharedSecurityKey, body
                .toString().trim());

        url = url + "?" + "deviceId" + "=" + deviceId + "&"
                + "mobileData" + "=" + jwtMsg.trim();

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url,
                null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                // A screen left before the answer has no activity to show it in.
                if (getActivity() == null) return;

                try {

                    if (response != null) {

                        String result = RequestHelper.parseResponse(response);

                        JSONObject obj = new JSONObject(result);

                        // An empty data array still goes to showItems, whose else branch hides the
                        // list. noData runs only when data is missing or null or the response is
                        // null.
                        if (obj.has("data")
                                && !obj.isNull("data")) {

                            Gson gson = new Gson();
                            Type listType = new TypeToken<List<Question>>() {
                            }.getType();

                            JSONArray data = obj
                                    .getJSONArray("data");

                            questions = gson.fromJson(data.toString(),
                                    listType);

                            showItems(questions);

                            loadingImg.setVisibility(View.GONE);

                        }

                        else {

                            noData();

                        }

                    }

                    else {

                        noData();
                    }

                } catch (JSONException e) {

                    e.printStackTrace();
                    NotificationsUtils.showProgress(activity, false, progress);

                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // A network error or timeout only hides the progress; neither the empty panel nor
                // an error text is shown.
                NotificationsUtils.showProgress(activity, false, progress);
            }
        });

        // Waits up to 20 seconds with no retries.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        RequestManager.getRequestQueue().add(jsObjRequest);

    }

    /**
     * Hides the progress and the list and shows the empty panel with the fixed no_data_subtitle
     * text.
     */
    private void noData() {

        NotificationsUtils.showProgress(getActivity(), false, progress);

        noDataPanel.setVisibility(View.VISIBLE);

        listView.setVisibility(View.GONE);

        TextView subtitleLabel = (TextView) noDataPanel
                .findViewById(R.id.loadingSubtitleTxt);

        subtitleLabel.setText(getActivity().getResources().getString(
                R.string.no_data_subtitle));

    }

    private void showItems(List<Question> items) {

        NotificationsUtils.showProgress(getActivity(), false, progress);

        noDataPanel.setVisibility(View.GONE);

        mSwipeRefreshLayout.setVisibility(View.VISIBLE);

        // getActivity() is null once the fragment is detached; a late response keeps the old adapter.
        if (!items.isEmpty() && getActivity() != null) {

            // The adapter also gets the user's account id and default community short name along
            // with the items.
            adapter = new ClosedQuestionAdapter(getActivity(), items,
                    loggedUser.getAccountId(), loggedUser
                    .getDefaultCommunityShortName());

            listView.setAdapter(adapter);

            listView.setVisibility(View.VISIBLE);

            listView.invalidateViews();

        }

        else {
            listView.setVisibility(View.GONE);
        }
    }
}
