/*
 * Lists community moderators with name, online state, bio and avatar, and filters them by name
 * prefix. feedItems is what the list shows, and originalItems keeps the list given to the
 * constructor. ListFilter builds matches from originalItems on the filter's worker thread, and
 * publishResults swaps feedItems and refreshes the list. Tapping a row starts DisplayUserActivity
 * with the moderator's avatar, id and alias. setAvatar loads a remote image for https avatars and
 * otherwise draws the alias initials.
 */
package com.bravazo.mod.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.bravazo.mod.DisplayUserActivity;
import com.bravazo.mod.R;
import com.bravazo.mod.customviews.CircleImageView;
import com.bravazo.mod.customviews.LetterImageView;
import com.bravazo.mod.logutils.LogUtils;
import com.bravazo.mod.network.ImageCacheManager;
import com.bravazo.mod.rest.domain.Moderator;
import com.bravazo.mod.utils.GeneralUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CommunityMemmbersAdapter extends BaseAdapter implements Filterable
{
	private LayoutInflater mInflater;
	private Activity context;
	/**
	 * The list currently shown. getCount, getItem and getView all read it, and it starts as the
	 * same list object as originalItems.
	 */
	protected List<Moderator> feedItems;
	/**
	 * The full list given to the constructor; the filter always starts from it.
	 */
	private List<Moderator> originalItems;
	Holder holder;
	private ListFilter friendFilter;

	static class Holder 
	{
		TextView authorTxt;
		TextView msgTxt;
		TextView txtBioMsg;
		CircleImageView icon;
		LetterImageView msgPhotoLetterView;
	}
	
	public CommunityMemmbersAdapter(Activity context, List<Moderator> items) 
	{
		this.context = context;
		this.feedItems = items;
		this.originalItems = items;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() 
	{
		return feedItems.size();
	}

	@Override
	public Moderator getItem(int location) 
	{
		return feedItems.get(location);
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}

	private void loadUI(Holder holder, View convertView)
	{
		holder.authorTxt = (TextView) convertView.findViewById(R.id.name);
		holder.msgTxt  = (TextView) convertView.findViewById(R.id.txtStatusMsg);
		holder.icon = (CircleImageView)convertView.findViewById(R.id.profilePic);
		holder.txtBioMsg = (TextView)convertView.findViewById(R.id.txtBioMsg);
		holder.msgPhotoLetterView = (LetterImageView) convertView.findViewById(R.id.author_msg_letter_photo);
		Linkify.addLinks(holder.msgTxt, Linkify.ALL);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		if (convertView == null) 
		{
			convertView = mInflater.inflate(R.layout.community_feed_item, parent, false);
			holder = new Holder();
			convertView.setTag(holder);
			loadUI(holder, convertView);
		}
		else
		{
			holder = (Holder)convertView.getTag();
		}
		// Positions index feedItems, so after filtering they refer to the filtered list, not the
		// original one.
		final Moderator item = feedItems.get(position);
		if (item != null)
		{
			holder.authorTxt.setText(item.getAlias());
			holder.msgTxt.setText(item.isOnline()? "online" : "offline");
			holder.txtBioMsg.setText(item.getBio());
			setAvatar(item, holder);
			// A new listener per bind captures this row's moderator, so a recycled view opens the
			// moderator it now shows.
			convertView.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					context.overridePendingTransition(R.anim.falling, R.anim.abc_fade_out);
					Intent intent = new Intent(context, DisplayUserActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("avatarUrl", item.getAvatar());
					bundle.putInt("userId", item.getId());
					bundle.putString("appName", item.getAlias());
					intent.putExtras(bundle);
					ActivityCompat.startActivity(context, intent, null);
				}
			});
		}
		return convertView;
	}
		
	private void setAvatar(Moderator moderator, Holder holder)
	{
		String avatar = GeneralUtils.getUserAvatar(moderator);
		
		// Only values starting with "https:" are loaded as images; null or any other value falls
		// back to the letter view. Each branch sets the visibility of both views, because a
		// recycled row may still be in the other state.
		if(avatar != null && avatar.startsWith("https:"))
		{
			holder.msgPhotoLetterView.setVisibility(View.GONE);
			holder.icon.setVisibility(View.VISIBLE);
			holder.icon.setImageUrl(avatar, ImageCacheManager.getInstance().getImageLoader());
		}
		else
		{
			holder.icon.setVisibility(View.GONE);
			holder.msgPhotoLetterView.setVisibility(View.VISIBLE);
			holder.msgPhotoLetterView.setOval(false);
			StringBuffer acronym = new StringBuffer();
			// Takes the first character of each space-separated word and keeps its case: "Night
			// Shift Team" gives "NST", and "night shift" gives "ns".
			String[] nameStartingLetters = moderator.getAlias().split(" ");
			for (int i = 0; i < nameStartingLetters.length; i++) 
			{
				// Consecutive, leading or only spaces yield empty parts
				if (!nameStartingLetters[i].isEmpty())
				{
					acronym.append(nameStartingLetters[i].charAt(0));
				}
			}
			holder.msgPhotoLetterView.setLetter(acronym.toString());
		}
	}
	
	@Override
	public Filter getFilter() 
	{
		// Each call returns a new filter instance.
		return new ListFilter();
	}

	@SuppressWarnings("unchecked")
	public class ListFilter extends Filter 
	{
		@Override
		protected FilterResults performFiltering(CharSequence constraint)	
		{
			// Lowercases with the default locale, and the alias is lowercased the same way, so the
			// match ignores case.
			String constraintStr = constraint != null ? constraint.toString().toLowerCase(Locale.getDefault()) : "";
			FilterResults result = new FilterResults();
			// A null or empty constraint returns the whole list unchanged.
			if (constraint != null && constraint.toString().length() > 0)
			{
				ArrayList<Moderator> filterItemsSet = new ArrayList<Moderator>();
				synchronized (this)
				{
					for (Moderator item : originalItems) 
					{
						// Matches the start of the alias only: "sh" matches "Shift Lead" but not
						// "Night Shift".
						if (item.getAlias().toLowerCase(Locale.getDefault()).startsWith(constraintStr))
						{
							// contains compares with equals, so moderators equal to one already
							// taken are added once.
							if (!filterItemsSet.contains(item))
							{
								filterItemsSet.add(item);
							}
						}
					}
					result.count = filterItemsSet.size();
					result.values = filterItemsSet;
				}
			} 
			else 
			{
				synchronized (this) 
				{
					result.count = originalItems.size();
					// The original list object itself is published, so after the filter is cleared
					// feedItems and originalItems are again the same list.
					result.values = originalItems;
				}
			}
			return result;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) 
		{
			try
			{
				// From here on feedItems is the published list. getCount and getView read it;
				// later filtering starts again from originalItems.
				feedItems = (ArrayList<Moderator>)results.values;
				results.count = feedItems.size();
				results.values = feedItems;
				// Makes the list call getCount and getView again against the new feedItems.
				notifyDataSetChanged();
			} 
			catch (Exception e)
			{
				LogUtils.log("Error publishing results: " + e.getMessage());
			}
		}
	}
		
}
