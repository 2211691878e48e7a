/*
 * Shows the questions for the logged-in user's default community, with placeholder tiles while the
 * first request is running. onCreateView sets up the views and may open a QuestionChatFragment
 * when the launching intent carries a notification action. It then starts getActiveQuestions,
 * whose Volley callback ends in showItems or noData. Load-more and pull-to-refresh both enlarge
 * the shared page size count and fetch the whole list again instead of appending to it. A
 * ReplyingChatEvent from EventBus puts a replying label on the matching visible card for about
 * five seconds.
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
import com.beardedhen.androidbootstrap.BootstrapButton;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bravazo.mod.R;
import com.bravazo.mod.rest.Constants;
import com.bravazo.mod.adapter.ActiveOpenQuestionAdapter;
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

public class MyActiveQuestionsFragment extends Fragment implements
		ViewPager.OnPageChangeListener, LoadMoreListView.OnLoadMoreListener,
		SwipeRefreshLayout.OnRefreshListener {

	private LoadMoreListView openQListView;
	private ActiveOpenQuestionAdapter adapter;
	/**
	 * Sent as pageSize. It starts at 50, grows by 30 on load-more and by 20 on refresh, and never
	 * shrinks, so each request asks again for the first count items.
	 */
	private int count = 50;
	private LinearLayout noDataPanel;
	private ProgressBar progress;
	private ImageView loadingImg;
	/**
	 * First read from getContactAppId, then overwritten with the stored ContactApp's id when one
	 * exists.
	 */
	private int appId;
	/**
	 * The last parsed list, replaced as a whole by each successful response; onEvent searches it
	 * by conversation id.
	 */
	private List<Question> questions;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	private SwipeRefreshHintLayout mSwipeRefreshHintLayout;
	private User loggedUser;
	private int lastItem = -1;
	private ListView fakeChatListView;
	private ContactApp contactApp;
	/**
	 * The ContactApp's assigned count, or 0 when none is stored; it is the bound that decides
	 * whether load-more stays enabled.
	 */
	private int totalActiveQuestions = 0;
	private boolean replying = false;
	/**
	 * Holds the label of the last card marked as replying, so the countdown's onFinish can clear
	 * it later.
	 */
	private TextView cardReplyingTxt = null;
	private BootstrapButton chatBtn;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.open_q_fragment, container,
				false);

		showFakeDataWhileLoading(rootView);
		// Registered here and unregistered in onDestroyView, so events reach this fragment only
		// between those two calls.
		EventBus.getDefault().register(this);

		appId = DatabaseHelper.getContactAppId(getActivity());

		loggedUser = DatabaseHelper.getLoggedUser(getActivity());

		// An empty User stands in, so later getter calls on loggedUser do not throw
		// NullPointerException.
		if (loggedUser == null) {

			loggedUser = new User();

		}

		String action = getActivity().getIntent().getAction();

		if (action != null) {
			// For these intent actions, the chat screen replaces root_frame and gets the intent
			// extras as its arguments. The back-stack entry lets Back return to this list.
			if (action.equals("assignedQuestion")
					|| action
							.equals("questionChatNotification")
					|| action
							.equals("newQuestionNotification")
					|| action
							.equals("questionChatNotification")) {

				Bundle bundle = getActivity().getIntent().getExtras();

				QuestionChatFragment fragment = new QuestionChatFragment();

				fragment.setArguments(bundle);

				FragmentTransaction trans = getActivity().getFragmentManager()
						.beginTransaction();

				trans.replace(R.id.root_frame, fragment);

				trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

				trans.addToBackStack(null);

				trans.commit();

				// Taken once: a list built again later (the drawer) shows the list.
				getActivity().getIntent().setAction(null);

			}
		}

		openQListView = (LoadMoreListView) rootView
				.findViewById(R.id.openQList);

		openQListView.setOnLoadMoreListener(this);

		noDataPanel = (LinearLayout) rootView.findViewById(R.id.noDataLayout);

		loadingImg = (ImageView) rootView.findViewById(R.id.loadingImg);

		contactApp = DatabaseHelper.getContactApp(getActivity());

		// When a ContactApp is stored, its assigned count and id override the defaults set above.
		if (contactApp != null) {

			totalActiveQuestions = contactApp.getAssignedCount();

			appId = contactApp.getId();

		}

		progress = (ProgressBar) rootView.findViewById(R.id.progress);

		mSwipeRefreshLayout = (SwipeRefreshLayout) rootView
				.findViewById(R.id.swipeRefreshLayout);

		mSwipeRefreshLayout.setOnRefreshListener(this);

		mSwipeRefreshLayout.setColorSchemeResources(R.color.amber_500,
				R.color.amber_500, R.color.amber_500, R.color.amber_500);

		mSwipeRefreshHintLayout = (SwipeRefreshHintLayout) rootView
				.findViewById(R.id.swipe_hint);

		mSwipeRefreshHintLayout.setSwipeLayoutTarget(mSwipeRefreshLayout);

		// A JSONException while building the request is only printed; the placeholder tiles and
		// the progress shown by getActiveQuestions then stay visible.
		try {
			getActiveQuestions(count, getActivity());

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return rootView;
	}

	/**
	 * Fills fakeChatList with six empty strings (i runs from 0 to 5) for FakeTileAdapter to draw
	 * as placeholder rows. They are hidden once a response carries a data field.
	 */
	private void showFakeDataWhileLoading(View rootView) {

		fakeChatListView = (ListView) rootView.findViewById(R.id.fakeChatList);
		fakeChatListView.setVisibility(View.VISIBLE);

		List<String> dummyData = new ArrayList<String>();

		for (int i = 0; i <= 5; i++) {
			dummyData.add("");
		}

		FakeTileAdapter fakeAdapter = new FakeTileAdapter(getActivity(),
				dummyData, fakeChatListView);

		fakeChatListView.setAdapter(fakeAdapter);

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
	 * Builds a JSON body and signs it as a JWT with JWTHelper.sharedKey plus the device id. It
	 * sends the JWT as the mobileData query parameter of a GET to SHOW_ME_STREAM, with a page size
	 * of count. The result arrives later on Volley's listeners.
	 */
	private void getActiveQuestions(int count, Activity activity)
			throws JSONException {

		NotificationsUtils.showProgress(activity, true, progress);

		String url = Constants.SHOW_ME_STREAM;

		String deviceId = DateAndPrefsUtils.getStringDataFromPrefs(activity,
				"deviceId");

		String token = GeneralUtils.getToken(activity);

		org.json.JSONObject body = new org.json.JSONObject();
		body.put("token", token);
		body.put("deviceId", deviceId);
		body.put("communityId", loggedUser.getDefaultCommunityId());

		// Status's to be included
		body.put("statuses", "40,20");
		body.put("pageSize", count);
		body.put("postTypes", "Q");
		body.put("appId", appId);
		// The current time in milliseconds goes into each body, so every signed message is built
		// fresh.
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

						// Stays true unless a non-empty list is shown. A null response, a missing
						// or null data field, or an empty array all end in the empty-state text.
						boolean noDataFound = true;

						if (response != null) {

							try {

								String result = RequestHelper
										.parseResponse(response);

								JSONObject obj = new JSONObject(result);

								if (obj.has("data") && !obj.isNull("data")) {

									JSONArray dataArray = obj
											.getJSONArray("data");

									// JSONArray.isNull also returns true for an index with no
									// value, so an empty array such as [] skips parsing here.
									if (!dataArray.isNull(0)) {

										Gson gson = new Gson();
										Type listType = new TypeToken<List<Question>>() {
										}.getType();

										questions = gson.fromJson(
												dataArray.toString(), listType);

										if (questions != null
												&& !questions.isEmpty()) {

											showItems(questions);

											loadingImg.setVisibility(View.GONE);

											noDataFound = false;

										}

									}

									// Runs whenever data is present, even if it is empty, so the
									// placeholders give way to either the list or the empty panel.
									fakeChatListView.setVisibility(View.GONE);

									mSwipeRefreshHintLayout
											.setVisibility(View.VISIBLE);

								}
							} catch (JSONException e) {

								noData(
										getActivity()
												.getResources()
												.getString(
														R.string.no_data_title_error),
										getActivity()
												.getResources()
												.getString(
														R.string.no_data_subtitle_error));
							}

						}

						if (noDataFound) {
							noData(getActivity().getResources().getString(
									R.string.no_data_title), getActivity()
									.getResources().getString(
											R.string.no_data_myquestions_subtitle));
						}

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {

						if (getActivity() == null) return;
						noData(getActivity().getResources().getString(
								R.string.no_data_title_error), getActivity()
								.getResources().getString(
										R.string.no_data_subtitle_error));

					}
				});

		// Waits up to 20 seconds and makes no retries, so a timeout goes straight to
		// onErrorResponse.
		jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
				20000,
				0,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

		RequestManager.getRequestQueue().add(jsObjRequest);

	}

	/**
	 * Hides the progress and the list, shows the empty panel, and writes only the subtitle text
	 * into loadingSubtitleTxt.
	 */
	private void noData(String title, String subtitle) {

		NotificationsUtils.showProgress(getActivity(), false, progress);

		noDataPanel.setVisibility(View.VISIBLE);

		openQListView.setVisibility(View.GONE);

		TextView subtitleLabel = (TextView) noDataPanel
				.findViewById(R.id.loadingSubtitleTxt);

		subtitleLabel.setText(subtitle);

	}

	/**
	 * Builds a new adapter for each non-empty result, so a refresh replaces the list instead of
	 * merging into it.
	 */
	private void showItems(List<Question> items) {

		NotificationsUtils.showProgress(getActivity(), false, progress);

		noDataPanel.setVisibility(View.GONE);

		mSwipeRefreshLayout.setVisibility(View.VISIBLE);

		if (!items.isEmpty() && getActivity() != null) {

			adapter = new ActiveOpenQuestionAdapter(getActivity(), items);

			openQListView.setAdapter(adapter);

			openQListView.setVisibility(View.VISIBLE);

			openQListView.invalidateViews();

			openQListView.setRecyclerListener(new AbsListView.RecyclerListener() {
				@Override
				public void onMovedToScrapHeap(View view) {

				}
			});

		}

		else {

			openQListView.setVisibility(View.GONE);

		}
	}

	/**
	 * Raises count by 30 (50 to 80 the first time) and requests the whole list again.
	 * onPostExecute runs as soon as the request is queued, before the answer arrives. With count
	 * 80 and 75 assigned questions, setCanLoadMore(false) turns further loading off.
	 */
	@Override
	public void onLoadMore() {

		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {

				count = count + 30;

				try {

					getActiveQuestions(count, getActivity());

				} catch (JSONException e) {
					e.printStackTrace();
				}

				return null;

			}

			@Override
			protected void onPostExecute(Void result) {

				adapter.notifyDataSetChanged();

				openQListView.setCanLoadMore(count < totalActiveQuestions);

				openQListView.onLoadMoreComplete();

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
	 * After a one-second delay, stops the spinner and fetches again with count raised by 20, for
	 * example from 50 to 70.
	 */
	@Override
	public void onRefresh() {

		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {

				mSwipeRefreshLayout.setRefreshing(false);

				try {

					count = count + 20;

					getActiveQuestions(count, getActivity());

				} catch (JSONException e) {
					e.printStackTrace();

				}

			}

		}, 1000);

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		// Clears every item already in the menu, so this screen shows no options.
		menu.clear();
		super.onCreateOptionsMenu(menu, inflater);

	}

	@Override
	public void onDestroyView() {

		super.onDestroyView();

		EventBus.getDefault().unregister(this);

	}

	/**
	 * Acts only when the event has a conversation id and an author and a list is loaded. The loop
	 * keeps the last question whose conversation id matches. The UI work is posted with
	 * runOnUiThread.
	 */
	public void onEvent(final ReplyingChatEvent event) {

		if (event.getConversationId() != null && event.getAuthor() != null
				&& questions != null && !questions.isEmpty()) {

			replying = true;

			Question found = null;

			// Find the question thats being replied, and its position in
			// listview.
			for (Question question : questions) {

				if (question.getConversationId().equals(
						event.getConversationId())) {
					found = question;
				}

			}

			final int index = questions.indexOf(found);

			if (found != null) {
				if (index > -1) {

					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {

							// The list position is turned into a child index of the visible rows.
							// For example, index 7 with first visible 5 gives child 2; an
							// off-screen row gives null, so nothing is shown.
							View temp = openQListView.getChildAt(index - openQListView.getFirstVisiblePosition());

							if (temp != null) {

								cardReplyingTxt = (TextView) temp
										.findViewById(R.id.replyingTxt);

								if (cardReplyingTxt != null) {

									cardReplyingTxt.setVisibility(View.VISIBLE);

									// The text is the author's alias (or an empty string when it
									// is null), a space, and the replying string.
									cardReplyingTxt.setText((event.getAuthor()
											.getAlias() != null ? event
											.getAuthor().getAlias() : "")
											+ " "
											+ getActivity().getResources()
													.getString(
															R.string.replying));

									cardReplyingTxt.setTextColor(getActivity()
											.getResources().getColor(
													R.color.green));

									if (replying) {
										// A 5.2-second timer whose ticks do nothing. onFinish
										// clears the label and makes it INVISIBLE, so the row
										// keeps its layout space.
										CountDownTimer myCountDown = new CountDownTimer(
												5200, 1000) {

											@Override
											public void onTick(
													long millisUntilFinished) {

											}

											@Override
											public void onFinish() {

												replying = false;

												if (cardReplyingTxt != null) {
													cardReplyingTxt.setText("");
													cardReplyingTxt
															.setVisibility(View.INVISIBLE);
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
}
