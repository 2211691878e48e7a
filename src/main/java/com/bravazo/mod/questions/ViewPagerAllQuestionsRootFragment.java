package com.bravazo.mod.questions;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravazo.mod.R;
import com.bravazo.mod.adapter.FragmentTabsAdapter;

/**
 * Tabs of the open and the closed questions, put into root_frame by AllQuestionsTabActivity. A
 * question row replaces this fragment in root_frame with its chat.
 */
public class ViewPagerAllQuestionsRootFragment extends Fragment {

    public ViewPagerAllQuestionsRootFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.viewpager_root, container, false);

        String[] titles = {getString(R.string.tab_open), getString(R.string.tab_closed)};
        FragmentTabsAdapter.setUp(rootView, getChildFragmentManager(), titles,
                new OpenFragment(), new ClosedFragment());

        return rootView;
    }
}
