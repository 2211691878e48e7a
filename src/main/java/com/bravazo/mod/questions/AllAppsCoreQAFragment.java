/*
 * Shows the logged user's community questions in a list that pages by size, fetched with a signed
 * GET request, with placeholder tiles shown until the first answer arrives. onCreateView builds
 * the views, may first hand off to a chat screen when the launching intent carries a notification
 * action, and starts the first fetch. Swipe-to-refresh and load-more fetch again from the start
 * with a larger page size, and each successful answer replaces the whole list and adapter. The
 * parsed list and the replying label are shared with onEvent, which marks the visible row whose
 * conversation matches a ReplyingChatEvent. Bus registration starts in onCreateView and ends in
 * onDestroyView.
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

public class AllAppsCoreQAFragment extends android.app.Fragment implements ViewPager.OnPageChangeListener, LoadMoreListView.OnLoadMoreListener, SwipeRefreshLayout.OnRefreshListener {

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private SwipeRefreshHintLayout mSwipeRefreshHintLayout;
    private ContactApp contactApp;
    /**
     * Page size sent as pageSize: 30 at first, plus 10 on each load-more and plus 20 on each
     * refresh, never lowered, so every later request fetches the whole longer list again.
     */
    private int count = 30;
    /**
     * Set from getContactAppId first, then overwritten by the contact app's own id when one is
     * stored.
     */
    private int appId;
    private ListView fakeChatListView;

    private LoadMoreListView coreQAListView;

    private LinearLayout noDataPanel;
    private CoreQaAdapter adapter;
    private User loggedUser;
    private ImageView loadingImg;
    private int lastItem = -1;
    /**
     * Assigned count of the stored contact app, or 0 when there is none; load-more stays enabled
     * only while count is below it.
     */
    private int totalQuestions = 0;
    /**
     * Replaced by each successful parse; onEvent searches it by conversation id.
     */
    private List<Question> questions = new ArrayList<>();
    private ProgressBar progress;
    private boolean replying = false;
    /**
     * Label of the row most recently marked as replying; a later event points it at another row.
     */
    private TextView cardReplyingTxt = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.coreqa_layout, container, false);

        // Placeholders go up before the request so the screen is not empty while waiting.
        showFakeDataWhileLoading(rootView);

        // Stays registered until onDestroyView; ReplyingChatEvent instances arrive through onEvent.
        EventBus.getDefault().register(this);

        appId = DatabaseHelper.getContactAppId(getActivity());
        loggedUser = DatabaseHelper.getLoggedUser(getActivity());
        // An empty User stands in when nobody is stored, so the request body below still has an
        // object to read community values from.
        if(loggedUser == null){
            loggedUser = new User();
        }

        final String action = getActivity().getIntent().getAction();


        // A notification that launched the activity opens its chat on top of this list, and back
        // returns to the list.
        if (action != null) {
            if (   action.equals("assignedQuestion") || action.equals("questionChatNotification")
                    || action.equals("newQuestionNotification") || action.equals("questionChatNotification")) {
                Bundle bundle = getActivity().getIntent().getExtras();
                Fragment newFragment = new QuestionChatFragment();
                newFragment.setArguments(bundle);
                FragmentTransaction trans = getActivity().getFragmentManager().beginTransaction();
                trans.replace(R.id.root_frame, newFragment);
                trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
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

        // When stored, the contact app overrides the appId read above and supplies the total used
        // by load-more.
        contactApp = DatabaseHelper.getContactApp(getActivity());
        if (contactApp != null) {
            totalQuestions = contactApp.getAssignedCount();
            appId = contactApp.getId();
        }

        progress = (ProgressBar) rootView.findViewById(R.id.progress);
        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.amber_500,
                R.color.amber_500,
                R.color.amber_500,
                R.color.amber_500);
        // The hint layout is tied to the refresh layout it gives hints for.
        mSwipeRefreshHintLayout = (SwipeRefreshHintLayout) rootView.findViewById(R.id.swipe_hint);
        mSwipeRefreshHintLayout.setSwipeLayoutTarget(mSwipeRefreshLayout);

        // First fetch; a JSONException while building the body is only printed.
        try {
            getAllAppsCoreQAQuestions(count, getActivity());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return rootView;
    }

    private void showFakeDataWhileLoading(View rootView) {

        fakeChatListView = (ListView) rootView.findViewById(R.id.fakeChatList);
        fakeChatListView.setVisibility(View.VISIBLE);
        List<String> dummyData = new ArrayList<>();
        // i runs from 0 through 5, giving six blank entries and so six placeholder tiles.
        for(int i=0; i<=5;i++) {
            dummyData.add("");
        }
        FakeTileAdapter fakeAdapter = new FakeTileAdapter(getActivity(), dummyData, fakeChatListView);
        fakeChatListView.setAdapter(fakeAdapter);
    }

    @Override
    public void onPageScrollStateChanged(final int state) {
    }

    @Override
    public void onPageScrolled(final int position, final float positionOffset,
                               final int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(final int position) {

    }

    /**
     * Builds a JSON body of filters (questions only, moderated included, assigned and authored
     * excluded, sorted by id, page size and a millisecond timestamp), signs it into a JWT and
     * sends it as the mobileData query parameter of a GET. The answer is handled in the listeners:
     * a non-empty data array fills the list, anything else shows the no-data panel.
     */
    private void getAllAppsCoreQAQuestions(int count, Activity activity) throws JSONException {

        NotificationsUtils.showProgress(activity, true, progress);

        String apiEndpoint = Constants.COMMUNITY_QA;

        String devId = DateAndPrefsUtils.getStringDataFromPrefs(activity, "deviceId");
        String token = GeneralUtils.getToken(activity);

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("token",token);
        jsonObject.put("deviceId", devId);
        jsonObject.put("communityId",loggedUser.getDefaultCommunityId());
        jsonObject.put("shortName",loggedUser.getDefaultCommunityShortName());
        jsonObject.put("sort","id");
        jsonObject.put("pageSize", count);
        jsonObject.put("postTypes","Q");
        jsonObject.put("includeAssigned",false);
        jsonObject.put("includeAuthored",false);
        jsonObject.put("includeModerated",true);
        jsonObject.put("isSame",false);
        jsonObject.put("timestamp", new Date().getTime());
        // The signing key is the shared key followed by the device id, which is also sent in clear
        // as the deviceId parameter.
        String privateKey = JWTHelper.sharedKey + devId;
        String signedJwtString = JWTHelper.generateJWTString(privateKey, jsonObject.toString().trim());

        apiEndpoint = apiEndpoint + "?deviceId=" + devId + "&mobileData=" + signedJwtString.trim();
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.GET, apiEndpoint, null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        // A screen left before the answer has no activity to show it in.
                        if (getActivity() == null) return;
                        // Stays true unless a first element is parsed: a null response, a missing
                        // or null data field, or an empty array (isNull(0) is true past the end)
                        // all end in the no-data panel.
                        boolean nodata = true;

                            if (response != null) {
                                try {
                                    // The body is turned into text by RequestHelper.parseResponse
                                    // and then parsed again as JSON.
                                    String asPlainText = RequestHelper.parseResponse(response);
                                    JSONObject respJson = new JSONObject(asPlainText);
                                    if (respJson.has("data") && !respJson.isNull("data")) {
                                        JSONArray dataArray = respJson.getJSONArray("data");
                                        if(!dataArray.isNull(0)) {

                                            Gson gson = new Gson();
                                            Type collectionType = new TypeToken<List<Question>>() {
                                            }.getType();
                                            // Gson maps the whole array into Question objects,
                                            // replacing the previous list.
                                            questions = gson.fromJson(dataArray.toString(), collectionType);
                                            showItems(questions);
                                            loadingImg.setVisibility(View.GONE);
                                            nodata = false;
                                        }

                                        // Placeholders go away whenever a data field is present,
                                        // even an empty one; without it they stay visible.
                                        fakeChatListView.setVisibility(View.GONE);
                                        mSwipeRefreshHintLayout.setVisibility(View.VISIBLE);
                                    }
                                } catch (JSONException e) {
                                    // A JSONException sets the error subtitle, but nodata is still
                                    // true, so the block below then replaces it with the no-data
                                    // subtitle.
                                    noData(getActivity().getResources().getString(R.string.no_data_title_error), getActivity().getResources().getString(R.string.no_data_subtitle_error));
                                }
                            }

                        if(nodata) {
                            noData(getActivity().getResources().getString(R.string.no_data_title), getActivity().getResources().getString(R.string.no_data_myquestions_subtitle));
                        }


                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (getActivity() == null) return;
                        noData(getActivity().getResources().getString(R.string.no_data_title_error), getActivity().getResources().getString(R.string.no_data_subtitle_error));
                    }
                }
                );
        // 20-second timeout and zero retries: one failure or timeout goes straight to the error
        // listener.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(20000,
                0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestManager.getRequestQueue().add(jsObjRequest);

    }

    /**
     * Hides the spinner and the list and shows the panel; only the subtitle is written into its
     * label.
     */
    private void noData(String title, String subtitle) {
        NotificationsUtils.showProgress(getActivity(), false, progress);
        noDataPanel.setVisibility(View.VISIBLE);
        coreQAListView.setVisibility(View.GONE);
        final TextView subtitleLabel = (TextView) noDataPanel.findViewById(R.id.loadingSubtitleTxt);
        subtitleLabel.setText(subtitle);
    }


    /**
     * A fresh adapter is built on every answer rather than updating the old one.
     */
    private void showItems(List<Question> items) {
        NotificationsUtils.showProgress(getActivity(), false, progress);
        noDataPanel.setVisibility(View.GONE);

        mSwipeRefreshLayout.setVisibility(View.VISIBLE);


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
     * Adding to the request queue returns at once, so onPostExecute runs before the larger page
     * arrives; the new rows appear later when the response calls showItems.
     */
    @Override
    public void onLoadMore() {
        // Fetch more items in the background, then notify the adapter and
        // mark loading as completed with onLoadMoreComplete().
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                count = count + 10;
                try {
                    getAllAppsCoreQAQuestions(count, getActivity());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                adapter.notifyDataSetChanged();
                // With totalQuestions 45: the first load-more makes count 40, and 40 < 45 keeps
                // loading on; the next makes it 50, which turns it off.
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


    /**
     * After a one-second delay the spinner stops and the list is fetched again, 20 larger: 30
     * becomes 50.
     */
    @Override
    public void onRefresh() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(false);
                try {
                    count = count + 20;
                    getAllAppsCoreQAQuestions(count,getActivity());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, 1000);
    }


    /**
     * Clears the menu and adds no items of its own.
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {

        menu.clear();

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Ends the registration made in onCreateView so no more events reach a view that is gone.
     */
    @Override
    public void onDestroyView(){
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Finds the question whose conversation id matches, keeping the last match since the loop does
     * not stop, and shows "alias replying" in green on its row for about 5.2 seconds. UI work is
     * posted to the main thread.
     */
    public void onEvent(final ReplyingChatEvent event) {

        if(event.getConversationId() != null && event.getAuthor() != null) {
            replying = true;
            Question q = null;
            for(Question s : questions) {
                if(s.getConversationId().equals(event.getConversationId())) {
                    q = s;
                }
            }
            final int index = questions.indexOf(q);
            if(q != null && index > -1) {
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        //work on the UIThread

                        final View temp = coreQAListView.getChildAt(index - coreQAListView.getFirstVisiblePosition());
                        // getChildAt counts only rows currently laid out, from the first visible
                        // one. A null result means the row is off screen, and no label is shown.
                        if(temp != null) {
                            cardReplyingTxt = (TextView) temp.findViewById(R.id.replyingTxt);
                            if (cardReplyingTxt != null) {
                                cardReplyingTxt.setVisibility(View.VISIBLE);
                                cardReplyingTxt.setText(((event.getAuthor().getAlias() != null) ? event.getAuthor().getAlias() : "") + " " + getActivity().getResources().getString(R.string.replying));
                                cardReplyingTxt.setTextColor(getActivity().getResources().getColor(R.color.green));


                                if(replying == true) {
                                    // A 5200 ms timer whose ticks do nothing; on finish it blanks
                                    // the label held in the field. Each event starts its own
                                    // timer: after events at 0 s and 3 s, the first timer ends at
                                    // 5.2 s and blanks the second event's label.
                                    CountDownTimer myCountDown = new CountDownTimer(5200, 1000) {


                                        public void onTick(long millisUntilFinished) {
                                        }

                                        public void onFinish() {
                                            replying = false;
                                            if(cardReplyingTxt != null) {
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
    }

}
