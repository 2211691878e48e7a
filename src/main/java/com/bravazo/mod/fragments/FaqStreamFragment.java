/*
 * Shows a community's FAQ list in a RecyclerView, with paging on scroll, search by question text
 * and swipe-to-dismiss. onCreateView registers with EventBus, wires the list and starts the first
 * load when a network is available, and otherwise shows the no-data panel. Each load is an
 * asynchronous Volley GET whose JSON payload travels as a JWT. The response listener replaces the
 * whole list, builds a new adapter and touch helper, and sets canLoadMore again. The list,
 * adapter, RecyclerView, user and activity sit in static fields, shared with the nested ListFilter
 * and with every instance of the fragment.
 */
package com.bravazo.mod.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.design.widget.Snackbar;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.beardedhen.androidbootstrap.BootstrapButton;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bravazo.mod.R;
import com.bravazo.mod.rest.Constants;
import com.bravazo.mod.adapter.FaqAdapter;
import com.bravazo.mod.customviews.SimpleItemTouchHelperCallback;
import com.bravazo.mod.customviews.SwipeableRecyclerViewTouchListener;
import com.bravazo.mod.logutils.LogUtils;
import com.bravazo.mod.main.events.RefreshListEvent;
import com.bravazo.mod.main.storage.DatabaseHelper;
import com.bravazo.mod.network.JWTHelper;
import com.bravazo.mod.network.RequestManager;
import com.bravazo.mod.rest.FaqOperations;
import com.bravazo.mod.rest.RequestHelper;
import com.bravazo.mod.rest.domain.ContactApp;
import com.bravazo.mod.rest.domain.Faq;
import com.bravazo.mod.rest.domain.User;
import com.bravazo.mod.utils.DateAndPrefsUtils;
import com.bravazo.mod.utils.GeneralUtils;
import com.bravazo.mod.utils.NetworkUtils;
import com.bravazo.mod.utils.NotificationsUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class FaqStreamFragment extends Fragment implements View.OnClickListener, SearchView.OnQueryTextListener {

    /**
     * True from onStart to onStop; public and static so it can be read without holding the
     * fragment.
     */
    public static boolean currentlyRunning = false;
    private LinearLayoutManager layoutManager;
    private static RecyclerView faqRecyclerView = null;
    private ItemTouchHelper mItemTouchHelper;
    private View rootView;
    private LinearLayout noDataPanel;
    private android.support.v7.app.ActionBar mActionBar;
    /**
     * Gate for scroll paging: the scroll listener clears it before a load, and each response sets
     * it from the server total.
     */
    private boolean canLoadMore = true;
    private ProgressBar mLoadingView;
    private ImageView loadingImg;
    /**
     * Scroll metrics are fields because the anonymous scroll listener writes them on every scroll
     * event.
     */
    private int visibleItemCount;
    private int pastVisiblesItems;
    /**
     * The "total" value of the latest response, compared with the page size that was requested.
     */
    private int totalCount;
    /**
     * Page size for the next request. It starts at 80 and grows by 20 each time a request is
     * built, so requests ask for 80, 100, 120 rows from the start of the list and each response
     * replaces the list rather than extending it.
     */
    private int count = 80;
    /**
     * Static so that the nested static ListFilter can read and replace it.
     */
    private static List<Faq> faqs;
    private static FaqAdapter adapter;
    private static User loggedUser;
    private FaqOperations operations;
    /**
     * Kept statically because onQueryTextChange builds adapters with it.
     */
    private static Activity context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Paired with the unregister in onDestroyView, so events reach this fragment only while
        // its view exists.
        EventBus.getDefault().register(this);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setHasOptionsMenu(true);
        context = getActivity();
        rootView = inflater.inflate(R.layout.general_faq, container, false);
        // Read before any request, because getFaqStream needs its default community id and the
        // adapters need its account id.
        loggedUser = DatabaseHelper.getLoggedUser(getActivity());
        // Without a network none of the list views are set up here, and noData shows the panel
        // with its offline snackbar.
        if (NetworkUtils.isNetworkAvailable(getActivity())) {

            initToolbar();
            faqRecyclerView = (RecyclerView) rootView.findViewById(R.id.faqRecyclerView);
            layoutManager = new LinearLayoutManager(getActivity());
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            faqRecyclerView.setLayoutManager(layoutManager);
            mLoadingView = (ProgressBar) rootView.findViewById(R.id.loading_view);
            loadingImg = (ImageView) rootView.findViewById(R.id.loadingImg);
            loadFaqs();
            faqRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    // Rows on screen plus the first visible position gives the index just past the
                    // last visible row. Example: 8 rows shown from position 72 gives 80, equal to
                    // 80 items, so a load fires.
                    visibleItemCount = layoutManager.getChildCount();
                    pastVisiblesItems = layoutManager.findFirstVisibleItemPosition();

                    if (canLoadMore) {
                        // Loads more once the last loaded row is visible, once: paging stays off
                        // until the response turns it on again, while the server total is not reached.
                        if ((visibleItemCount + pastVisiblesItems) >= layoutManager.getItemCount()) {
                            canLoadMore = false;
                            loadFaqs();
                        }
                    }
                }
            });
        } else {
            noData();
        }

        return rootView;
    }

    private void loadFaqs() {

        try {
            // The progress indicator stays up until the response, error or noData hides it.
            NotificationsUtils.showProgress(getActivity(), true, mLoadingView);
            // The request is asynchronous, so this assigns whatever list faqs holds right now, and
            // the listener replaces it later.
            faqs = getFaqStream();
        } catch (Exception e) {
            LogUtils.log("FAQ loading community stream exception: " + e.getMessage());
            // noData looks up noDataPanel, the view errorConnectingToServer anchors its snackbar to.
            noData();
            errorConnectingToServer();
        }
    }

    /**
     * The cast needs the host to be an AppCompatActivity; the title, empty subtitle, up arrow and
     * transparent icon apply only when it has a support action bar.
     */
    private void initToolbar() {
        mActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        if (mActionBar != null) {
            mActionBar.setTitle(getActivity().getResources().getString(R.string.faq));
            mActionBar.setSubtitle("");
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setIcon(android.R.color.transparent);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Clears items left by the host or other fragments so only the FAQ search menu and its
        // create item show.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.faq_search, menu);
        MenuItem item = menu.findItem(R.id.action_search);
        if (item != null) {
            SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
            searchView.setOnQueryTextListener(this);
        }

        ContactApp contactApp = DatabaseHelper.getContactApp(getActivity());
        // The create item is shown only to users that hasRights accepts for the stored contact
        // app.
        if (hasRights(contactApp)) {

            menu.findItem(R.id.action_create_faq).setVisible(true);

        } else {
            menu.findItem(R.id.action_create_faq).setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;
        int id = item.getItemId();

        switch (id) {

            case R.id.action_search:
                // No adapter before the first list arrives.
                if (adapter != null)
                    adapter.getFilter();
                break;
            case R.id.action_create_faq:
                // Creation works on the logged user's default community, the same one the stream
                // is loaded from.
                FaqOperations operations = new FaqOperations(getActivity(), loggedUser.getDefaultCommunityId());
                operations.createNewCommunityFaq();
                break;
            default:
                // Other items, such as the up arrow, go to the default handling.
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Builds the signed request and queues it, then returns at once; the returned list is the one
     * held before this request answers. Volley delivers the response on the main thread, where it
     * replaces faqs and the adapter.
     */
    public List<Faq> getFaqStream() {
        String url = Constants.FAQ_STREAM;
        String deviceId = DateAndPrefsUtils.getStringDataFromPrefs(getActivity(), "deviceId");
        String token = GeneralUtils.getToken(getActivity());
        JSONObject data;
        try {
            data = new JSONObject();
            data.put("communityId", loggedUser.getDefaultCommunityId());
            data.put("deviceId", deviceId);
            data.put("token", token);
            // With ascending ids and a growing page size, every response starts again from the
            // first FAQ.
            data.put("sort", "idAsc");
            data.put("pageSize", count);
            // Milliseconds since the epoch, so no two payloads from one device are the same.
            data.put("timestamp", new Date().getTime());

            // The request payload is sent as a JWT signed with the shared key plus the device id
            String sharedSecurityKey = JWTHelper.sharedKey + deviceId;
            String jwtmsg = JWTHelper.generateJWTString(sharedSecurityKey, data.toString().trim());
            // The device id goes in the clear query as well as in the signing key, so the server
            // can rebuild the key.
            url += "?deviceId=" + deviceId + "&mobileData=" + jwtmsg.trim();
            // The page size sent is count before this increment, so the response compares the
            // server total with count - 20. Example: the first request asks for 80 and count
            // becomes 100; with a total of 90, 80 < 90 so paging goes on.
            count += 20;

            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url.trim(), null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                try {
                                    NotificationsUtils.showProgress(getActivity(), false, mLoadingView);
                                    String responseJSONString = RequestHelper.parseResponse(response);
                                    JSONObject respJson = new JSONObject(responseJSONString);
                                    // A missing "total" throws JSONException, which the catch
                                    // below turns into the no-data panel.
                                    totalCount = respJson.getInt("total");

                                    // Example: the second request asked for 100 and count is now
                                    // 120; with a total of 100, 100 < 100 is false and paging
                                    // stops.
                                    canLoadMore = count - 20 < totalCount;
                                    // A response without data, or with null data, leaves the list
                                    // as it is; only the progress indicator is hidden.
                                    if (respJson.has("data") &&
                                            !respJson.isNull("data")) {
                                        Gson gsn = new Gson();
                                        TypeToken<List<Faq>> token = new TypeToken<List<Faq>>() {
                                        };
                                        faqs = gsn.fromJson(respJson.getJSONArray("data").
                                                toString(), token.getType());

                                        if (faqs != null && !faqs.isEmpty()) {

                                            // One swipe listener serves the list for every response.
                                            if (mItemTouchHelper == null)
                                                addListener();
                                            // Each response gets a new adapter over the new list
                                            // rather than an update of the old one.
                                            adapter = new FaqAdapter(faqs, getActivity(), loggedUser.getAccountId());
                                            if (adapter != null && getActivity() != null) {
                                                faqRecyclerView.setAdapter(adapter);
                                                // The callback wraps this adapter, so the helper
                                                // must be rebuilt whenever the adapter is replaced.
                                                ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(adapter);
                                                // The helper of the previous adapter leaves the list.
                                                if (mItemTouchHelper != null)
                                                    mItemTouchHelper.attachToRecyclerView(null);
                                                mItemTouchHelper = new ItemTouchHelper(callback);
                                                mItemTouchHelper.attachToRecyclerView(faqRecyclerView);
                                            }
                                            loadingImg.setVisibility(View.GONE);
                                            // The list comes back after an error or an empty answer.
                                            faqRecyclerView.setVisibility(View.VISIBLE);
                                            if (noDataPanel != null)
                                                noDataPanel.setVisibility(View.GONE);
                                        } else {
                                            noData();
                                        }
                                    }
                                } catch (JSONException e) {
                                    noData();
                                }

                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network and HTTP failures both land here, and the panel and snackbar are
                    // shown.
                    LogUtils.log("Error loading community faq stream " + error);
                    noData();
                    errorConnectingToServer();
                }
            });
            RequestManager.getRequestQueue().add(jsObjRequest);
        } catch (JSONException e) {
            LogUtils.log("Error: " + e.getMessage());
            NotificationsUtils.showProgress(getActivity(), false, mLoadingView);
        }

        return faqs;
    }

    /**
     * Needs noDataPanel already set by noData, because the snackbar anchors to it.
     */
    private void errorConnectingToServer() {
        NotificationsUtils.showProgress(getActivity(), false, mLoadingView);
        Snackbar mSnack = Snackbar.make(noDataPanel, "Error connecting to the server. No results returned.", Snackbar.LENGTH_SHORT);
        TextView tv = (TextView) mSnack.getView().findViewById(R.id.snackbar_text);
        tv.setTextColor(Color.GRAY);
        mSnack.show();
    }

    /**
     * Hides the list and shows the panel, looking the panel up again on every call so it can serve
     * as the snackbar anchor.
     */
    private void noData() {
        NotificationsUtils.showProgress(getActivity(), false, mLoadingView);
        noDataPanel = (LinearLayout) rootView.findViewById(R.id.noDataPanel);
        if (faqRecyclerView != null) {
            faqRecyclerView.setVisibility(View.GONE);
        }
        noDataPanel.setVisibility(View.VISIBLE);
        BootstrapButton chatBtn = (BootstrapButton) noDataPanel.findViewById(R.id.loadingChatBtn);
        // The retry button is wired only if a network is present when the panel appears; otherwise
        // a snackbar reports the missing network.
        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            chatBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    loadFaqs();
                }
            });
        } else {
            Snackbar.make(noDataPanel, getActivity().getResources().getString(R.string.no_network),
                    Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Adds one swipe listener to the list: a swipe in either direction removes the rows from faqs
     * and tells the adapter.
     */
    private void addListener() {

        if (getActivity() != null) {
            // Each dismissal gives a 20 ms vibration.
            final Vibrator mVibrator = (Vibrator) getActivity().getSystemService(getActivity().VIBRATOR_SERVICE);
            SwipeableRecyclerViewTouchListener swipeTouchListener =
                    new SwipeableRecyclerViewTouchListener(faqRecyclerView, new SwipeableRecyclerViewTouchListener.SwipeListener() {

                        @Override
                        public boolean canSwipe(int position) {
                            // Every row can be swiped.
                            return true;
                        }

                        @Override
                        public void onDismissedBySwipeLeft(RecyclerView recyclerView, int[] reverseSortedPositions) {
                            mVibrator.vibrate(20);
                            // Positions come in reverse sorted order, so removing the highest
                            // first keeps the lower indices valid. Example: [5, 2] removes 5, then
                            // 2; in ascending order the second removal would hit a shifted row.
                            for (int position : reverseSortedPositions) {
                                faqs.remove(position);
                                adapter.notifyItemRemoved(position);
                            }
                            // A full rebind after the per-item removals redraws every remaining
                            // row.
                            adapter.notifyDataSetChanged();
                        }

                        @Override
                        public void onDismissedBySwipeRight(RecyclerView recyclerView, int[] reverseSortedPositions) {
                            // Handled exactly like a left swipe.
                            mVibrator.vibrate(20);
                            for (int position : reverseSortedPositions) {
                                faqs.remove(position);
                                adapter.notifyItemRemoved(position);
                            }
                            adapter.notifyDataSetChanged();
                        }
                    });
            faqRecyclerView.addOnItemTouchListener(swipeTouchListener);
        }
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void onStart() {
        super.onStart();
        // Set after the superclass call, so the flag is true only once the fragment has started.
        currentlyRunning = true;
    }

    @Override
    public void onStop() {
        currentlyRunning = false;
        super.onStop();
    }

    /**
     * EventBus calls this method by its name on the thread that posted the event, so the notice is
     * moved to the UI thread. The reload that follows shows no progress indicator and also grows
     * count by 20.
     */
    public void onEvent(RefreshListEvent event) {

        if (event != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    NotificationsUtils.createInnerAppNotification(getActivity(), "New FAQ published");
                }
            });

            getFaqStream();
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to the SearchView's default handling; filtering happens as
        // the text changes.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {

        // Always filters the full faqs list, not the adapter's current contents, so deleting
        // characters widens the results again; an empty query matches every item. Before the
        // first list arrives there is nothing to filter.
        if (faqs == null) {
            return true;
        }
        final List<Faq> filteredModelList = filter(faqs, newText);

        // A new adapter over the matches, built with the static context, replaces the one on the
        // list, and the list scrolls back to the top.
        adapter = new FaqAdapter(filteredModelList, context, loggedUser.getAccountId());
        faqRecyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        faqRecyclerView.scrollToPosition(0);

        return true;
    }

    /**
     * Case-insensitive substring match on the question, lowercased with the default locale. An
     * empty query matches every item, since any string contains "".
     */
    private List<Faq> filter(List<Faq> models, String query) {
        final String lowerCaseQuery = query.toLowerCase();

        String text;

        final List<Faq> filteredModelList = new ArrayList<>();
        for (Faq model : models) {
            text = model.getQuestion().toLowerCase();
            if (text.contains(lowerCaseQuery)) {
                filteredModelList.add(model);
            }
        }
        return filteredModelList;
    }

    /**
     * A Filter over the static faqs list and adapter. Android runs performFiltering on a worker
     * thread and publishResults on the UI thread.
     */
    public static class ListFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            String filterString = constraint != null
                    ? constraint.toString().toLowerCase(Locale.getDefault()) : "";
            FilterResults results = new FilterResults();

            // A null or empty constraint returns the whole list.
            if (constraint != null && constraint.toString().length() > 0) {

                ArrayList<Faq> filterItems = new ArrayList<>();

                synchronized (this) {
                    for (Faq item : faqs) {
                        if (item.getQuestion().toLowerCase(Locale.getDefault()).contains(filterString)) {
                            filterItems.add(item);
                        }
                    }

                    results.count = filterItems.size();
                    results.values = filterItems;
                }
            } else {
                synchronized (this) {
                    results.count = faqs.size();
                    results.values = faqs;
                }
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint,
                                      FilterResults results) {

            // When there are matches, the static faqs is replaced by them, so later filtering
            // starts from the narrowed list. With zero matches faqs is kept and the adapter only
            // redraws.
            try {
                if (results.count == 0) {
                    adapter.notifyDataSetChanged();
                } else {
                    faqs = (List<Faq>) results.values;
                    adapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                // Any exception while publishing is logged and swallowed.
                LogUtils.log("Error publishing results: " + e.getMessage());
            }
        }
    }

    /**
     * An open contact app grants the right to everyone. A closed one grants it only when the
     * logged user's account id equals one of its subscribers, and a null app or a null subscriber
     * array denies it.
     */
    private boolean hasRights(ContactApp contactApp) {

        boolean hasRight = false;

        if (contactApp != null) {

            if (contactApp.getOpen()) {
                hasRight = true;
            } else if (!contactApp.getOpen() && contactApp.getSubscribers() != null) {
                // The loop does not stop at a match; any one match is enough for true.
                for (int i = 0; i < contactApp.getSubscribers().length; i++) {
                    if (loggedUser != null && loggedUser.getAccountId() == contactApp.getSubscribers()[i]) {
                        hasRight = true;
                    }
                }
            }
        }

        return hasRight;
    }
}
