/*
 * Serves as a base ArrayAdapter for chat rows. It keeps the list it was given and resolves row
 * widgets into a Holder. It fills a moderator's avatar photo or letter initials, and it reports
 * items in reverse list order. Its own getView draws nothing, so row binding comes from code that
 * calls loadUI and setAvatar.
 */
package com.bravazo.mod.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.bravazo.mod.R;
import com.bravazo.mod.customviews.CircleImageView;
import com.bravazo.mod.customviews.LetterImageView;
import com.bravazo.mod.network.ImageCacheManager;
import com.bravazo.mod.rest.domain.Chat;
import com.bravazo.mod.rest.domain.Moderator;
import com.bravazo.mod.utils.GeneralUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Chat Item Adapter
 */
public class AbstractChatAdapter extends ArrayAdapter<Chat> implements Filterable {

	/**
	 * Holds the same list object that the constructor hands to the ArrayAdapter superclass, so a
	 * change made through either one is seen by both.
	 */
	protected List<Chat> chats = new ArrayList<Chat>();
	public static class Holder {
		TextView msgAuthorTxt, msgTxt, timeTxt;
		NetworkImageView msgPhoto;
		LetterImageView msgPhotoLetterView;
		CircleImageView icon;
	}

	protected Activity context;
	protected LayoutInflater mInflater;
	protected Holder holder;
	public AbstractChatAdapter(Activity context, List<Chat> values, int appId, ListView listView) {
		super(context, R.layout.chat_item, values);
		this.context = context;
		this.chats = values;
		mInflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Returns the recycled view unchanged, and returns null when none is passed in.
		return convertView;
	}

	/**
	 * Looks up every row widget once per inflated view and applies fonts. The author and time
	 * texts get the true flag, while the message text gets false.
	 */
	protected void loadUI(Holder holder, View convertView){
		holder.msgAuthorTxt = (TextView) convertView.findViewById(R.id.author_name);
		holder.msgTxt = (TextView) convertView.findViewById(R.id.author_msg);
		holder.timeTxt = (TextView) convertView.findViewById(R.id.answer_time);
		holder.msgPhoto = (NetworkImageView) convertView.findViewById(R.id.author_msg_photo);
		holder.msgPhotoLetterView = (LetterImageView) convertView.findViewById(R.id.author_msg_letter_photo);
		holder.icon = (CircleImageView) convertView.findViewById(R.id.author_icon);
		GeneralUtils.overrideFonts(context, holder.msgAuthorTxt, true);
		GeneralUtils.overrideFonts(context, holder.msgTxt, false);
		GeneralUtils.overrideFonts(context, holder.timeTxt, true);
	}

	protected void setAvatar(Moderator mod, Holder holder){

		String avatar = GeneralUtils.getUserAvatar(mod);
		if(avatar != null){
			holder.msgPhotoLetterView.setVisibility(View.GONE);
			holder.icon.setVisibility(View.VISIBLE);
			holder.icon.setImageUrl(avatar, ImageCacheManager.getInstance().getImageLoader());
		}else{
			// INVISIBLE rather than GONE keeps the icon's space, so the row layout stays in place
			// whether it shows a photo or letters.
			holder.icon.setVisibility(View.INVISIBLE);
			holder.msgPhotoLetterView.setVisibility(View.VISIBLE);
			holder.msgPhotoLetterView.setOval(false);
			// A null alias leaves the letter view without a new letter.
			if(mod.getAlias() != null){
				StringBuffer acronym = new StringBuffer();
				// Splits on single spaces, so "Ann  Lee" gives "Ann", "", "Lee" and the loop
				// builds "AL".
				String[] namesStartingLetters = mod.getAlias().split(" ");
				for (int i = 0; i < namesStartingLetters.length; i++) {
					// Consecutive, leading or only spaces yield empty parts
					if (!namesStartingLetters[i].isEmpty()) {
						acronym.append(namesStartingLetters[i].charAt(0));
					}
				}
				holder.msgPhotoLetterView.setLetter(acronym.toString());
			}
		}
	}

	@Override
	public Chat getItem(int position) {
		// Reverses the order. With 5 items, position 0 reads index 4 and position 4 reads index 0,
		// so the last list element shows first.
		return super.getItem(super.getCount() - position - 1);
	}
}
