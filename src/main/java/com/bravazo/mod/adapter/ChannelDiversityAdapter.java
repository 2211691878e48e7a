/*
 * Shows channels held in a SparseArray, with every row's button styled by the single type given at
 * construction (0 chat, 1 join, 2 re-open, 3 archived, 4 private). Each row shows the name, the
 * member count, and either the last activity date or, for private channels, the creator. Tapping
 * the button marks the channel active in the local database, opens MainActivity with the channel's
 * data and finishes the current activity. ViewHolder.get caches each row's child views in a
 * SparseArray stored in the view's tag.
 */
package com.bravazo.mod.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.Html;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.bravazo.mod.MainActivity;
import com.bravazo.mod.R;
import com.bravazo.mod.main.storage.DatabaseHelper;
import com.bravazo.mod.rest.domain.App;
import com.bravazo.mod.rest.domain.Moderator;
import com.bravazo.mod.utils.DateAndPrefsUtils;

public class ChannelDiversityAdapter extends BaseAdapter {

	private final LayoutInflater mInflater;
	/**
	 * SparseArray keeps its keys sorted, so position n is the n-th smallest key and getItemId
	 * returns that key.
	 */
	private SparseArray<App> mData;
	private Activity context;
	/**
	 * Fixed for the adapter's lifetime, so all rows get the same button label and style.
	 */
	private int type = 0;
	private String communityId;

	public ChannelDiversityAdapter(Activity context, SparseArray<App> data, int type, String communityId) {
		mInflater = LayoutInflater.from(context);
		this.context = context;
		this.type = type;
		this.communityId = communityId;
		setData(data);
	}

	/**
	 * Only swaps the reference; it does not call notifyDataSetChanged itself.
	 */
	public void setData(SparseArray<App> data) {
		mData = data;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public App getItem(int position) {
		return mData.valueAt(position);
	}

	@Override
	public long getItemId(int position) {
		return mData.keyAt(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.channel_diversity_row, parent, false);
		}
		
		TextView nameView = ViewHolder.get(convertView, R.id.nameTxt);
		TextView subscribersTxt = ViewHolder.get(convertView, R.id.subscribersTxt);
		TextView detailsTxt = ViewHolder.get(convertView, R.id.detailsTxt);
		Button actionBtn = ViewHolder.get(convertView, R.id.actionBtn);
		
		App app = getItem(position);
		if (app != null) {
			int[] subscribers = app.getSubscribers();
			long lastRead = app.getLastRead();
			// Falls back to the short name when the channel has no name.
			nameView.setText(app.getName() != null ? app.getName() : app.getShortName());
			
			setChannelSubscribers(lastRead, subscribers, subscribersTxt, detailsTxt);
			// Runs after setChannelSubscribers, so for type 4 the creator line replaces the date
			// text; detailsTxt stays hidden when lastRead is 0.
			setButtonText(actionBtn, type, app.getModerators(), detailsTxt);
			addListeners(actionBtn, app);
		}
		
		return convertView;
	}

	private void setChannelSubscribers(long lastRead, int[] subscribers, TextView subscribersTxt, TextView detailsTxt) {
		int nrOfMembers = subscribers.length;
		
		// Only counts above 1 use the plural string: 2 gives the plural, while 0 and 1 give the
		// singular.
		subscribersTxt.setText(nrOfMembers + (nrOfMembers > 1 ? " " + context.getResources().getString(R.string.members_title) : " " + context.getResources().getString(R.string.member_title)));
		
		if (lastRead > 0) {
			detailsTxt.setVisibility(View.VISIBLE);
			detailsTxt.setText(context.getResources().getString(R.string.last_activity_at) + " " + DateAndPrefsUtils.getOnlyDate(lastRead));
		} else {
			detailsTxt.setVisibility(View.GONE);
		}
	}

	private void addListeners(Button actionBtn, final App app) {
		actionBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Marks the channel active locally before MainActivity is started.
				DatabaseHelper.setChannelAsActive(app.getId(), context);
				Intent intent = new Intent(context, MainActivity.class);
    			Bundle appBundle = new Bundle();
    			appBundle.putInt("externalGroupId", app.getId());
    			appBundle.putIntArray("subscriberNr", app.getSubscribers());
    			appBundle.putBoolean("amISubscribed", app.getSubscribed());
    			appBundle.putString("externalGroupName", app.getName());
    			appBundle.putString("shortName", app.getShortName());
    			appBundle.putInt("externalType", 2);
    			appBundle.putBoolean("active", app.getActive());
    			appBundle.putString("communityId", communityId);
    			intent.putExtras(appBundle);
                ActivityCompat.startActivity(context, intent, null);
    			context.finish();
			}
		});
	}
	
	private void setButtonText(Button actionBtn, int type, int[] appModerators, TextView detailsTxt) {
		// Type values outside 0 to 4 leave the button's text and style untouched.
		switch (type) {
		case 0:
			actionBtn.setText("Chat");
			break;
		case 1:
			actionBtn.setText("Join");
			actionBtn.setBackgroundColor(context.getResources().getColor(R.color.green_500));
			break;
		case 2:
			actionBtn.setText("Re-open");
			break;
		case 3:
			actionBtn.setText("Archived");
			actionBtn.setBackgroundColor(context.getResources().getColor(android.R.color.darker_gray));
			actionBtn.setEnabled(false);
			break;
		case 4:
			actionBtn.setText("Private");
			actionBtn.setBackgroundColor(context.getResources().getColor(R.color.amber_500));
			actionBtn.setEnabled(false);
			if (appModerators.length > 0) {
				// The first moderator is shown as the creator; if that id is not in the local
				// database, detailsTxt keeps its earlier text.
				int admin = appModerators[0];
				Moderator adminMod = DatabaseHelper.findModeratorById(context, admin);
				if (adminMod != null) {
					StringBuffer bufferText = new StringBuffer();
					bufferText.append("<cite>");
					bufferText.append("Created by ");
					bufferText.append(adminMod.getShortName());
					bufferText.append("</cite>");
					detailsTxt.setText(Html.fromHtml(bufferText.toString()));
				}
			}
			break;
		}
	}

	/**
	 * Caches child views by id in a SparseArray stored as the row's tag. The first lookup of an id
	 * calls findViewById and later lookups reuse that result, so nothing else may use these rows'
	 * tags.
	 */
	static class ViewHolder {
		@SuppressWarnings("unchecked")
		static <T extends View> T get(View view, int id) {
			SparseArray<View> viewHolder = (SparseArray<View>) view.getTag();
			if (viewHolder == null) {
				viewHolder = new SparseArray<View>();
				view.setTag(viewHolder);
			}
			View childView = viewHolder.get(id);
			if (childView == null) {
				childView = view.findViewById(id);
				viewHolder.put(id, childView);
			}
			return (T) childView;
		}
	}

}
