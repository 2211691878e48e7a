/*
 * Lists channels in the reverse of the backing list's order, one row per channel with its name,
 * subscriber count and one action button. The button label depends on whether the channel is
 * active, whether the logged-in user subscribes to it, and whether that user moderates it. Tapping
 * the button opens MainActivity with the channel's data and finishes the current activity. Rows
 * are reused through a Holder kept in each view's tag.
 */
package com.bravazo.mod.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.bravazo.mod.MainActivity;
import com.bravazo.mod.R;
import com.bravazo.mod.rest.domain.App;
import com.bravazo.mod.rest.domain.User;
import com.bravazo.mod.utils.GeneralUtils;
import com.bravazo.mod.utils.UtilsMiscellaneous;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class ChannelAdapter extends ArrayAdapter<App> implements Filterable {

	private LayoutInflater mInflater;
	private Activity context;
	private ListView mListView;
	private List<App> channels = new ArrayList<App>();
	/**
	 * Must be non-null whenever rows are bound; its account id picks the button labels and its
	 * default community id goes into the launch bundle.
	 */
	private User loggedUser;

	public ChannelAdapter(Activity context, List<App> channels, ListView mListView, User loggedInUser) {
		super(context, R.layout.channel_item, channels);
		this.context = context;
		this.channels = channels;
		this.mListView = mListView;
		this.loggedUser = loggedInUser;
		this.mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
    public int getViewTypeCount() {
        return 1;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		// Looks up child views once per inflated row; recycled rows reuse the Holder from the tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.channel_item, parent, false);
			holder = new Holder();
			convertView.setTag(holder);
			loadUI(holder, convertView);
		} else {
			holder = (Holder) convertView.getTag();
		}

		// Goes through the reversed getItem below, so the first row shows the last channel in the
		// list.
		final App item = getItem(position);
		if (item != null) {
			holder.nameTxt.setText(item.getName());
			holder.detailsTxt.setText(item.getSubscribers() != null ? item.getSubscribers().length + " subscribers"
					: "0 subscribers");
			
			// A recycled row may carry a disabled button from an inactive channel, so it is
			// re-enabled before the label is chosen.
			holder.actionBtn.setEnabled(true);
			if (item.getActive()) {
				// Active channel: "chat" if the user already subscribes, otherwise "join".
				if(UtilsMiscellaneous.containsSubscriber(item.getSubscribers(),loggedUser.getAccountId())) {
					holder.actionBtn.setText(context.getResources().getString(R.string.chat));
				} else {
					holder.actionBtn.setText(context.getResources().getString(R.string.join));
				}
			} else {
				// Inactive channel: moderators may reopen it; everyone else sees a disabled admin
				// label.
				if(hasRights(item)) {
					holder.actionBtn.setText(context.getResources().getString(R.string.reopen));
				} else {
					holder.actionBtn.setText(context.getResources().getString(R.string.admin));
					holder.actionBtn.setEnabled(false);
				}
			}
			// A new listener is set on each bind so that it captures this row's item, not one from
			// the view's earlier use.
			holder.actionBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, MainActivity.class);
	    			Bundle appBundle = new Bundle();
	    			appBundle.putInt("externalGroupId", item.getId());
	    			appBundle.putIntArray("subscriberNr", item.getSubscribers());
	    			appBundle.putBoolean("amISubscribed", item.getSubscribed());
	    			appBundle.putString("externalGroupName", item.getName());
	    			appBundle.putString("shortName", item.getShortName());
	    			// Uses the same fixed external type value as ChannelDiversityAdapter's launch.
	    			appBundle.putInt("externalType", 2);
	    			appBundle.putBoolean("active", item.getActive());
	    			appBundle.putString("communityId", String.valueOf(loggedUser.getDefaultCommunityId()));
	    			intent.putExtras(appBundle);
	                ActivityCompat.startActivity(context, intent, null);
	    			context.finish();
				}
			});
		}
		return convertView;
	}

	private void loadUI(Holder holder, View convertView) {
		holder.nameTxt = (TextView) convertView.findViewById(R.id.nameTxt);
		holder.detailsTxt = (TextView) convertView.findViewById(R.id.detailsTxt);
		holder.actionBtn = (BootstrapButton) convertView.findViewById(R.id.actionBtn);
		GeneralUtils.overrideFonts(context, holder.nameTxt, false);
	}

	/*
	 * The Class Holder is used to store the UI of a single row (channel_item)
	 */
	static class Holder {
		TextView nameTxt;
		TextView detailsTxt;
		BootstrapButton actionBtn;
	}

	@Override
	public App getItem(int position) {
		// Mirrors positions: with 5 items, position 0 reads index 4 and position 4 reads index 0.
		return super.getItem(super.getCount() - position - 1);
	}

	@Override
	public void sort(Comparator<? super App> comparator) {
		super.sort(comparator);
	}
	
	/**
	 * Returns true only when the app has at least one moderator and the user's account id is among
	 * them; a null app gives false.
	 */
	private boolean hasRights(App app) {
		if(app != null) {
			int[] appOwners = app.getModerators();
			if(appOwners.length > 0 && UtilsMiscellaneous.containsSubscriber(appOwners, loggedUser.getAccountId())) {
				return true;
			}
		}
		return false;
	}
}
