/*
 * Shows the user's questions. `onCreateView` puts a ViewPagerMyQuestionsRootFragment into
 * `root_frame`, giving tabs for MyActiveQuestionsFragment and MyClosedFragment. `onDestroyView`
 * removes whatever `root_frame` then holds. The add menu item opens CreateQuestionActivity for the
 * `appId` argument, or shows an error when there is no positive one. The static `currentlyRunning`
 * flag is set on start and resume and cleared on stop.
 */
package com.bravazo.mod.questions;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.bravazo.mod.CreateQuestionActivity;
import com.bravazo.mod.R;
import com.bravazo.mod.adapter.FragmentTabsAdapter;
import com.bravazo.mod.utils.NotificationsUtils;

/**
 * Hosts the tabs of the user's active and closed questions in root_frame and owns the add menu
 * item.
 */
public class MyQuestionsTabActivity extends Fragment {

    /**
     * Static, so it is shared by all instances. True from onStart or onResume until onStop.
     */
    public static boolean currentlyRunning = false;
    /**
     * Taken from the arguments; it stays 0 when there are none, which the add item treats as no
     * app.
     */
    private int appId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.myquestions_tab_layout, container, false);

        if (getArguments() != null) {
            appId = getArguments().getInt("appId");
        }

        // Rows open their chat by replacing root_frame through the same fragment manager.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.root_frame, new ViewPagerMyQuestionsRootFragment());
        // `commit` runs later, so `root_frame`, which sits inside the view returned below, is
        // filled after this method returns.
        transaction.commit();

        ActionBar mActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (mActionBar != null) {
            // Clears any subtitle so only the title shows.
            mActionBar.setSubtitle("");
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // root_frame is in this view, but what it holds is in the activity's manager: it goes with the view.
        Fragment child = getFragmentManager().findFragmentById(R.id.root_frame);
        if (child != null) {
            // `commitAllowingStateLoss` lets the removal go through even after the state has been
            // saved, where `commit` would throw IllegalStateException.
            getFragmentManager().beginTransaction().remove(child).commitAllowingStateLoss();
        }
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set here and in `onResume`. Because the flag is static, any instance reaching `onStop`
        // clears it for all instances.
        currentlyRunning = true;
    }

    @Override
    public void onStop() {
        currentlyRunning = false;
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        currentlyRunning = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, `onCreateOptionsMenu` and `onOptionsItemSelected` are not called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops items put in by others, so only this fragment's add item shows.
        menu.clear();
        inflater.inflate(R.menu.myquestions_menu_add, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_add:
                // Zero or a negative `appId` shows the error notification instead of opening the
                // form.
                if (appId > 0) {
                    Intent intent = new Intent(getActivity(), CreateQuestionActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("appId", appId);
                    intent.putExtras(bundle);
                    ActivityCompat.startActivity(getActivity(), intent, null);
                } else {
                    NotificationsUtils.createInnerAppNotification(getActivity(), getActivity().getResources().getString(R.string.err_creating_question));
                }
                break;
            default:
                break;
        }
        // Fragment's default returns false, so the item is still reported as unhandled after the
        // add action.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tabs of MyActiveQuestionsFragment and MyClosedFragment.
     */
    public static class ViewPagerMyQuestionsRootFragment extends Fragment {

        public ViewPagerMyQuestionsRootFragment() { }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.viewpager_root, container, false);

            String[] titles = {getString(R.string.tab_active), getString(R.string.tab_closed)};
            // The child fragment manager holds the tab pages because they are nested inside this
            // fragment.
            FragmentTabsAdapter.setUp(rootView, getChildFragmentManager(), titles,
                    new MyActiveQuestionsFragment(), new MyClosedFragment());

            return rootView;
        }
    }
}
