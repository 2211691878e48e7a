/*
 * Shows resolved questions as list rows and opens a question's chat when a row is tapped. getView
 * inflates a row or reuses a recycled one, keeps the row's child views in a Holder stored as the
 * row's tag, and fills the text from the Question at that position. Both panels of the row call
 * openQuestionConversation, which swaps a QuestionChatFragment into the root frame and passes the
 * question's fields as arguments. The status text is always the resolved string, whatever status
 * the question itself carries.
 */
package com.bravazo.mod.adapter;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravazo.mod.R;
import com.bravazo.mod.customviews.TopLoadMoreListView;
import com.bravazo.mod.fragments.QuestionChatFragment;
import com.bravazo.mod.logutils.LogUtils;
import com.bravazo.mod.rest.domain.Question;
import com.bravazo.mod.utils.DateAndPrefsUtils;
import com.bravazo.mod.utils.GeneralUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ClosedQuestionAdapter extends ArrayAdapter<Question>
{
	private Activity context;
	private int userId;
	private TopLoadMoreListView chatListView;
	private String communityShortName;
	
	/**
	 * Caches the row's child views so a recycled row skips the findViewById lookups; loadUI fills
	 * it once per inflated row.
	 */
	static class Holder 
	{
		TextView timeTxt;
		TextView descriptionTxt;
		TextView statusTxt;
		TextView faqCountTxt;
		LinearLayout leftPanel;
		LinearLayout rightPanel;
	}

	@Override
	public void remove(Question object) {
		super.remove(object);
	}
	
	public ClosedQuestionAdapter(Activity context, List<Question> values, int userId, String communityShortName) 
	{
		super(context, R.layout.closed_feed_item, values);
		this.context = context;
		this.userId = userId;
		this.communityShortName = communityShortName;
	}
	
	private void loadUI(Holder holder, View convertView)
	{
		holder.timeTxt = (TextView) convertView.findViewById(R.id.qTimeTxt);
		holder.leftPanel = (LinearLayout) convertView.findViewById(R.id.leftPanel);
		holder.descriptionTxt = (TextView) convertView.findViewById(R.id.faqQuestionTxt);
		holder.statusTxt = (TextView) convertView.findViewById(R.id.statusTxt);
		holder.rightPanel = (LinearLayout) convertView.findViewById(R.id.contentPanel);
		holder.faqCountTxt = (TextView) convertView.findViewById(R.id.faqCountTxt);
		Linkify.addLinks(holder.descriptionTxt, Linkify.ALL);
		GeneralUtils.overrideFonts(context, holder.timeTxt, true);
		GeneralUtils.overrideFonts(context, holder.descriptionTxt, false);
		GeneralUtils.overrideFonts(context, holder.statusTxt, false);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		Holder holder;
		
		// A null convertView means the list has no row to recycle, so a new one is inflated and
		// gets a fresh Holder; otherwise the Holder stored as its tag is reused.
		if (convertView == null) 
		{
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.closed_feed_item, parent, false);
			holder = new Holder();
			convertView.setTag(holder);
			loadUI(holder, convertView);
		}
		else
		{
			holder = (Holder)convertView.getTag();
		}
		
		try
		{
			final Question question = getItem(position);
			if (question != null)
			{
				String newContent = question.getContent();
				// indexOfAny returns -1 when no entry of the emoji array occurs in the content,
				// null or empty content included, so insertEmoji runs only when there is something
				// to replace.
				int foundIndex = StringUtils.indexOfAny(newContent, GeneralUtils.emojiArray);
			    if ( foundIndex >= 0 ) 
			    {
			    	newContent = GeneralUtils.insertEmoji(newContent);
				}
				holder.descriptionTxt.setText(Html.fromHtml(newContent));
				holder.statusTxt.setText(context.getResources().getString(R.string.resolved));
				holder.timeTxt.setText(DateAndPrefsUtils.getDate(question.getLastUpdated()));
				// Uses the count as the label number and falls back to the id when the count is 0
				// or less: count 7 gives "Q7", and count 0 with id 512 gives "Q512".
				holder.faqCountTxt.setText("Q" + (question.getCount() > 0? question.getCount():question.getId()));
				// A null provider is not "facebook". Any exception while binding is only logged by
				// the catch below.
				if("facebook".equals(question.getProvider()))
				{
					// Concatenating the Spanned with a String yields plain text, e.g. "Q7
					// Facebook".
					holder.faqCountTxt.setText(Html.fromHtml("Q" + (question.getCount() > 0? question.getCount():question.getId())) +" Facebook");
				}
				
				// Listeners are set again on every bind, so a recycled row opens the question it
				// now shows, not the one it held before.
				holder.leftPanel.setOnClickListener(new View.OnClickListener() 
				{
			    	@Override
					public void onClick(View v) 
			    	{
			    		openQuestionConversation(question);
					}
			    });
				holder.rightPanel.setOnClickListener(new View.OnClickListener() 
				{
			    	@Override
					public void onClick(View v) 
			    	{
			    		openQuestionConversation(question);
					}
			    });
			}
		}
		catch(Exception e)
		{
			LogUtils.log(e.getMessage());
		}
		return convertView;
	}
	
	private void openQuestionConversation(Question question) 
	{
		// The question's author must be non-null, because its alias and email are read directly.
		// The status argument is always 30 here, not the question's own status.
		FragmentTransaction trans = context.getFragmentManager().beginTransaction();
		QuestionChatFragment fragment = new QuestionChatFragment();
		Bundle qBundle  = new Bundle();
		qBundle.putString("conversationId", question.getConversationId());
		qBundle.putInt("appId", question.getAppId());
		qBundle.putString("author_name", question.getAuthor().getAlias());
		qBundle.putString("author_email", question.getAuthor().getEmail());
		qBundle.putString("id", String.valueOf(question.getId()));
		qBundle.putString("content", question.getContent());
		qBundle.putInt("qNiceId", question.getCount());
		qBundle.putInt("status", 30);
		fragment.setArguments(qBundle);
        trans.replace(R.id.root_frame, fragment);
        trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		// Adding the transaction to the back stack lets Back undo the replace.
		trans.addToBackStack(null);
		trans.commit();
	}

	@Override
	public long getItemId(int position) 
	{
		// Ids are list positions, so they shift when items are added or removed.
		return position;
	}
}
