/*
 * Fragment for the all-questions screen: on view creation it places a
 * ViewPagerAllQuestionsRootFragment, given the all-questions string as "text", into root_frame and
 * clears the action bar subtitle. It shows an add and a mute menu, both using the appId read from
 * its arguments. A static flag records whether an instance is between start and stop, and the
 * placed child is removed along with the view.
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

public class AllQuestionsTabActivity extends Fragment{

	/**
	 * Static, so it holds the state of whichever instance last started, resumed or stopped.
	 */
	public static boolean currentlyRunning = false;
	/**
	 * Stays 0 when no arguments are given, which makes the add action show an error.
	 */
	private int appId;
	private User loggedUser;



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		
		View rootView = inflater.inflate(R.layout.myquestions_tab_layout, container, false);

		  if (this.getArguments() != null){
			  appId = this.getArguments().getInt("appId");
		  }

		  // Uses the activity's fragment manager, not a child manager, which is why onDestroyView
		  // must remove the child itself.
		  FragmentTransaction transaction = getFragmentManager().beginTransaction();
			ViewPagerAllQuestionsRootFragment aFragment = new ViewPagerAllQuestionsRootFragment();
			Bundle aBundle = new Bundle();
			aBundle.putString("text", getActivity().getResources().getString(R.string.all_questions));
			aFragment.setArguments(aBundle);
			transaction.replace(R.id.root_frame, aFragment);
			transaction.commit();

		  ActionBar mActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		  if(mActionBar != null) {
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


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);

    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {

        // Drops items added earlier by the activity or other fragments, then inflates menu_add.
        menu.clear();
        inflater.inflate(R.menu.menu_add, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_add:

                // Only a positive appId opens the question form; 0 from missing arguments shows an
                // in-app notification instead.
                if (appId > 0) {
                    Intent myIntent = new Intent(getActivity(), CreateQuestionActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("appId", appId);
                    myIntent.putExtras(bundle);
                    ActivityCompat.startActivity(getActivity(), myIntent, null);
                } else {
                    NotificationsUtils.createInnerAppNotification(getActivity(), getActivity().getResources().getString(R.string.err_creating_question));
                }

                break;

            case R.id.action_mute_messenger:
                NotificationsUtils.showMuteDialogOptions(getActivity(), appId, true);
                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }



}
