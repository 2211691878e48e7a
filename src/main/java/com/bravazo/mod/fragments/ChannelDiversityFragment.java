/*
 * Lists the logged user's channels by kind under tabs and starts channel creation. `onCreateView`
 * loads the logged user, falling back to an empty User, and loads all apps once. It adds one tab
 * per entry of `channel_kinds` and shows kind 0. Each tab selection calls `showChannels` with the
 * tab position. That method picks a DatabaseHelper query and sets a new ChannelDiversityAdapter.
 * The create button passes the user's default community and account to
 * `NotificationsUtils.createNewChannel`.
 */
package com.bravazo.mod.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.bravazo.mod.R;
import com.bravazo.mod.adapter.ChannelDiversityAdapter;
import com.bravazo.mod.main.storage.DatabaseHelper;
import com.bravazo.mod.rest.domain.App;
import com.bravazo.mod.rest.domain.User;
import com.bravazo.mod.utils.NotificationsUtils;

import java.util.List;

/**
 * Browses the community's channels by kind (the tab position is ChannelDiversityAdapter's type)
 * and creates new ones.
 */
public class ChannelDiversityFragment extends Fragment {

    private ListView channelList;
    /**
     * Loaded once per view creation and passed to every query, so switching tabs does not reload
     * it.
     */
    private List<App> allApps;
    /**
     * Non-null once `onCreateView` has run, which `showChannels` and the create button rely on.
     */
    private User loggedUser;

    public ChannelDiversityFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.channel_diversity, container, false);

        loggedUser = DatabaseHelper.getLoggedUser(getActivity());
        if (loggedUser == null) {
            // The fallback keeps the getters below from dereferencing null; the ids are whatever a
            // new User holds.
            loggedUser = new User();
        }
        allApps = DatabaseHelper.getApps(getActivity());

        ActionBar mActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (mActionBar != null) {
            mActionBar.setTitle(getString(R.string.chat_channels_label));
            mActionBar.setSubtitle("");
        }

        channelList = (ListView) rootView.findViewById(R.id.channelList);
        // The list shows this empty view when the adapter has no rows.
        channelList.setEmptyView(rootView.findViewById(R.id.emptyTxt));

        TabLayout tabs = (TabLayout) rootView.findViewById(R.id.channelTabs);
        // Tab positions follow the array order, and `showChannels` maps them as 0 belongs to, 1
        // can join, 2 archived, 3 archived with no right to open, 4 private and not archived. The
        // array order must match.
        for (String kind : getResources().getStringArray(R.array.channel_kinds)) {
            tabs.addTab(tabs.newTab().setText(kind));
        }
        // The listener is added only after the tabs, so selecting the first tab while adding them
        // triggers no load. The first list is shown by the explicit call below.
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showChannels(tab.getPosition());
            }

            // Unselecting and reselecting a tab do not reload the list.
            @Override
            public void onTabUnselected(TabLayout.Tab tab) { }

            @Override
            public void onTabReselected(TabLayout.Tab tab) { }
        });
        showChannels(0);

        rootView.findViewById(R.id.createChannelBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The channel is created in the user's default community under the user's account.
                NotificationsUtils.createNewChannel(getActivity(), loggedUser.getDefaultCommunityId(),
                        loggedUser.getAccountId(), loggedUser.getDefaultCommunityShortName());
            }
        });

        return rootView;
    }

    private void showChannels(int type) {
        int userId = loggedUser.getAccountId();
        SparseArray<App> channels;
        // Position 0, and any position outside 1–4, falls to the default: the channels the user
        // belongs to.
        switch (type) {
            case 1:
                channels = DatabaseHelper.getChannelsUserCanJoin(getActivity(), userId, allApps);
                break;
            case 2:
                channels = DatabaseHelper.getArchivedChannels(getActivity(), userId, allApps);
                break;
            case 3:
                channels = DatabaseHelper.getNoRightToOpenArchivedChannels(getActivity(), userId, allApps);
                break;
            case 4:
                channels = DatabaseHelper.getPrivateAndNonArchivedChannels(getActivity(), userId, allApps);
                break;
            default:
                channels = DatabaseHelper.getChannelsUserBelongsTo(getActivity(), userId, allApps);
                break;
        }
        // A new adapter is built on each switch. It gets the kind and the default community id as
        // a string.
        channelList.setAdapter(new ChannelDiversityAdapter(getActivity(), channels, type,
                String.valueOf(loggedUser.getDefaultCommunityId())));
    }
}
