/*
 * Hosts the community Q&A pager in its own frame and offers an add action that opens question
 * creation. On view creation it reads appId and the qaIds list from its arguments and places a
 * ViewPagerCommunityQARootFragment in root_frame, passing it qaIds and a title text. It also
 * clears the action bar subtitle, and when the view is destroyed it removes that child again. A
 * static flag records whether an instance is between start and stop. The add action opens
 * CreateQuestionActivity only when appId is positive.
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
import com.bravazo.mod.main.storage.DatabaseHelper;
import com.bravazo.mod.rest.domain.User;
import com.bravazo.mod.utils.NotificationsUtils;

import java.util.ArrayList;

public class CoreQATabActivity extends Fragment {

    private int appId;
    private User loggedUser;
    private ArrayList<Integer> qaIds;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.myquestions_tab_layout, container, false);

        // Without arguments, appId stays 0 and qaIds stays null. The null list is still handed to
        // the child, and the add action then shows an error instead of opening the editor.
        if (getArguments() != null) {
            appId = getArguments().getInt("appId");
            qaIds = getArguments().getIntegerArrayList("qaIds");
        }

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        ViewPagerCommunityQARootFragment aFragment = new ViewPagerCommunityQARootFragment();
        Bundle bundle = new Bundle();
        bundle.putString("text", getActivity().getResources().getString(R.string.community_qa));
        bundle.putIntegerArrayList("qaIds",qaIds);
        aFragment.setArguments(bundle);
        transaction.replace(R.id.root_frame, aFragment);
        // commit is asynchronous, so the child is attached only after this method has returned.
        transaction.commit();

        //set subtitle
        ActionBar mActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (mActionBar != null) {
            mActionBar.setSubtitle("");
        }

        loggedUser = DatabaseHelper.getLoggedUser(getActivity());

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // root_frame is in this view, but what it holds is in the activity's manager: it goes with the view.
        Fragment child = getFragmentManager().findFragmentById(R.id.root_frame);
        if (child != null) {
            // commitAllowingStateLoss lets the removal go through even after the activity's state
            // was saved, where commit would throw.
            getFragmentManager().beginTransaction().remove(child).commitAllowingStateLoss();
        }
        super.onDestroyView();
    }
    
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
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

    /**
     * Set true in onStart and again in onResume, and false in onStop. Because it is static, one
     * flag serves every instance, so the latest of these calls from any instance decides its
     * value.
     */
    public static boolean currentlyRunning = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops items the activity or other fragments added, so only this menu's
        // items show.
        menu.clear();
        inflater.inflate(R.menu.myquestions_menu_add, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.action_add:
                // A positive appId is required; 0 means the arguments were missing or had no appId
                // key.
                if(appId > 0) {
                    Intent intent = new Intent(getActivity(), CreateQuestionActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("appId", appId);
                    intent.putExtras(bundle);
                    ActivityCompat.startActivity(getActivity(), intent, null);
                }
                else{
                    NotificationsUtils.createInnerAppNotification(getActivity(), getActivity().getResources().getString(R.string.err_creating_question));
                }
                break;
            default:
                break;
        }
        // Every item, including a handled action_add, is still passed on to the superclass.
        return super.onOptionsItemSelected(item);
    }
}
