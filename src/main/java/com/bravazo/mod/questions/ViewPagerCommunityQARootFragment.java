/*
 * Builds two tabs with FragmentTabsAdapter. One is a ModeratedCoreQAFragment given the `qaIds`
 * list from this fragment's arguments; the other is an AllAppsCoreQAFragment.
 */
package com.bravazo.mod.questions;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravazo.mod.R;
import com.bravazo.mod.adapter.FragmentTabsAdapter;

/**
 * Tabs of the moderated community questions (given by the `qaIds` argument) and of all apps'
 * questions, put into root_frame by CoreQATabActivity.
 */
public class ViewPagerCommunityQARootFragment extends Fragment {

    public ViewPagerCommunityQARootFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.viewpager_root, container, false);

        ModeratedCoreQAFragment moderatedFragment = new ModeratedCoreQAFragment();
        // A fresh Bundle is always set, so the moderated fragment has non-null arguments. When no
        // arguments or no `qaIds` were given, its `getIntegerArrayList("qaIds")` returns null.
        Bundle bundle = new Bundle();
        if (getArguments() != null) {
            bundle.putIntegerArrayList("qaIds", getArguments().getIntegerArrayList("qaIds"));
        }
        moderatedFragment.setArguments(bundle);

        String[] titles = {getString(R.string.tab_moderated), getString(R.string.tab_all_apps)};
        // Uses the child fragment manager because the tabs are nested in this fragment.
        FragmentTabsAdapter.setUp(rootView, getChildFragmentManager(), titles,
                moderatedFragment, new AllAppsCoreQAFragment());

        return rootView;
    }
}
