/*
 * Adapts navigation-drawer entries into rows that show a title and a status icon. In active mode,
 * each row also shows an unread counter and a right-side action icon. The constructor removes
 * duplicates from the given list in place. getView binds each row through a shared Holder field,
 * and addListeners then wires clicks to that same holder. Tapping a row opens MainActivity for the
 * entry's type (channel, DM or question), then drops the entry from this list and from the
 * ActiveSharedItems store on the UI thread.
 */
package com.bravazo.mod.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.Html;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravazo.mod.MainActivity;
import com.bravazo.mod.R;
import com.bravazo.mod.logutils.LogUtils;
import com.bravazo.mod.model.NavDrawerItem;
import com.bravazo.mod.rest.ActiveSharedItems;
import com.bravazo.mod.utils.GeneralUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Chat Item Adapter
 */
public class ActiveNavItemAdapter extends ArrayAdapter<NavDrawerItem> implements Filterable {

	private List<NavDrawerItem> chats = new ArrayList<>();
	private LayoutInflater mInflater;
	/**
	 * Selects the active rendering branch in getView, which adds the HTML name, the counter badge
	 * and the action icon.
	 */
	private boolean activeItem = false;
	private Set<NavDrawerItem> items = new HashSet<>();
	private Activity context;
	/**
	 * Shared store of active chats; a row click deletes the opened entry from it.
	 */
	private ActiveSharedItems activeSharedItems;
	public ActiveNavItemAdapter(Activity context, List<NavDrawerItem> values, boolean activeItem, ActiveSharedItems activeSharedItems) {
		super(context, R.layout.active_drawer_list_item, values);
		this.context = context;
		chats = values;
		this.activeItem = activeItem;
		this.activeSharedItems = activeSharedItems;
		if(activeSharedItems != null){
			List<NavDrawerItem> items = activeSharedItems.getActiveChats();
			if(chats.contains(items)){
				items.remove(chats);
			}
		}
		// drop duplicate entries
		items = new HashSet<>(chats);
		// Clearing and refilling keeps the same list object that the superclass holds. Duplicates
		// are judged by equals and hashCode, and the new order follows HashSet iteration, not the
		// input order.
		chats.removeAll(chats);
		chats.addAll(items);
		mInflater = (LayoutInflater) getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getViewTypeCount(){
		return 2;
	}
	/**
	 * Reassigned on every getView call. addListeners reads this field, so it must run while the
	 * field still points at the row being bound.
	 */
	Holder holder;
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.active_drawer_list_item, parent, false);
			holder = new Holder();
			convertView.setTag(holder);
			loadUI(holder, convertView);
		} else {
			holder = (Holder) convertView.getTag();
		}
		NavDrawerItem chatItem = getItem(position);
		if (chatItem != null) {
			// The title starts as the author alias; in active mode it is then overwritten with the
			// item's HTML-rendered name.
			if (chatItem.getAuthor() != null) {
				holder.msgAuthorTxt.setText(chatItem.getAuthor().getAlias());
			}
			holder.msgAuthorTxt.setTextColor(context.getResources().getColor(android.R.color.white));
			holder.msgAuthorTxt.setTypeface(holder.msgAuthorTxt.getTypeface(), Typeface.BOLD);
			// Only types 2, 3 and 6 set a status background; other types keep whatever background
			// the view already has.
			switch (chatItem.getType()) {
				case 2:{ // Channel
					holder.statusIcon.setBackground(context.getResources().getDrawable(R.drawable.channel_inactive));
					break;
				}case 3:{ // DM
					holder.statusIcon.setBackground(context.getResources().getDrawable(R.drawable.online));
					break;
				}case 6:{ // Question
					holder.statusIcon.setBackground(context.getResources().getDrawable(R.drawable.online));
					break;
				}
			}
			// Later checks override earlier visibility. Take a question (type 6) with count 3 and
			// no add button: the icon goes INVISIBLE, then GONE, then VISIBLE, and the counter
			// goes VISIBLE, then GONE.
			if(activeItem){
					holder.msgAuthorTxt.setText(Html.fromHtml(chatItem.getName()));
					holder.msgTxt.setVisibility(View.VISIBLE);
					if(chatItem.getCount() > 0) {
						holder.icon.setVisibility(View.INVISIBLE);
						holder.msgTxt.setText(chatItem.getCount() + "");
						holder.msgTxt.setTypeface(null, Typeface.NORMAL);
						holder.msgTxt.setBackground(context.getResources().getDrawable(R.drawable.active_notification));
					} else {
						// A recycled row may still carry another row's count and badge.
						holder.msgTxt.setText("");
						holder.msgTxt.setBackground(null);
					}
					if(chatItem.isStaticItem()){
						holder.msgTxt.setVisibility(View.INVISIBLE);
					}
					if(!chatItem.isShowAddButton()){
						holder.icon.setVisibility(View.GONE);
					}
					if(chatItem.getType() == 6){ // Question
						holder.icon.setVisibility(View.VISIBLE);
						holder.msgTxt.setVisibility(View.GONE);
						holder.statusIcon.setVisibility(View.VISIBLE);
						holder.icon.setBackground(context.getResources().getDrawable(R.drawable.bravazo_mob_clear_dark));
						holder.icon.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Removes through ArrayAdapter, which edits the same chats list
								// and refreshes the view. The position used is the one captured
								// when this row was bound.
								remove(getItem(position));
							}
						});
					}
			}

			addListeners(convertView, chatItem);

		}
		return convertView;
	}
	private void addListeners(View convertView, final NavDrawerItem chatItem) {
		// A panel click only tints the panel green; opening the entry is left to the whole-row
		// listener below.
		holder.panel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setBackgroundColor(context.getResources().getColor(R.color.green_500));
			}
		});
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (chatItem.getType()) {
					case 2:{ // Channel
						openChannels(chatItem);
						break;
					}case 3:{ // DM
						openDM(chatItem);
						break;
					}case 6:{ // Question
						openQuestion(chatItem);
						break;
					}
				}
				// The entry is opened first. Removal from the local list and from the shared store
				// follows, and notifyDataSetChanged then redraws without the entry.
				context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						chats.remove(chatItem);
						activeSharedItems.deleteActiveChat(chatItem);
						notifyDataSetChanged();
					}
				});
			}
		});
	}

	/**
	 * Passes the whole item as a Parcelable under "notificationItem" to MainActivity, as
	 * openChannels does. Failures are logged rather than thrown.
	 */
	private void openDM(NavDrawerItem chatItem) {
		try {
			Intent appIntent = new Intent(context ,MainActivity.class);
			Bundle appBundle = new Bundle();
			appBundle.putParcelable("notificationItem", chatItem);
			appIntent.putExtras(appBundle);
			ActivityCompat.startActivity(context, appIntent, null);
		} catch (Exception e){
			LogUtils.log("Open active exception: " + e.getMessage());
		}
	}

	/**
	 * A null author throws inside the try, so the exception is logged and nothing starts. Both
	 * qNiceId and count carry getCount().
	 */
	private void openQuestion(NavDrawerItem chatItem) {
		try {
			Bundle extras = new Bundle();
			extras.putString("conversationId", chatItem.getConversationId());
			extras.putInt("appId", chatItem.getQuestionAppId());
			extras.putInt("postId", chatItem.getId());
			extras.putString("author_name", chatItem.getAuthor().getAlias());
			extras.putString("author_email", chatItem.getAuthor().getEmail());
			String action = "questionChatNotification";
			extras.putString("id", String.valueOf(chatItem.getId()));
			extras.putInt("qNiceId", chatItem.getCount());
			extras.putInt("count", chatItem.getCount());
			Intent intent = new Intent("android.intent.action.MAIN");
			intent.putExtras(extras);
			intent.setAction(action);
			intent.setClass(context, MainActivity.class);
			// SINGLE_TOP together with CLEAR_TOP reuses an existing MainActivity in the task and
			// delivers the intent to it instead of stacking a new instance.
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intent);
		}catch (Exception e){
			LogUtils.log("Open active exception: " + e.getMessage());
		}
	}

	private void openChannels(NavDrawerItem chatItem) {
		try {
			Intent appIntent = new Intent(context ,MainActivity.class);
			Bundle appBundle = new Bundle();
			appBundle.putParcelable("notificationItem", chatItem);
			appIntent.putExtras(appBundle);
			ActivityCompat.startActivity(context, appIntent, null);
		} catch (Exception e){
			LogUtils.log("Open active exception: " + e.getMessage());
		}
	}

	private void loadUI(Holder holder, View convertView) {
		holder.msgAuthorTxt = (TextView) convertView.findViewById(R.id.title);
		holder.msgTxt = (TextView) convertView.findViewById(R.id.counter);
		holder.icon = (ImageView) convertView.findViewById(R.id.rightIcon);
		holder.statusIcon = (ImageView) convertView.findViewById(R.id.statusIcon);
		holder.panel = (RelativeLayout) convertView.findViewById(R.id.panel);
		GeneralUtils.overrideFonts(context, holder.msgAuthorTxt, true);
		GeneralUtils.overrideFonts(context, holder.msgTxt, false);
		Linkify.addLinks(holder.msgTxt, Linkify.ALL);
	}

	@Override
	public NavDrawerItem getItem(int position) {
		// Reads chats directly; the constructor keeps this list as the same object the superclass
		// holds.
		return chats.get(position);
	}

	static class Holder {
		TextView msgAuthorTxt, msgTxt;
		ImageView icon, statusIcon;
		RelativeLayout panel;
	}
	/**
	 * Relies on NavDrawerItem.equals, the same rule the constructor's HashSet used to drop
	 * duplicates.
	 */
	public boolean containsItem(NavDrawerItem item) {
		return chats.contains(item);
	}
}
