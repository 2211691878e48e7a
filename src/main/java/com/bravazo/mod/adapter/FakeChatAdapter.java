/*
 * Shows placeholder rows: each row is the same panel, made visible and slid in from the bottom
 * whenever it is bound, whatever string sits at that position. getCount reads the list given to
 * the constructor, so the number of rows follows its size.
 */
package com.bravazo.mod.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.bravazo.mod.R;

import java.util.ArrayList;
import java.util.List;

public class FakeChatAdapter extends ArrayAdapter<String>
{

	private List<String> chats = new ArrayList<String>();
	private LayoutInflater mInflater;
	private Activity context;
	Holder holder;
	
	static class Holder 
	{
		RelativeLayout fakePanel;
	}

	public FakeChatAdapter(Activity context, List<String> chats, ListView listView) 
	{
		super(context, R.layout.fake_chat_listview, chats);
		this.context=context;
		this.chats = chats;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount()
	{
		return chats.size();
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		if (convertView == null) 
		{
			convertView = mInflater.inflate(R.layout.fake_chat_listview,parent, false);
			holder = new Holder();
			convertView.setTag(holder);
			holder.fakePanel = (RelativeLayout) convertView.findViewById(R.id.fakePanel);
		}
		else
		{
			holder = (Holder)convertView.getTag();
		}

		String item = getItem(position);

		holder.fakePanel.setVisibility(View.VISIBLE);
		// The animation restarts on every bind, recycled rows included, so rows that scroll back
		// into view slide in again.
		holder.fakePanel.startAnimation(AnimationUtils.loadAnimation(context,R.anim.abc_slide_in_bottom));

		return convertView;
	}
}
