/*
 * Shows an error screen whose title and subtitle depend on connectivity at the time the view is
 * built: a no-data message when online, otherwise a no-network message.
 */
package com.bravazo.mod.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravazo.mod.R;
import com.bravazo.mod.utils.NetworkUtils;

/**
 * Shown in frame_container when data or the network is missing; the drawer's refresh button
 * loads again.
 */
public class ErrorFragment extends Fragment {

    public ErrorFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.error_fragment, container, false);

        // Checked once here, so the text stays as it is while shown until the view is rebuilt.
        boolean online = NetworkUtils.isNetworkAvailable(getActivity());
        ((TextView) rootView.findViewById(R.id.errorTitleTxt))
                .setText(online ? R.string.no_data_title_error : R.string.no_network);
        ((TextView) rootView.findViewById(R.id.errorSubtitleTxt))
                .setText(online ? R.string.err_trying_to_init : R.string.no_connection_info);

        return rootView;
    }
}
